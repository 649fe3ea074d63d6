package com.peldevik.provider.utility;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldevik.provider.rennonia_emv.CardReaderService;
import com.peldevik.provider.rennonia_emv.RennoniaDeviceFacade;
import com.peldevik.provider.ui.MainActivity;

public class LogHelper {
    private static final String HYPERLOG_URL = "https://logs.example";
    private static final String EMV_EVENT_DATA = "event_data";
    private static final int EMV_EVENT_MAX_LENGTH = 100;

    private FirebaseAnalytics mFirebaseAnalytics;

    private MainActivity mActivity;

    private static final String TAG = "SCa";

    /**
     * init must run before logFirebaseEvent, since the activity and analytics fields it sets are
     * used there without null checks.
     */
    public void init(MainActivity activity) {
        mActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    private static LogHelper sInstance;

    private LogHelper() {
    }

    public static LogHelper getInstance() {
        if (sInstance == null) {
            sInstance = new LogHelper();
        }

        return sInstance;
    }

    /**
     * The message is cut to 100 characters before the user prefix is added, so the logged text can
     * be longer than 100.
     */
    public void logFirebaseEvent(FirebaseEMVLogging log, String message) {
        String mFullLog = message;
        // Keep only the first 100 characters of the message
        if (message.length() > EMV_EVENT_MAX_LENGTH) {
            mFullLog = message.substring(0, EMV_EVENT_MAX_LENGTH);
        }

        // The prefix goes after truncation so that it is never cut off.
        mFullLog = generateUserInfoMessage(mFullLog);

        log("logFirebaseEvent: " + log.getValue() + " " + mFullLog);

        Bundle bundle = new Bundle();
        bundle.putString(EMV_EVENT_DATA, mFullLog);
        bundle.putLong("value", 0L);
        mFirebaseAnalytics.logEvent(log.getValue(), bundle);

        // Feedback events go only to Firebase; every other event is also sent to the card reader's
        // remote log.
        if (!log.value.equalsIgnoreCase(FirebaseEMVLogging.Feedback.value))
            logToRennonia(log.value + " " + mFullLog);
    }

    private String generateUserInfoMessage(String message) {
        // The activity must already be set by init; a null facade here would throw.
        RennoniaDeviceFacade rennoniaDeviceFacade = mActivity.getRennoniaDeviceFacade();

        String businessKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_BUSINESS_KEY);
        String emvNumber = rennoniaDeviceFacade.getEMVNumber();
        String emvFirmware = rennoniaDeviceFacade.getEMVFirmware();
        // A missing business key becomes empty, so with only a reader number the prefix starts
        // with "-". With key "B1" and number "123", message "x" becomes "B1-123 x".
        businessKey = (businessKey == null) ? "" : businessKey;
        businessKey = (emvNumber == null) ? businessKey : (businessKey + "-" + emvNumber);
        // An empty firmware string adds nothing, and neither does a null one.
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

    public void log(String error) {
    }

    public void sendHyperLogs() {
    }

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
