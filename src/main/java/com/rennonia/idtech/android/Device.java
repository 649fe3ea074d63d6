/*
 * Abstract base that runs one ID TECH reader: subclasses supply the device through getSDKInstance,
 * and getRennoniaOnReceiverListener is the handler for its events. connect starts a Bluetooth
 * search guarded by a scan timeout, and startTransaction arms a transaction timeout. Both are
 * Runnables on the main handler, removed on release, and removed once the connection or the card
 * event they wait for arrives. On connection a background thread fetches the contactless
 * configuration from the gateway into mobileDeviceResponse, optionally writes it to the reader,
 * then announces the connection; card data is tokenized on its own thread too. Once release sets
 * the released flag, any listener call queued through post is dropped.
 */
package com.rennonia.idtech.android;

import android.os.Handler;
import android.os.Looper;

import com.rennonia.idtech.android.config.reader.contactless.ContactlessConfigurator;
import com.rennonia.idtech.android.config.reader.domain.CaPublicKey;
import com.rennonia.idtech.android.config.reader.domain.ConfigurationRequest;
import com.rennonia.idtech.android.config.reader.domain.MobileDeviceResponse;
import com.rennonia.idtech.android.domain.CardProcessingResponse;
import com.rennonia.idtech.android.domain.Feedback;
import com.rennonia.idtech.android.domain.RennoniaFeedback;
import com.rennonia.idtech.android.domain.RennoniaPaymentRequest;
import com.rennonia.idtech.android.domain.RennoniaResponse;
import com.rennonia.idtech.android.domain.ResponseType;
import com.rennonia.idtech.android.domain.connection.Bluetooth;
import com.rennonia.idtech.android.family.ApplicationContext;
import com.rennonia.idtech.android.family.ReaderConfigurable;
import com.rennonia.idtech.android.token.domain.TransactionToken;
import com.idtechproducts.device.Common;
import com.idtechproducts.device.IDT_Device;
import com.idtechproducts.device.OnReceiverListener;
import com.idtechproducts.device.ReaderInfo;
import com.idtechproducts.device.ResDataStruct;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Base of the SDK's readers. Drives the ID TECH device from getSDKInstance() and turns its events
 * into PublicOnReceiverListener calls. Those calls are posted to the main looper, never made from
 * inside the call that caused them, and stop once the reader is released.
 */
public abstract class Device implements ReaderConfigurable {
    private static final String TAG = "RENNONIA";
    private static final String CONTACTLESS_CONFIGURATION_FAILED = "Configuring Contactless Application Ids failed";
    /**
     * Returned by isContactlessConfigured when a key is absent or no gateway configuration was
     * fetched. 0 means every key is on the reader, and any other nonzero value is the reader's own
     * return code.
     */
    private static final int CONTACTLESS_KEYS_MISSING = 1;
    /**
     * Bytes per entry in the reader's key list: the 5-byte RID plus the index, in the layout built
     * by CaPublicKey.
     */
    private static final int RID_AND_INDEX_LENGTH = 6;

    private ApplicationContext applicationContext;
    private Logger logger;
    private ReaderInfo.DEVICE_TYPE deviceType;
    /**
     * Every timeout and listener call runs on the main looper through this handler, whatever
     * thread the reader or gateway work is on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnReceiverListener rennoniaOnReceiverListener = new RennoniaOnReceiverListener();
    private ConfigurationRequest configurationRequest = new ConfigurationRequest();
    /**
     * Written by the connection thread and read by the configuration methods; volatile so those
     * threads see the new value. It stays null until a fetch succeeds, and a failed fetch on a
     * later connection keeps the previous value.
     */
    private volatile MobileDeviceResponse mobileDeviceResponse;
    private boolean autoConfiguration;
    /**
     * Set by release and read on the main looper inside post. Nothing here clears it, so a
     * released reader stays silent for the life of this object.
     */
    private volatile boolean released;

