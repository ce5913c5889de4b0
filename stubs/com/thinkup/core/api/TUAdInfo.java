// Stand-in for the TopOn/ThinkUp ad SDK (not available here): what an ad reports of itself.
package com.thinkup.core.api;

public class TUAdInfo {
    private final int networkFirmId;
    private final String placementId;
    private final double ecpm;
    private final String currency;

    public TUAdInfo(int networkFirmId, String placementId, double ecpm, String currency) {
        this.networkFirmId = networkFirmId;
        this.placementId = placementId;
        this.ecpm = ecpm;
        this.currency = currency;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "TUAdInfo(networkFirmId=" + networkFirmId + ", placementId=" + placementId + ", ecpm=" + ecpm
                + ", currency=" + currency + ")";
    }
}
