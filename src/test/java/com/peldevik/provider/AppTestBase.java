/*
 * Prepares each test with a running GatewayStandIn, the Android permission and features for
 * Bluetooth and location, and a simulated reader switched on, then starts MainActivity through
 * Robolectric. Tests drive the app by handing the web app's links to the WebView client. They read
 * its answers from the log: JavaScript calls under the SCa tag as appEvent lines, and analytics
 * under FirebaseAnalytics. Because the app also works on other threads, helpers idle the main
 * looper and poll until a condition holds. Call start before any helper that uses activity.
 */
package com.peldevik.provider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.idtechproducts.device.SimulatedReader;
import com.peldevik.provider.ui.MainActivity;
import com.peldevik.provider.utility.PreferencesHelper;
import com.rennonia.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android starts it, with a switched-on reader and the gateway stand-in, and drives
 * it as the web app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The reader's serial number; its last five characters, 12345, are the number the tests enter
     * to find it.
     */
    protected static final String SERIAL_NUMBER = "VP3300BT0012345";
    protected static final String FIRMWARE = "VP3300 Bluetooth NEO v1.01.090";

    protected GatewayStandIn gateway;
    protected SimulatedReader reader;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        gateway = new GatewayStandIn();
        // Both addresses point at the one GatewayStandIn, the log address under the /hyperlogs
        // path.
        System.setProperty("rennonia.payments.url", gateway.getUrl());
        System.setProperty("peldevik.hyperlog.url", gateway.getUrl() + "/hyperlogs");
        Application application = RuntimeEnvironment.getApplication();
        // Grants the location permission and the Bluetooth and Bluetooth LE features, and turns on
        // the adapter and GPS, so the device looks ready for a Bluetooth scan.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The reader is switched on before any test calls start, so a pairing at start or at setup
        // can find it.
        reader = SimulatedReader.switchOn(SERIAL_NUMBER, FIRMWARE);
        // Contactless configuration was tried within the day, so a pairing connects only once
        PreferencesHelper.getInstance().setLong(PreferencesHelper.KEY_EMV_LAST_CONTACTLESS_UPDATE_EPOCH, System.currentTimeMillis());
    }

    @After
    public void stopHost() {
        // Switches every simulated reader off, including any that a test switched on itself, and
        // stops the gateway, so the next test begins with neither running.
        SimulatedReader.switchAllOff();
        gateway.stop();
    }

    protected MainActivity start() {
        // setup runs the activity through create, start and resume, so its resume work has been
        // done by the time start returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Opens a link in the page, as the web app does.
     */
    protected void web(String link) {
        WebView webView = activity.findViewById(R.id.web_view);
        // Hands the link to the page's WebViewClient as if the page had navigated to it, then
        // idles the main looper so main-thread work queued by the app runs before the test checks.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        idle();
    }

    /**
     * Each JavaScript call the app made, oldest first.
     */
    protected static List<String> js() {
        List<String> calls = new ArrayList<>();
        // Keeps the text after "appEvent: " from each SCa log line that begins with it; the log
        // holds the whole test's lines, so the list grows as the test goes on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SCa"))
            if (item.msg.startsWith("appEvent: "))
                calls.add(item.msg.substring("appEvent: ".length()));
        return calls;
    }

    protected static boolean logged(String tag, String text) {
        return count(tag, text) > 0;
    }

    /**
     * Counts log lines under the tag that contain the text anywhere, so "STARTED" also matches a
     * longer message that includes it.
     */
    protected static int count(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                count++;
        return count;
    }

    protected static void idle() {
        // Runs the tasks due now on the main looper; delayed ones wait until a test moves the
        // clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's other threads work.
     */
    protected static void await(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 10 seconds of wall time, idling the looper before each check
        // so that results posted back from other threads get delivered. On timeout it fails and
        // lists the JavaScript calls made so far.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + "; JavaScript calls: " + js());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void awaitJs(String call) {
        // Waits until this exact call, with its arguments and semicolon, appears anywhere among
        // the calls, not only as the last one.
        await(call, () -> js().contains(call));
    }

    protected static AlertDialog dialog() {
        // The latest alert dialog shown, even if it has been dismissed since; AppStartTest.pay
        // reads the message of one that is no longer showing.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void click(AlertDialog dialog, int button) {
        // Clicks the button as a user would, then idles so the main-thread work the click starts
        // gets to run.
        dialog.getButton(button).performClick();
        idle();
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    /**
     * Answers the number dialog that the app shows.
     */
    protected void enterEMVNumber(String number) {
        // Assumes the latest dialog is the number prompt, whose view is an EditText; with any
        // other view the cast throws ClassCastException.
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A payment of 12.50, until the reader waits for a card.
     */
    protected void startPayment() {
        // The amount travels in the link as text, 12.50 here; the method returns once the progress
        // view turns visible, not on any JavaScript call.
        web("rennonia-emv-process:12.50");
        View progress = activity.findViewById(R.id.progress);
        await("card processing", () -> progress.getVisibility() == View.VISIBLE);
    }

    /**
     * Keys and reader number as an earlier run left them, so that the app auto-pairs at its start.
     */
    protected static void storeKeysAndNumber() {
        // The same values pair enters (RK1, BK1 and 12345), so an auto-pairing looks for the same
        // reader the manual tests use.
        PreferencesHelper.getInstance().setString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY, "RK1");
        PreferencesHelper.getInstance().setString(PreferencesHelper.KEY_BUSINESS_KEY, "BK1");
        PreferencesHelper.getInstance().setString(PreferencesHelper.KEY_EMV_NUMBER, "12345");
    }

    /**
     * Keys, reader number and a manual setup, until the reader is connected.
     */
    protected void pair() {
        // The web app's order: keys, dormant mode, the number dialog, then setup.
        web("rennonia-emv-business-key:RK1:business-key:BK1");
        web("rennonia-emv-dormant:");
        enterEMVNumber("12345");
        web("rennonia-emv-setup:");
        awaitJs("didSetupEMV('true');");
    }
}
