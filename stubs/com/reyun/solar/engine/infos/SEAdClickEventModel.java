// Stand-in for the SolarEngine tracker (not available here): an ad click.
package com.reyun.solar.engine.infos;

public class SEAdClickEventModel {
    private String adPlatform;
    private String mediationPlatform;
    private int adType;
    private String adNetworkADID;

    public String getAdPlatform() { return adPlatform; }
    public void setAdPlatform(String value) { adPlatform = value; }
    public String getMediationPlatform() { return mediationPlatform; }
    public void setMediationPlatform(String value) { mediationPlatform = value; }
    public int getAdType() { return adType; }
    public void setAdType(int value) { adType = value; }
    public String getAdNetworkADID() { return adNetworkADID; }
    public void setAdNetworkADID(String value) { adNetworkADID = value; }

    @Override
    public String toString() {
        return "SEAdClickEventModel(adPlatform=" + adPlatform + ", mediationPlatform=" + mediationPlatform
                + ", adType=" + adType + ", adNetworkADID=" + adNetworkADID + ")";
    }
}
