// Stand-in for the SolarEngine tracker (not available here): logs each event and model it is given under
// the tag "SolarEngine"; the attribution is the JSON of the system property "solarengine.attribution".
package com.reyun.solar.engine;

import android.util.Log;
import com.reyun.solar.engine.infos.SEAdClickEventModel;
import com.reyun.solar.engine.infos.SEAdImpEventModel;
import com.reyun.solar.engine.infos.SECustomEventModel;
import org.json.JSONException;
import org.json.JSONObject;

public class SolarEngineManager {
    private static final String TAG = "SolarEngine";
    private static final SolarEngineManager INSTANCE = new SolarEngineManager();

    public static SolarEngineManager getInstance() {
        return INSTANCE;
    }

    public JSONObject getAttribution() {
        String attribution = System.getProperty("solarengine.attribution");
        if (attribution == null) return null;
        try {
            return new JSONObject(attribution);
        } catch (JSONException e) {
            return null;
        }
    }

    public void track(SECustomEventModel event) {
        Log.i(TAG, "track " + event);
    }

    public void trackAdImpression(SEAdImpEventModel model) {
        Log.i(TAG, "trackAdImpression " + model);
    }

    public void trackAdClick(SEAdClickEventModel model) {
        Log.i(TAG, "trackAdClick " + model);
    }
}
