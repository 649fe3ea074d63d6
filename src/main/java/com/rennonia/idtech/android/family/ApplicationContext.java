/*
 * Bundles the five things a reader needs from its host into one object: the Android context, the
 * ID TECH device type, the app's receiver listener, the gateway client and the logging manager.
 * Each is set once in the constructor and has no setter, only a getter. Every holder of the same
 * instance therefore sees the same collaborators.
 */
package com.rennonia.idtech.android.family;

import android.content.Context;

import com.rennonia.idtech.android.GatewayClient;
import com.rennonia.idtech.android.LoggingManager;
import com.rennonia.idtech.android.PublicOnReceiverListener;
import com.idtechproducts.device.ReaderInfo;

/**
 * What the SDK hands to a reader: the Android context, the reader type, the app's listener and the
 * gateway with its remote log.
 */
public class ApplicationContext {
    private Context androidContext;
    private ReaderInfo.DEVICE_TYPE deviceType;
    private PublicOnReceiverListener publicOnReceiverListener;
    private GatewayClient gatewayClient;
    private LoggingManager loggingManager;

    /**
     * No argument is checked, so a null passes through to whoever calls the matching getter.
     */
    public ApplicationContext(Context androidContext, ReaderInfo.DEVICE_TYPE deviceType, PublicOnReceiverListener publicOnReceiverListener,
                              GatewayClient gatewayClient, LoggingManager loggingManager) {
        this.androidContext = androidContext;
        this.deviceType = deviceType;
        this.publicOnReceiverListener = publicOnReceiverListener;
        this.gatewayClient = gatewayClient;
        this.loggingManager = loggingManager;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public ReaderInfo.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public PublicOnReceiverListener getPublicOnReceiverListener() {
        return publicOnReceiverListener;
    }

    public GatewayClient getGatewayClient() {
        return gatewayClient;
    }

    public LoggingManager getLoggingManager() {
        return loggingManager;
    }
}
