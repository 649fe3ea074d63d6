/*
 * Callback interface the app implements to hear about the reader, its cards and the gateway.
 * Device posts the feedback, connection, three-argument display, card-processing, token and
 * configuration-error calls to it through the main looper. A token is announced through
 * handleCardProcessingResponse before successfulTransactionToken delivers it.
 */
package com.rennonia.idtech.android;

import android.bluetooth.BluetoothDevice;

import com.rennonia.idtech.android.domain.CardProcessingResponse;
import com.rennonia.idtech.android.domain.RennoniaFeedback;
import com.rennonia.idtech.android.token.domain.TransactionToken;
import com.idtechproducts.device.StructConfigParameters;

import java.util.List;

/**
 * What the app hears from the SDK. Every call is made on the main looper.
 */
public interface PublicOnReceiverListener {
    /**
     * Carries status text: timeouts, disconnects, errors and each reader display line all arrive
     * here as a display message.
     */
    void feedback(RennoniaFeedback feedback);

    void deviceConnected();

    void deviceDisconnected();

    void timeout(int errorCode);

    /**
     * Reached only after the gateway returned a token and its last four digits. A failed
     * tokenization arrives through feedback instead.
     */
    void successfulTransactionToken(TransactionToken token);

    void handleCardProcessingResponse(CardProcessingResponse cardProcessingResponse);

    /**
     * The text is the reader's return code followed by a message; the code reads "null" when there
     * is none.
     */
    void handleConfigurationErrors(String errors);

    void lcdDisplay(int mode, String[] lines, int timeout);

    void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId);

    void autoConfigCompleted(StructConfigParameters config);

    void autoConfigProgress(int progress);

    void deviceConfigured();

    void bluetoothDevices(List<BluetoothDevice> devices);

    void dataInOutMonitor(byte[] data, boolean isIncoming);

    void isReady();

    void msgAudioVolumeAdjustFailed();

    void msgBatteryLow();

    void msgToConnectDevice();

    void ICCNotifyInfo(byte[] data, String info);

    void LoadXMLConfigFailureInfo(int index, String info);
}
