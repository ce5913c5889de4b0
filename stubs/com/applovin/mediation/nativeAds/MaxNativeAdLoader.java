// Stand-in for the AppLovin MAX SDK (not available here): a load is answered on the main thread with a
// placeholder native ad rendered into the given view, or with a failure while MaxStandIn.fill is off.
package com.applovin.mediation.nativeAds;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxStandIn;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener nativeAdListener;
    private boolean destroyed;

    public MaxNativeAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void loadAd(MaxNativeAdView view) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || nativeAdListener == null) return;
            if (!MaxStandIn.fill) {
                nativeAdListener.onNativeAdLoadFailed(adUnitId, new MaxError("no fill"));
                return;
            }
            MaxNativeAd nativeAd = new MaxNativeAd("Placeholder interstitial",
                    new MaxNativeAd.MaxNativeAdImage(new ColorDrawable(Color.rgb(0x2E, 0x7D, 0x32))));
            MaxAd ad = new MaxAd(adUnitId, "AppLovin", 0.0025, nativeAd);
            view.render(nativeAd, () -> nativeAdListener.onNativeAdClicked(ad));
            nativeAdListener.onNativeAdLoaded(view, ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    /**
     * This stub does nothing here, whereas the MAX SDK's destroy(MaxAd) releases the resources
     * held by that loaded native ad.
     */
    public void destroy(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
    }
}