    /**
     * Fires when connect's scan time passes without deviceConnected. It reports through feedback,
     * so after release it posts nothing.
     */
    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            logger.d(TAG, "no reader found within the scan time");
            getSDKInstance().device_disconnectBluetooth();
            feedback(Feedback.BLUETOOTH_DISCONNECTED);
        }
    };

    /**
     * The reader is asked to cancel before the TIME OUT feedback is queued.
     */
    private Runnable transactionTimeout = new Runnable() {
        @Override
        public void run() {
            getSDKInstance().device_cancelTransaction();
            feedback(Feedback.TIMEOUT_ERROR_RESPONSE);
        }
    };

    public Device(ApplicationContext applicationContext, Logger logger) {
        this.applicationContext = applicationContext;
        this.logger = logger;
    }

    protected abstract IDT_Device getSDKInstance();

    protected OnReceiverListener getRennoniaOnReceiverListener() {
        return rennoniaOnReceiverListener;
    }

    public void setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
    }

    public void setAutoConfiguration(boolean autoConfiguration) {
        this.autoConfiguration = autoConfiguration;
    }

    /**
     * Searches for the reader; with none found within the connection's scan time, the listener
     * hears BLUETOOTH DISCONNECTED.
     */
    public void connect(Bluetooth bluetooth) {
        String serialNumber = bluetooth.getSerialNumber();
        // Only the last five characters of the serial number are searched for, and a shorter
        // serial is used whole. For example, "12345678" gives "45678" and "123" stays "123".
        String lastFive = serialNumber.substring(Math.max(0, serialNumber.length() - 5));
        logger.d(TAG, "searching for " + deviceType + " " + lastFive);
        // The scan timeout is armed before the search starts. Multiplying by 1000L keeps the
        // product a long; for example, 30 seconds becomes 30000 ms.
        mainHandler.postDelayed(scanTimeout, bluetooth.getBluetoothMaximumScanInSeconds() * 1000L);
        getSDKInstance().device_connectBluetooth(lastFive);
    }

    /**
     * Lets go of the reader. The listener hears one more BLUETOOTH DISCONNECTED, then nothing.
     */
    public void release() {
        // The flag is raised first, so listener calls already queued through post are dropped. The
        // final disconnect feedback below is posted straight to mainHandler, bypassing the flag,
        // which is why the listener still hears it.
        released = true;
        mainHandler.removeCallbacks(scanTimeout);
        mainHandler.removeCallbacks(transactionTimeout);
        getSDKInstance().device_disconnectBluetooth();
        final PublicOnReceiverListener listener = applicationContext.getPublicOnReceiverListener();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.feedback(new RennoniaFeedback(Feedback.BLUETOOTH_DISCONNECTED.getDisplayMessage()));
            }
        });
    }

    public String getFirmware() {
        return getSDKInstance().device_getFirmwareVersion();
    }

    /**
     * Starts waiting for a card; with none within the request's timeout, the listener hears
     * TIME OUT.
     */
    public RennoniaResponse startTransaction(RennoniaPaymentRequest request) {
        // A timeout left from an earlier transaction is removed before the new one starts.
        mainHandler.removeCallbacks(transactionTimeout);
        int code = getSDKInstance().device_startTransaction(request.getAmount(), request.getAmountOther(), request.getType(),
                request.getTimeout(), request.getTags());
        // A nonzero code from the reader comes back as an error response, and no timeout is armed;
        // only a started transaction gets one.
        if (code != 0)
            return new RennoniaResponse(ResponseType.RESPONSE_ERROR, code);
        // The request's timeout goes both to the reader and to this handler; for example, 60
        // seconds gives 60000 ms here.
        mainHandler.postDelayed(transactionTimeout, request.getTimeout() * 1000L);
        return new RennoniaResponse(ResponseType.RESPONSE_SUCCESS, code);
    }

    public int cancelTransaction() {
        // The pending timeout is removed first, so no TIME OUT follows a cancel.
        mainHandler.removeCallbacks(transactionTimeout);
        return getSDKInstance().device_cancelTransaction();
    }

    // VP3300

    public int isContactlessConfigured() {
        ResDataStruct response = new ResDataStruct();
        // A nonzero code from reading the reader's key list is returned as it is.
        int code = getSDKInstance().ctls_retrieveCAPKList(response);
        if (code != 0)
            return code;
        // Without the gateway's configuration there is nothing to compare against, so the keys
        // count as missing.
        if (mobileDeviceResponse == null)
            return CONTACTLESS_KEYS_MISSING;
        // The list holds each key's RID and index; the ordered values of a key start with them.
        for (CaPublicKey key : mobileDeviceResponse.getMobileDevicePayload().getMobileDevice().getContactlessCaPublicKeys()) {
            // The first 12 hex characters, two per byte, hold the 6-byte RID and index that
            // identify the key.
            byte[] ridAndIndex = Common.getByteArray(key.getOrderedValuesForContactless().substring(0, RID_AND_INDEX_LENGTH * 2));
            boolean held = false;
            // Walks the list 6 bytes at a time, and trailing bytes that don't fill an entry are
            // ignored. For example, 13 bytes give entries at offsets 0 and 6 only. Once any entry
            // matches, held stays true.
            for (int i = 0; i + RID_AND_INDEX_LENGTH <= response.resData.length; i += RID_AND_INDEX_LENGTH)
                held |= Arrays.equals(ridAndIndex, Arrays.copyOfRange(response.resData, i, i + RID_AND_INDEX_LENGTH));
            // One absent key is enough to report missing. An empty key list from the gateway skips
            // the loop and returns 0.
            if (!held)
                return CONTACTLESS_KEYS_MISSING;
        }
        return 0;
    }

    public void setContactless(boolean enabled) {
        getSDKInstance().device_setContactless(enabled);
    }

    public void setContactlessConfiguration(boolean configure) {
        // The requested setting is recorded before the check, even when configuration can't run.
        configurationRequest.setConfigureContactless(configure);
        // Asking to configure without a fetched configuration reports an error through the
        // listener instead of calling the configurator.
        if (configure && mobileDeviceResponse == null) {
            handleConfigurationErrors(null, "No contactless configuration from the gateway");
            return;
        }
        new ContactlessConfigurator(this, mobileDeviceResponse).configure(configurationRequest);
    }

    // ReaderConfigurable

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public LoggingManager getLoggingManager() {
        return applicationContext.getLoggingManager();
    }

    @Override
    public void handleConfigurationErrors(Integer idTechCommandReturnCode, String message) {
        // A null code prints as "null"; for example, null with the message below gives "null No
        // contactless configuration from the gateway".
        final String errors = idTechCommandReturnCode + " " + message;
        // Two posts on one looper, so the listener hears the error text first and then the generic
        // failure feedback. Both are dropped after release.
        post(new Runnable() {
            @Override
            public void run() {
                listener().handleConfigurationErrors(errors);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                listener().feedback(new RennoniaFeedback(CONTACTLESS_CONFIGURATION_FAILED));
            }
        });
    }

    @Override
    public int ctls_setConfigurationGroup(byte[] Group_id_data, ResDataStruct cResp) {
        return getSDKInstance().ctls_setConfigurationGroup(Group_id_data, cResp);
    }

    @Override
    public int ctls_removeAllApplicationData() {
        return getSDKInstance().ctls_removeAllApplicationData();
    }

    @Override
    public int ctls_setApplicationData(byte[] Application_data, ResDataStruct cResp) {
        return getSDKInstance().ctls_setApplicationData(Application_data, cResp);
    }

    @Override
    public int ctls_removeAllCAPK() {
        return getSDKInstance().ctls_removeAllCAPK();
    }

    @Override
    public int ctls_retrieveCAPK(byte[] CAPK, ResDataStruct cResp) {
        return getSDKInstance().ctls_retrieveCAPK(CAPK, cResp);
    }

    @Override
    public int ctls_setCAPK(byte[] CAPK, ResDataStruct cResp) {
        return getSDKInstance().ctls_setCAPK(CAPK, cResp);
    }

    @Override
    public int ctls_retrieveCAPKList(ResDataStruct cResp) {
        return getSDKInstance().ctls_retrieveCAPKList(cResp);
    }

    // PRIVATE

    private PublicOnReceiverListener listener() {
        return applicationContext.getPublicOnReceiverListener();
    }

    /**
     * Every listener call except release's last one goes through here. The released check is made
     * when the call runs, not when it is queued, so calls queued just before release are dropped
     * too.
     */
    private void post(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released)
                    call.run();
            }
        });
    }

    private void feedback(Feedback feedback) {
        // The display message is looked up on the calling thread; only the listener call waits for
        // the main looper.
        final RennoniaFeedback rennoniaFeedback = new RennoniaFeedback(feedback.getDisplayMessage());
        post(new Runnable() {
            @Override
            public void run() {
                listener().feedback(rennoniaFeedback);
            }
        });
    }

    private void tokenize(byte[] cardData) {
        try {
            // Card data goes to the gateway as an ASCII string. The answer must hold
            // transactionToken and lastFour, and if either is missing getString throws
            // JSONException.
            JSONObject body = new JSONObject().put("cardData", new String(cardData, "US-ASCII"));
            JSONObject json = applicationContext.getGatewayClient().request(GatewayClient.TRANSACTION_TOKEN_PATH, body);
            final TransactionToken token = new TransactionToken(json.getString("transactionToken"), json.getString("lastFour"));
            post(new Runnable() {
                @Override
                public void run() {
                    listener().successfulTransactionToken(token);
                }
            });
        } catch (Exception e) {
            // Any failure here ends in the generic token error feedback, whether from the network,
            // a non-200 status or the JSON. The exception itself only goes to Logcat.
            logger.d(TAG, "tokenize failed: " + e);
            feedback(Feedback.GENERIC_TRANSACTION_TOKEN_ERROR_RESPONSE);
        }
    }

    /**
     * The ID TECH device's events.
     */
    private class RennoniaOnReceiverListener implements OnReceiverListener {
        @Override
        public void deviceConnected() {
            // The scan timeout is removed first, so a completed connection is not later reported
            // as a failed search.
            mainHandler.removeCallbacks(scanTimeout);
            // The reader's contactless configuration is fetched before the app hears of the
            // connection.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on this thread because request blocks until the gateway answers,
                        // which can take up to its connect and read timeouts.
                        mobileDeviceResponse = new MobileDeviceResponse(applicationContext.getGatewayClient().request(GatewayClient.MOBILE_DEVICE_PATH, null));
                    } catch (Exception e) {
                        logger.d(TAG, "no contactless configuration: " + e);
                    }
                    // deviceConnected is posted only after setContactlessConfiguration returns, so
                    // with auto configuration on, the app hears of the connection after the
                    // configuration attempt. With no fetched configuration, the error posts are
                    // queued first.
                    if (autoConfiguration)
                        setContactlessConfiguration(true);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener().deviceConnected();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void deviceDisconnected() {
            // The listener gets deviceDisconnected and then a BLUETOOTH DISCONNECTED feedback, in
            // that order.
            post(new Runnable() {
                @Override
                public void run() {
                    listener().deviceDisconnected();
                }
            });
            feedback(Feedback.BLUETOOTH_DISCONNECTED);
        }

        @Override
        public void lcdDisplay(final int mode, final String[] lines, final int timeout) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener().lcdDisplay(mode, lines, timeout);
                }
            });
            // Each display line is also turned into a feedback and reported on its own, after the
            // lcdDisplay call.
            for (String line : lines)
                feedback(Feedback.get(line));
        }

        @Override
        public void emvTransactionData(final byte[] cardData, int returnCode) {
            // Any card event, with or without data, ends the transaction timeout.
            mainHandler.removeCallbacks(transactionTimeout);
            // Null card data is treated as a failure: the return code becomes an error feedback,
            // and nothing is tokenized.
            if (cardData == null) {
                feedback(Feedback.convertIDTechError(returnCode));
                return;
            }
            // The app first hears that the card is being turned into a token. It then hears of the
            // token or a token error once the gateway call on the new thread finishes.
            post(new Runnable() {
                @Override
                public void run() {
                    listener().handleCardProcessingResponse(new CardProcessingResponse(Feedback.TRANSLATING_CARD_TO_TOKEN.getDisplayMessage()));
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    tokenize(cardData);
                }
            }).start();
        }
    }
}
