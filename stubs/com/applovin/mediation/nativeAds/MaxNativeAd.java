// Stand-in for the AppLovin MAX SDK (not available here): the assets of a placeholder native ad.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;

public class MaxNativeAd {
    private final String title;
    private final MaxNativeAdImage mainImage;

    public MaxNativeAd(String title, MaxNativeAdImage mainImage) {
        this.title = title;
        this.mainImage = mainImage;
    }

    public String getTitle() {
        return title;
    }

    public MaxNativeAdImage getMainImage() {
        return mainImage;
    }

    public static class MaxNativeAdImage {
        private final Drawable drawable;

        public MaxNativeAdImage(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
