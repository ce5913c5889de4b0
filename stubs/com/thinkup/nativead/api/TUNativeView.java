// Stand-in for the TopOn/ThinkUp ad SDK (not available here): the container a native ad renders into.
package com.thinkup.nativead.api;

import android.content.Context;
import android.util.AttributeSet;

public class TUNativeView extends TUNativeAdView {
    public TUNativeView(Context context) {
        super(context);
    }

    public TUNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
