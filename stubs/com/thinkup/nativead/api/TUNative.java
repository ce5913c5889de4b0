// Stand-in for the TopOn/ThinkUp ad SDK (not available here): a request is answered on the main thread
// with a placeholder native ad, or with a failure while fill is off (a test's own switch).
package com.thinkup.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.thinkup.core.api.AdError;
import com.thinkup.core.api.TUAdInfo;

public class TUNative {
    private static final String TAG = "TUNative";
    /** Whether requests are filled; the stand-in's own switch. */
    public static volatile boolean fill = true;
    /** Number of requests made, for the stand-in's users. */
    public static volatile int requestCount = 0;

    private final String placementId;
    private TUNativeNetworkListener listener;
    private NativeAd loadedAd;

    public TUNative(Context context, String placementId, TUNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public static void entryAdScenario(String placementId, String scenario) {
        Log.i(TAG, "entryAdScenario " + placementId + " " + scenario);
    }

    public void makeAdRequest() {
        requestCount++;
        new Handler(Looper.getMainLooper()).post(() -> {
            TUNativeNetworkListener current = listener;
            if (fill) {
                loadedAd = new NativeAd(new TUAdInfo(6, placementId, 1.5, "USD"), "Placeholder ad");
                if (current != null) current.onNativeAdLoaded();
            } else if (current != null) {
                current.onNativeAdLoadFail(new AdError("no fill"));
            }
        });
    }

    /** Hands out the loaded ad once. */
    public NativeAd getNativeAd() {
        NativeAd ad = loadedAd;
        loadedAd = null;
        return ad;
    }

    public void setAdListener(TUNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void setAdSourceStatusListener(Object listener) {
    }

    public void setAdMultipleLoadedListener(Object listener) {
    }
}
