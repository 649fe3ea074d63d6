/*
 * Collects app log lines and forwards selected events to Firebase Analytics and the card reader
 * service's remote log. log() writes to logcat and appends to an in-memory buffer, which
 * sendHyperLogs() drains and posts over HTTP on a new thread, putting the lines back at the front
 * if the post fails. logFirebaseEvent() truncates the message, prefixes it with the business key
 * and reader details, logs it, sends it as an analytics event and, for every event except
 * Feedback, to the reader service. init() must run before logFirebaseEvent(), because that path
 * dereferences the activity and analytics instance that init() sets.
 */
package com.peldevik.provider.utility;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldevik.provider.rennonia_emv.CardReaderService;
import com.peldevik.provider.rennonia_emv.RennoniaDeviceFacade;
import com.peldevik.provider.ui.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LogHelper {
    private static final String HYPERLOG_URL = "https://logs.example";
    private static final String EMV_EVENT_DATA = "event_data";
    private static final int EMV_EVENT_MAX_LENGTH = 100;

    private FirebaseAnalytics mFirebaseAnalytics;

    private MainActivity mActivity;

    private static final String TAG = "SCa";

    /**
     * Lines logged since the last successful sendHyperLogs.
     */
    private final List<String> mHyperLogs = new ArrayList<>();

    public void init(MainActivity activity) {
        mActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    private static LogHelper sInstance;

    private LogHelper() {
    }

    /**
     * Lazily creates the shared instance on first call, so every caller shares one buffer and one
     * init state.
     */
    public static LogHelper getInstance() {
        if (sInstance == null) {
            sInstance = new LogHelper();
        }

        return sInstance;
    }

    public void logFirebaseEvent(FirebaseEMVLogging log, String message) {
        String fullLog = message;
        // Keep only the first 100 characters of the message
        if (message.length() > EMV_EVENT_MAX_LENGTH) {
            fullLog = message.substring(0, EMV_EVENT_MAX_LENGTH);
        }

        // Truncation happens before the prefix is added, so the final text can exceed 100
        // characters: a 150-character message becomes its first 100 characters after the prefix
        // and a space.
        fullLog = generateUserInfoMessage(fullLog);

        log("logFirebaseEvent: " + log.getValue() + " " + fullLog);

        Bundle bundle = new Bundle();
        bundle.putString(EMV_EVENT_DATA, fullLog);
        bundle.putLong("value", 0L);
        mFirebaseAnalytics.logEvent(log.getValue(), bundle);

        // Feedback events go only to analytics and the buffer; the match is on the enum's string
        // value, ignoring case.
        if (!log.value.equalsIgnoreCase(FirebaseEMVLogging.Feedback.value))
            logToRennonia(log.value + " " + fullLog);
    }

    /**
     * Joins the business key, reader number and firmware with hyphens, dropping a null number or
     * an empty firmware. Example: key "" and number "42" with no firmware give "-42 msg".
     */
    private String generateUserInfoMessage(String message) {
        RennoniaDeviceFacade rennoniaDeviceFacade = mActivity.getRennoniaDeviceFacade();

        String businessKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_BUSINESS_KEY);
        String emvNumber = rennoniaDeviceFacade.getEMVNumber();
        String emvFirmware = rennoniaDeviceFacade.getEMVFirmware();
        businessKey = (businessKey == null) ? "" : businessKey;
        businessKey = (emvNumber == null) ? businessKey : (businessKey + "-" + emvNumber);
        // A fixed model prefix is stripped from the firmware string, so only the remainder is
        // appended.
        businessKey = (emvFirmware == null || emvFirmware.isEmpty()) ? businessKey : (businessKey + "-" + emvFirmware.replace("VP3300 Bluetooth NEO ", ""));

        return businessKey + " " + message;
    }

    private void logToRennonia(String message) {
        RennoniaDeviceFacade rennoniaDeviceFacade = mActivity.getRennoniaDeviceFacade();
        CardReaderService cardReaderService = rennoniaDeviceFacade.getCardReaderService();
        String version = "Peldevik Android Wrapper v0.8.1";
        // Without a reader service the message is dropped and nothing is logged locally.
        if (cardReaderService != null) {
            cardReaderService.addRemoteLogRequest(version, message);
            log("logToRennonia: version: " + version + " message: " + message);
        }
    }

    public void log(String message) {
        Log.d(TAG, message);
        // Only the buffer append is locked, on the same list the send path locks, so logcat output
        // never waits on a send.
        synchronized (mHyperLogs) {
            mHyperLogs.add(message);
        }
    }

    /**
     * Posts the kept lines to HyperLog off the calling thread. The system property
     * peldevik.hyperlog.url may point the address elsewhere; lines that fail to go are kept for
     * the next send.
     */
    public void sendHyperLogs() {
        final List<String> lines;
        synchronized (mHyperLogs) {
            // Copying and clearing under one lock means lines logged during the post land in the
            // emptied buffer and are not sent twice.
            lines = new ArrayList<>(mHyperLogs);
            mHyperLogs.clear();
        }
        // An empty buffer starts no thread.
        if (lines.isEmpty())
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("peldevik.hyperlog.url", HYPERLOG_URL)).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(TextUtils.join("\n", lines).getBytes("UTF-8"));
                    out.close();
                    // A status other than 200 becomes an IOException, so it takes the same requeue
                    // path as a network error.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("HyperLog answered " + connection.getResponseCode());
                } catch (IOException e) {
                    Log.w(TAG, "sendHyperLogs: " + e);
                    synchronized (mHyperLogs) {
                        // Failed lines go back at index 0, ahead of anything logged meanwhile,
                        // which keeps the order for the next send.
                        mHyperLogs.addAll(0, lines);
                    }
                }
            }
        }).start();
    }

    /**
     * Each constant carries the event name passed to logEvent and used in the reader-service
     * message.
     */
    public enum FirebaseEMVLogging {
        PairingTime("AW_EMVPairingTime"),
        Feedback("AW_EMVFeedback"),
        Transaction("AW_EMVTransaction");
        private String value;

        public String getValue() {
            return value;
        }

        FirebaseEMVLogging(String value) {
            this.value = value;
        }
    }
}
