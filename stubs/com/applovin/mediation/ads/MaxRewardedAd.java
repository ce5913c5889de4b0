// Stand-in for the AppLovin MAX SDK (not available here): a load is answered on the main thread with a
// placeholder rewarded ad; showing it displays it, rewards the user and hides it again.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxStandIn;

public class MaxRewardedAd {
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAd ad;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (listener == null) return;
            if (MaxStandIn.fill) {
                ad = new MaxAd(adUnitId, "AppLovin", 0.01, null);
                listener.onAdLoaded(ad);
            } else {
                listener.onAdLoadFailed(adUnitId, new MaxError("no fill"));
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd(String placement) {
        MaxAd shown = ad;
        if (shown == null || listener == null) return;
        ad = null;
        handler.post(() -> {
            if (listener == null) return;
            listener.onAdDisplayed(shown);
            listener.onUserRewarded(shown);
            listener.onAdHidden(shown);
        });
    }

    public void destroy() {
        listener = null;
        ad = null;
    }
}
