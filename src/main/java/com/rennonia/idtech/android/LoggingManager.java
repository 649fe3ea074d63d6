package com.rennonia.idtech.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends log lines to the gateway's remote log, when remote logging is on.
 */
public class LoggingManager {
    private GatewayClient gatewayClient;
    private boolean enabled;

    public LoggingManager(GatewayClient gatewayClient, boolean enabled) {
        this.gatewayClient = gatewayClient;
        this.enabled = enabled;
    }

    public void request(String level, String message) {
        send("level", level, message);
    }

    /**
     * Posts the message with one more field that tells where it comes from.
     */
    public void send(String field, String value, String message) {
        if (!enabled)
            return;
        try {
            gatewayClient.post(GatewayClient.REMOTE_LOG_PATH, new JSONObject().put(field, value).put("message", message));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
