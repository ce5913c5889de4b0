// View binding of res/layout/splash_layout.xml, as the view-binding generator writes it.
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import app.R;

/**
 * Holds the views of the splash layout; rootView and splashRoot both refer to the same
 * FrameLayout, the view that was passed to bind.
 */
public final class SplashLayoutBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TextView debugToggle;
    public final FrameLayout splashRoot;

    private SplashLayoutBinding(FrameLayout rootView, TextView debugToggle) {
        this.rootView = rootView;
        this.debugToggle = debugToggle;
        this.splashRoot = rootView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Looks up debugToggle through MainActivityBinding.require first, then casts the given view to
     * FrameLayout, so a root of any other view type fails with ClassCastException.
     */
    public static SplashLayoutBinding bind(View rootView) {
        TextView debugToggle = MainActivityBinding.require(rootView, R.id.debugToggle, "debugToggle");
        return new SplashLayoutBinding((FrameLayout) rootView, debugToggle);
    }
}
