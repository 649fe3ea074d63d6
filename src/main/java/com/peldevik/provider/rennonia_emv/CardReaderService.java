/*
 * Wraps one VP3300 reader behind a small API for the app side. The constructor builds one gateway
 * client and gives it to both the logging manager and the reader, so card tokens, contactless
 * configuration and remote logs all go to the same URL with the same business key. The other
 * methods mostly forward to the reader or the logging manager, and reader events reach the
 * listener passed to the constructor, not the caller.
 */
package com.peldevik.provider.rennonia_emv;

import android.content.Context;

import com.rennonia.idtech.android.GatewayClient;
import com.rennonia.idtech.android.LoggingManager;
import com.rennonia.idtech.android.PublicOnReceiverListener;
import com.rennonia.idtech.android.domain.RennoniaPaymentRequest;
import com.rennonia.idtech.android.domain.RennoniaResponse;
import com.rennonia.idtech.android.domain.ResponseType;
import com.rennonia.idtech.android.domain.connection.Bluetooth;
import com.rennonia.idtech.android.family.ApplicationContext;
import com.rennonia.idtech.android.family.device.VP3300Impl;
import com.idtechproducts.device.IDT_Device;
import com.idtechproducts.device.ReaderInfo;

/**
 * The reader SDK's front for the facade: one reader, its Bluetooth connection, its transactions
 * and the gateway that turns its cards into tokens.
 */
public class CardReaderService {
    private VP3300Impl device;
    private LoggingManager loggingManager;

    public CardReaderService(ReaderInfo.DEVICE_TYPE deviceType, PublicOnReceiverListener listener, Context context,
                             String gatewayUrl, String businessKey, boolean remoteLogging) {
        // The one client made here is shared, so a wrong URL or key affects tokens, configuration
        // and logging alike.
        GatewayClient gatewayClient = new GatewayClient(gatewayUrl, businessKey);
        loggingManager = new LoggingManager(gatewayClient, remoteLogging);
        device = new VP3300Impl(new ApplicationContext(context, deviceType, listener, gatewayClient, loggingManager));
    }

    /**
     * With true, contactless is configured on the reader at each connection.
     */
    public void setAutoConfiguration(boolean autoConfiguration) {
        device.setAutoConfiguration(autoConfiguration);
    }

    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
        return device.device_setDeviceType(deviceType);
    }

    public void startConnection(Bluetooth bluetooth) {
        // Returns at once; whether a reader was found comes back later through the listener given
        // to the constructor.
        device.connect(bluetooth);
    }

    public RennoniaResponse startTransaction(RennoniaPaymentRequest request, Bluetooth bluetooth) {
        // The Bluetooth object is only checked for null here and is not passed on. With none, the
        // reader is not asked at all, and the caller gets an error response carrying the no-reader
        // return code.
        if (bluetooth == null)
            return new RennoniaResponse(ResponseType.RESPONSE_ERROR, IDT_Device.RETURN_CODE_NO_READER);
        return device.startTransaction(request);
    }

    public int device_cancelTransaction() {
        return device.cancelTransaction();
    }

    public VP3300Impl getDevice() {
        return device;
    }

    public String getFirmware() {
        return device.getFirmware();
    }

    public void unpairBluetooth() {
        device.release();
    }

    /**
     * Posted to the gateway's remote log off the calling thread.
     */
    public void addRemoteLogRequest(String version, String message) {
        // The extra field is the literal "version", so the entry carries the given version under
        // that key. With remote logging off at construction, send returns at once and nothing is
        // posted.
        loggingManager.send("version", version, message);
    }
}
