/*
 * Sends JSON requests to the gateway over HttpURLConnection, each carrying the business key in a
 * header. request blocks and either returns the parsed body of a 200 response or throws. post runs
 * request on a new thread for calls whose answer isn't needed, such as remote logging.
 */
package com.rennonia.idtech.android;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The payment gateway's JSON API, called with the business key.
 */
public class GatewayClient {
    public static final String TRANSACTION_TOKEN_PATH = "/transaction-token";
    public static final String MOBILE_DEVICE_PATH = "/mobile-device";
    public static final String REMOTE_LOG_PATH = "/remote-log";
    public static final String BUSINESS_KEY_HEADER = "X-Business-Key";

    private String url;
    private String businessKey;

    public GatewayClient(String url, String businessKey) {
        this.url = url;
        this.businessKey = businessKey;
    }

    /**
     * Blocks until the gateway answers; a null body makes a GET.
     */
    public JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        // The path is appended to the base URL as it stands; no slash is added or removed.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        // Up to 10 s to connect and 30 s per read. request must run off the main thread, since
        // Android refuses network calls there.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty(BUSINESS_KEY_HEADER, businessKey);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // Any status other than 200, other 2xx codes included, throws an IOException naming the
        // status and path. The error body is not read.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("gateway answered " + status + " to " + path);
        InputStream in = connection.getInputStream();
        try {
            // The \\A delimiter makes next() return the whole stream as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    /**
     * Posts off the calling thread; a failure is only logged.
     */
    public void post(final String path, final JSONObject body) {
        // Starts a new thread for each call. The response is discarded, and failures are only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(path, body);
                } catch (Exception e) {
                    Log.w("RENNONIA", "post to " + path + " failed: " + e);
                }
            }
        }).start();
    }
}
