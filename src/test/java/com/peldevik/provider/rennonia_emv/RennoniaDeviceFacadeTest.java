/*
 * Drives the device facade through MainActivity in cases beyond the plain payment. These are a
 * reader that is never found, a bonded reader at manual setup, the is-set-up query, a cancel in
 * the getting-ready dialog, and reader messages and timeouts during a payment. Other cases are
 * auto-pairing after the reader switches off and on, and events reaching the gateway's remote log.
 * Each test starts the activity itself and reaches a connected reader through pair or
 * storeKeysAndNumber where it needs one.
 */
package com.peldevik.provider.rennonia_emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;

import com.idtechproducts.device.SimulatedReader;
import com.peldevik.provider.AppTestBase;
import com.peldevik.provider.R;
import com.peldevik.provider.utility.PreferencesHelper;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class RennoniaDeviceFacadeTest extends AppTestBase {

    @Test
    public void noReaderWithinTheScanTimeIsNotFound() {
        start();
        web("rennonia-emv-business-key:RK1:business-key:BK1");
        web("rennonia-emv-dormant:");
        // 99999 matches no switched-on reader, whose serial ends in 12345, so the scan can only
        // run out.
        enterEMVNumber("99999");
        web("rennonia-emv-setup:");
        assertTrue(activity.getRennoniaDeviceFacade().isDevicePairing());

        // Moves the main looper's clock 45 seconds, past the 30-second default scan time in
        // Bluetooth, so the scan's end comes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals("didSetupEMV('false');", js().get(js().size() - 1));
        assertEquals(string(R.string.device_not_found), message(dialog()));
        assertFalse(activity.getRennoniaDeviceFacade().isDevicePairing());
    }

    @Test
    public void bondedReaderAtManualSetupIsRefused() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Named like a reader but ending in 54321, not the entered 12345; the test expects setup
        // to be refused all the same.
        shadowOf(bonded).setName("IDTECH-VP3300-54321");
        // A bonded device whose name isn't known yet is passed over
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");
        // LinkedHashSet keeps insertion order, so the unnamed device is met first and must be
        // passed over before the named one.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(unnamed, bonded)));
        start();
        web("rennonia-emv-business-key:RK1:business-key:BK1");
        web("rennonia-emv-dormant:");
        enterEMVNumber("12345");

        web("rennonia-emv-setup:");
        assertEquals(string(R.string.emv_bonded), message(dialog()));
        assertEquals("didSetupEMV('false');", js().get(js().size() - 1));
    }

    @Test
    public void isSetUpAnswersAndResendsTheReader() {
        start();
        web("rennonia-emv-is-set-up:");
        // Before any pairing the answer is false, and it is the last call, so no reader number
        // follows it.
        assertEquals("isEMVSetUp('false');", js().get(js().size() - 1));

        pair();
        web("rennonia-emv-is-set-up:");
        int size = js().size();
        // After pairing, one query gives two calls in a row: the answer, then the reader number
        // with its firmware.
        assertEquals("isEMVSetUp('true');", js().get(size - 2));
        assertEquals("didTransmitEMVNumber('12345:" + FIRMWARE + "');", js().get(size - 1));
    }

    @Test
    public void cancelInTheGettingReadyDialogCancelsTheReader() throws InterruptedException {
        start();
        pair();
        web("rennonia-emv-process:12.50");
        AlertDialog gettingReady = dialog();
        // The reader starts off the main thread; the dialog stays until the main looper runs.
        while (!logged("SCa", "STARTED"))
            Thread.sleep(10);

        // After the negative button, the test expects two analytics lines containing "$12.5
        // CANCELLED", and a reader that no longer takes a card, so no token call follows.
        click(gettingReady, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, count("FirebaseAnalytics", "$12.5 CANCELLED"));
        assertFalse(reader.presentCard("4111111111111111", "2812"));
        idle();
        assertFalse(js().get(js().size() - 1).startsWith("continueFromEMV("));
    }

    @Test
    public void readerMessagesAndTimeoutsReachTheUser() {
        start();
        pair();
        startPayment();

        // No card within the request's timeout: the transaction starts again by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Waits for the second STARTED line, one from the first start and one from the restart
        // after the timeout; the counts of 3 and 4 below each add one more restart.
        await("restart after the timeout", () -> count("FirebaseAnalytics", "STARTED") == 2);

        // A TERMINATE display is expected to show the card-rejected dialog, and OK there to
        // restart the transaction.
        reader.display("TERMINATE");
        idle();
        AlertDialog rejected = dialog();
        assertEquals(string(R.string.card_rejected), message(rejected));
        click(rejected, DialogInterface.BUTTON_POSITIVE);
        await("restart after OK", () -> count("FirebaseAnalytics", "STARTED") == 3);

        // Reader code 20489 is Feedback's "Card Rejected"
        reader.reportError(20489);
        idle();
        AlertDialog cardRejected = dialog();
        assertTrue(cardRejected.isShowing());
        assertEquals(string(R.string.card_rejected), message(cardRejected));
        click(cardRejected, DialogInterface.BUTTON_POSITIVE);
        await("restart after the rejected card", () -> count("FirebaseAnalytics", "STARTED") == 4);

        // The chip message needs no click; the test only checks the dialog's text.
        reader.display("USE CHIP READER");
        idle();
        assertEquals(string(R.string.card_chip), message(dialog()));

        // A reader error code reaches the facade as its Feedback text
        reader.reportError(20534);
        // For this code only the log is checked, for the Feedback text CARD BLOCKED.
        idle();
        assertTrue(logged("SCa", "feedback: CARD BLOCKED"));
    }

    @Test
    public void autoPairingOnResumeAndAfterADisconnect() {
        storeKeysAndNumber();
        start();
        awaitJs("didSetupEMV('true');");
        assertTrue(logged("FirebaseAnalytics", "SUCCESS AUTO"));

        // Switching the reader off and on again with the same serial and firmware acts as a
        // disconnect; one idle is enough for the auto-pairing to start.
        reader.switchOff();
        reader = SimulatedReader.switchOn(SERIAL_NUMBER, FIRMWARE);
        idle();
        assertTrue(logged("FirebaseAnalytics", "AUTO-PAIRING START"));
        // Two didSetupEMV('true') calls: the pairing at start and the one after the reader came
        // back.
        await("pairing again", () -> count("SCa", "appEvent: didSetupEMV('true');") == 2);
    }

    @Test
    public void pairingAndTransactionEventsReachTheRemoteLog() {
        start();
        pair();
        // Polls what the gateway itself received, so this checks what the app sent rather than
        // what it logged on the device.
        await("pairing time", () -> remoteLog("AW_EMVPairingTime"));
        startPayment();
        await("transaction", () -> remoteLog("AW_EMVTransaction"));
        // This payment gets no reader message, so the test expects no feedback event in the remote
        // log.
        assertFalse(remoteLog("AW_EMVFeedback"));
    }

    private boolean remoteLog(String event) {
        // Any received line under /remote-log that contains the event name counts, so a name that
        // sits inside a longer one also matches.
        for (String line : gateway.getReceived("/remote-log"))
            if (line.contains(event))
                return true;
        return false;
    }
}
