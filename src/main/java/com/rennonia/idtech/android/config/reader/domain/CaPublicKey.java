package com.rennonia.idtech.android.config.reader.domain;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A certificate authority public key for contactless cards, its fields in hex.
 */
public class CaPublicKey {
    private String name;
    private String rid;
    private String index;
    private String hashAlgorithm;
    private String keyAlgorithm;
    private String hash;
    private String exponent;
    private String modulus;

    public CaPublicKey(JSONObject json) throws JSONException {
        name = json.getString("name");
        rid = json.getString("rid");
        index = json.getString("index");
        hashAlgorithm = json.getString("hashAlgorithm");
        keyAlgorithm = json.getString("keyAlgorithm");
        hash = json.getString("hash");
        exponent = json.getString("exponent");
        modulus = json.getString("modulus");
    }

    public String getName() {
        return name;
    }

    /**
     * The key in the reader's layout, as hex: RID (5 bytes), index, hash algorithm, key algorithm,
     * hash (20 bytes), exponent (4 bytes, zeros first), modulus length (2 bytes) and modulus.
     */
    public String getOrderedValuesForContactless() {
        String paddedExponent = String.format(Locale.US, "%8s", exponent).replace(' ', '0');
        String modulusLength = String.format(Locale.US, "%04X", modulus.length() / 2);
        return (rid + index + hashAlgorithm + keyAlgorithm + hash + paddedExponent + modulusLength + modulus).toUpperCase(Locale.US);
    }
}
