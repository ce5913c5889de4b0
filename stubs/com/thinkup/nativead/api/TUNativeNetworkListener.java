// Stand-in for the TopOn/ThinkUp ad SDK (not available here): told how a native ad request ended.
package com.thinkup.nativead.api;

import com.thinkup.core.api.AdError;

public interface TUNativeNetworkListener {
    void onNativeAdLoaded();

    void onNativeAdLoadFail(AdError error);
}
