// Stand-in for SolarEngine's remote config (not available here): answers each key from the Java system
// property "remoteconfig.<key>" set for the run, else null.
package com.reyun.remote.config;

public class RemoteConfigManager {
    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

    public static RemoteConfigManager getInstance() {
        return INSTANCE;
    }

    public String fastFetchRemoteConfig(String key) {
        return System.getProperty("remoteconfig." + key);
    }
}
