package com.rennonia.idtech.android.config.reader.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's answer to a reader asking for its configuration.
 */
public class MobileDeviceResponse {
    private MobileDevicePayload mobileDevicePayload;

    public MobileDeviceResponse(JSONObject json) throws JSONException {
        mobileDevicePayload = new MobileDevicePayload(json.getJSONObject("payload"));
    }

    public MobileDevicePayload getMobileDevicePayload() {
        return mobileDevicePayload;
    }
}
