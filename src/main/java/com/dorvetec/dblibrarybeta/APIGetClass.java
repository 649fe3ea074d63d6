/*
 * Runs one HTTP GET off the main thread and hands the response text to a RESTResponse delegate.
 * setUrlString and setTimeout must be called before execute, because doInBackground reads the url
 * and timeout fields they set. The result is the body on status 200, the status code digits for
 * any other status, or the exception text on an I/O failure.
 */
package com.dorvetec.dblibrarybeta;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class handles the connection and calls back to getProfileResult
 */
public class APIGetClass extends AsyncTask<String, Void, String> {

    private RESTResponse delegate = null;
    private String model = Build.MODEL;
    private String manufacture = Build.MANUFACTURER;
    private String urlString = "";

    /**
     * Connect timeout in milliseconds; this default holds unless setTimeout runs before execute.
     */
    private int timeout = 1;
    private HttpURLConnection connection = null;
    private URL url = null;

    public APIGetClass(RESTResponse postResponse) {
        delegate = postResponse;
    }

    /**
     * Sets the connect timeout
     */
    public void setTimeout(int timeoutMillis) {
        timeout = timeoutMillis;
    }

    /**
     * Returns the connect timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the url. It adds model and manufacture data to the url
     */
    public void setUrlString(final String s) {

        String args = "?manufacture="+manufacture+"&model="+model;

        try {
            url = new URL(s+args);
        } catch (Exception ex) {
            Log.d("url Exception", ex.toString());
        }
    }

    private StringBuilder output;
    private StringBuilder sb;

    @Override
    protected String doInBackground(String... args) {

        output = new StringBuilder();

        // Create connection
        int response;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);

            connection.setRequestMethod("GET");

            sb = new StringBuilder();

            response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream(), "utf-8"));

                String line;

                while ((line = in.readLine()) != null) {
                    // Each line gets a trailing newline, so a two-line body "a" and "b" comes out
                    // as "a\nb\n".
                    sb.append(line).append("\n");
                }
                in.close();

                output.append(sb.toString());

            } else if (response == 404) {
                output.append(404);
            } else {
                output.append(connection.getResponseCode());
            }

        } catch (IOException e) {
            output.append(e.toString());
        } finally {
            // Runs on every outcome, so the connection is released after success, another status
            // or an I/O failure.
            connection.disconnect();
        }
        return output.toString();
    }

    @Override
    public void onPostExecute(String result) {
        // AsyncTask calls this on the main thread, so the delegate receives the result there.
        delegate.getProfileResult(result);
    }
}
