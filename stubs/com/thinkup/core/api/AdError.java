// Stand-in for the TopOn/ThinkUp ad SDK (not available here): the error of a failed ad request.
package com.thinkup.core.api;

public class AdError {
    private final String desc;

    public AdError(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
