/*
 * Reads one contactless group from a JSON object, copying its group, name and configurationTlv
 * strings as they are.
 */
package com.rennonia.idtech.android.config.reader.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contactless configuration group, as the reader's TLV in hex.
 */
public class IDtechContactlessGroup {
    private String group;
    private String name;
    private String configurationTlv;

    /**
     * All three keys must be present, because JSONObject.getString throws JSONException on a
     * missing key and so fails the whole constructor.
     */
    public IDtechContactlessGroup(JSONObject json) throws JSONException {
        group = json.getString("group");
        name = json.getString("name");
        configurationTlv = json.getString("configurationTlv");
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getConfigurationTlv() {
        return configurationTlv;
    }
}
