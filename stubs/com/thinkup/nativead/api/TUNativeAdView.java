// Stand-in for the TopOn/ThinkUp ad SDK (not available here): the view a native ad event comes from.
package com.thinkup.nativead.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TUNativeAdView extends FrameLayout {
    public TUNativeAdView(Context context) {
        super(context);
    }

    public TUNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
