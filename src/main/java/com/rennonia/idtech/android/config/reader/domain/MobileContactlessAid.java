package com.rennonia.idtech.android.config.reader.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contactless application id with its settings, as the reader's TLV in hex.
 */
public class MobileContactlessAid {
    private String name;
    private String configurationTlv;

    public MobileContactlessAid(JSONObject json) throws JSONException {
        name = json.getString("name");
        configurationTlv = json.getString("configurationTlv");
    }

    public String getName() {
        return name;
    }

    public String getConfigurationTlv() {
        return configurationTlv;
    }
}
