// View binding of res/layout/layout12.xml, as the view-binding generator writes it.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import app.R;
import com.valnonix.mind.ui.NativeAdContainerView;
import com.valnonix.mind.webview.CommonWebView;

/**
 * Holds typed references to the views of layout12, so callers need no findViewById.
 */
public final class MainActivityBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final FrameLayout bannerContainer;
    public final ImageView ivBannerDefault;
    public final TextView layoutNoAd;
    public final LoadingLayoutBinding loadingLayout;
    public final NativeAdContainerView nativeAdContainer;
    public final FrameLayout nativeContainer;
    public final SplashLayoutBinding splashLayout;
    public final CommonWebView webView;

    private MainActivityBinding(ConstraintLayout rootView, FrameLayout bannerContainer, ImageView ivBannerDefault,
            TextView layoutNoAd, LoadingLayoutBinding loadingLayout, NativeAdContainerView nativeAdContainer,
            FrameLayout nativeContainer, SplashLayoutBinding splashLayout, CommonWebView webView) {
        this.rootView = rootView;
        this.bannerContainer = bannerContainer;
        this.ivBannerDefault = ivBannerDefault;
        this.layoutNoAd = layoutNoAd;
        this.loadingLayout = loadingLayout;
        this.nativeAdContainer = nativeAdContainer;
        this.nativeContainer = nativeContainer;
        this.splashLayout = splashLayout;
        this.webView = webView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static MainActivityBinding inflate(LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params generated from a parent.
        return inflate(inflater, null, false);
    }

    public static MainActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to the inflater. The view is added below instead, so
        // parent is still used to generate layout params.
        View root = inflater.inflate(R.layout.layout12, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static MainActivityBinding bind(View rootView) {
        // Each lookup throws on a missing id, naming the field, so bind fails at the first missing
        // view.
        FrameLayout bannerContainer = require(rootView, R.id.bannerContainer, "bannerContainer");
        ImageView ivBannerDefault = require(rootView, R.id.ivBannerDefault, "ivBannerDefault");
        TextView layoutNoAd = require(rootView, R.id.layoutNoAd, "layoutNoAd");
        // The included loading layout is found through its inner id loadingView and wrapped in its
        // own binding.
        LoadingLayoutBinding loadingLayout = LoadingLayoutBinding.bind(require(rootView, R.id.loadingView, "loadingLayout"));
        NativeAdContainerView nativeAdContainer = require(rootView, R.id.nativeAdContainer, "nativeAdContainer");
        FrameLayout nativeContainer = require(rootView, R.id.nativeContainer, "nativeContainer");
        // The splash include is found through splash_view and bound by SplashLayoutBinding.
        SplashLayoutBinding splashLayout = SplashLayoutBinding.bind(require(rootView, R.id.splash_view, "splashLayout"));
        CommonWebView webView = require(rootView, R.id.webView, "webView");
        // The root must be a ConstraintLayout, or this cast throws.
        return new MainActivityBinding((ConstraintLayout) rootView, bannerContainer, ivBannerDefault, layoutNoAd,
                loadingLayout, nativeAdContainer, nativeContainer, splashLayout, webView);
    }

    static <T extends View> T require(View rootView, int id, String name) {
        // The result is an unchecked generic, so a view of another type throws ClassCastException
        // at the caller's assignment.
        T view = rootView.findViewById(id);
        if (view == null) {
            // The message names the field, not the resource id.
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }
        return view;
    }
}
