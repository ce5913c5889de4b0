// Stand-in for the TopOn/ThinkUp ad SDK (not available here): told of an ad's revenue.
package com.thinkup.core.api;

public interface TUAdRevenueListener {
    void onAdRevenuePaid(TUAdInfo info);
}
