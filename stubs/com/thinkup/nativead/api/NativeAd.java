// Stand-in for the TopOn/ThinkUp ad SDK (not available here): a loaded placeholder native ad. Rendering
// puts the self-render view into the ad's container; prepare makes the impression and wires the clicks.
package com.thinkup.nativead.api;

import android.view.View;
import android.view.ViewGroup;
import com.thinkup.core.api.TUAdInfo;
import com.thinkup.core.api.TUAdRevenueListener;

public class NativeAd {
    private final TUAdInfo adInfo;
    private final String title;
    private TUNativeEventListener eventListener;
    private TUAdRevenueListener revenueListener;

    public NativeAd(TUAdInfo adInfo, String title) {
        this.adInfo = adInfo;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setNativeEventListener(TUNativeEventListener listener) {
        eventListener = listener;
    }

    public void setAdRevenueListener(TUAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void renderAdContainer(TUNativeView container, View selfRenderView) {
        if (container == null || selfRenderView == null) return;
        if (selfRenderView.getParent() instanceof ViewGroup) {
            ((ViewGroup) selfRenderView.getParent()).removeView(selfRenderView);
        }
        container.removeAllViews();
        container.addView(selfRenderView);
    }

    public void prepare(TUNativeView container, TUNativePrepareInfo info) {
        if (container == null) return;
        if (info != null) {
            for (View view : info.getClickViewList()) {
                view.setOnClickListener(v -> {
                    if (eventListener != null) eventListener.onAdClicked(container, adInfo);
                });
            }
        }
        container.post(() -> {
            if (eventListener != null) eventListener.onAdImpressed(container, adInfo);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(adInfo);
        });
    }
}
