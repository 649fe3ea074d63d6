/*
 * Takes the mobileDevice object out of a payload JSON and parses it into a MobileDevice; a missing
 * key throws JSONException.
 */
package com.rennonia.idtech.android.config.reader.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDevicePayload {
    private MobileDevice mobileDevice;

    public MobileDevicePayload(JSONObject json) throws JSONException {
        mobileDevice = new MobileDevice(json.getJSONObject("mobileDevice"));
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }
}
