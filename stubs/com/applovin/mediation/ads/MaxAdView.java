// Stand-in for the AppLovin MAX SDK (not available here): a banner view; a load shows a placeholder
// banner (a coloured strip with a word) on the main thread, or fails while MaxStandIn.fill is off.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxStandIn;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!MaxStandIn.fill) {
                listener.onAdLoadFailed(adUnitId, new MaxError("no fill"));
                return;
            }
            removeAllViews();
            TextView banner = new TextView(getContext());
            banner.setText("Banner ad");
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.WHITE);
            banner.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT,
                    (int) (50 * getResources().getDisplayMetrics().density)));
            listener.onAdLoaded(new MaxAd(adUnitId, "AppLovin", 0.001, null));
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
