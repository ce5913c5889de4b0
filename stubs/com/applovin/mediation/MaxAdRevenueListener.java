// Stand-in for the AppLovin MAX SDK (not available here): told of an ad's revenue.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
