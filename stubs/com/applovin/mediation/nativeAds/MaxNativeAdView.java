// Stand-in for the AppLovin MAX SDK (not available here): holds the binder's main view and shows an
// ad's assets in the bound views.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        View mainView = binder.mainView;
        if (mainView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }
        addView(mainView);
    }

    public View getMainView() {
        return binder.mainView;
    }

    void render(MaxNativeAd ad, Runnable onClick) {
        View title = binder.mainView.findViewById(binder.titleTextViewId);
        if (title instanceof TextView) ((TextView) title).setText(ad.getTitle());
        View callToAction = binder.mainView.findViewById(binder.callToActionButtonId);
        if (callToAction != null) callToAction.setOnClickListener(v -> onClick.run());
    }
}
