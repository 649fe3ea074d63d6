/*
 * Builds the reader's contactless configuration from a JSON object by turning each of three JSON
 * arrays into a list of its entry type. Each list keeps the array's order. Each list is created
 * empty at its field and filled in the constructor. The getters hand out those same lists, so a
 * caller that changes one changes the device's.
 */
package com.rennonia.idtech.android.config.reader.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The contactless configuration that the gateway keeps for the reader: groups, AIDs and CA public
 * keys, each list in the order the reader is to receive it.
 */
public class MobileDevice {
    private List<IDtechContactlessGroup> idtechContactlessGroups = new ArrayList<>();
    private List<MobileContactlessAid> idTechContactlessAids = new ArrayList<>();
    private List<CaPublicKey> contactlessCaPublicKeys = new ArrayList<>();

    /**
     * All three arrays are required, because getJSONArray throws JSONException when a key is
     * missing. An empty array leaves its list empty. Entries are parsed in index order, so entry 0
     * of each array is first in its list.
     */
    public MobileDevice(JSONObject json) throws JSONException {
        JSONArray groups = json.getJSONArray("idtechContactlessGroups");
        for (int i = 0; i < groups.length(); i++)
            idtechContactlessGroups.add(new IDtechContactlessGroup(groups.getJSONObject(i)));
        JSONArray aids = json.getJSONArray("idTechContactlessAids");
        for (int i = 0; i < aids.length(); i++)
            idTechContactlessAids.add(new MobileContactlessAid(aids.getJSONObject(i)));
        JSONArray keys = json.getJSONArray("contactlessCaPublicKeys");
        for (int i = 0; i < keys.length(); i++)
            contactlessCaPublicKeys.add(new CaPublicKey(keys.getJSONObject(i)));
    }

    public List<IDtechContactlessGroup> getIdtechContactlessGroups() {
        return idtechContactlessGroups;
    }

    public List<MobileContactlessAid> getIdTechContactlessAids() {
        return idTechContactlessAids;
    }

    public List<CaPublicKey> getContactlessCaPublicKeys() {
        return contactlessCaPublicKeys;
    }
}
