// Stand-in for the SolarEngine tracker (not available here): a custom event.
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SECustomEventModel {
    private final String eventName;
    private final JSONObject preProperties;
    private final JSONObject customProperties;

    public SECustomEventModel(String eventName, JSONObject preProperties, JSONObject customProperties) {
        this.eventName = eventName;
        this.preProperties = preProperties;
        this.customProperties = customProperties;
    }

    @Override
    public String toString() {
        return "SECustomEventModel(eventName=" + eventName + ", preProperties=" + preProperties
                + ", customProperties=" + customProperties + ")";
    }
}
