// Stand-in for the AppLovin MAX SDK (not available here): what its placeholder ads share.
package com.applovin.mediation;

public final class MaxStandIn {
    /** Whether requests are filled; the stand-in's own switch. */
    public static volatile boolean fill = true;

    private MaxStandIn() {
    }
}
