// Stand-in for the TopOn/ThinkUp ad SDK (not available here): told of a shown native ad's events.
package com.thinkup.nativead.api;

import com.thinkup.core.api.TUAdInfo;

public interface TUNativeEventListener {
    void onAdImpressed(TUNativeAdView view, TUAdInfo info);

    void onAdClicked(TUNativeAdView view, TUAdInfo info);
}
