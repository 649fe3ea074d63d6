/*
 * Drives the main screen end to end on Robolectric. Each test starts the activity and feeds it web
 * messages such as rennonia-emv-setup:. It then answers the dialogs, permission prompts and
 * activity results the activity raises. Finally it checks the JavaScript calls sent back, the
 * stored preferences and the lines logged under SCa or FirebaseAnalytics or posted to /hyperlogs.
 * Each setup test sends the business keys, the dormant message and an EMV number, in that order,
 * before rennonia-emv-setup:.
 */
package com.peldevik.provider.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.idtechproducts.device.SimulatedReader;
import com.peldevik.provider.AppTestBase;
import com.peldevik.provider.R;
import com.peldevik.provider.utility.PreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTestBase {

    @Test
    public void changedKeysReleaseTheReaderAndPairAgain() {
        start();
        pair();

        // The two values after the colons go to the Rennonia business key and the business key;
        // changing them releases the reader, so setup is first reported false.
        web("rennonia-emv-business-key:RK2:business-key:BK2");
        assertEquals("RK2", PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY));
        assertEquals("BK2", PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_BUSINESS_KEY));
        assertTrue(js().contains("didSetupEMV('false');"));
        // The count reaches 2 only when a second successful setup follows the one from pair(), so
        // this waits for the automatic re-pairing rather than matching the earlier line.
        await("pairing again", () -> count("SCa", "appEvent: didSetupEMV('true');") == 2);
        assertTrue(logged("SCa", "Rennonia Business key: RK2 Business key: BK2 emvNumber: 12345"));
    }

    @Test
    public void changingTheReaderReleasesItAndPairsTheNewOne() {
        start();
        pair();
        // A second reader whose serial ends in 67890 with firmware v2, so there is a new device to
        // pick.
        SimulatedReader.switchOn("VP3300BT0067890", "v2");

        web("rennonia-emv-manage-device:");
        // Item 0 of the manage-device dialog changes the reader; idle() runs the queued work
        // before the checks.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertTrue(js().contains("didSetupEMV('false');"));
        assertTrue(logged("SCa", "bail auto-pairing: deviceChanged: true"));

        enterEMVNumber("67890");
        // The EMV number and the new reader's firmware version come back joined by a colon: 67890
        // and v2 give 67890:v2.
        awaitJs("didTransmitEMVNumber('67890:v2');");
        assertEquals("67890", PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER));
    }

    @Test
    public void bluetoothOffAtSetupIsAskedToTurnOn() {
        // Bluetooth is off before the activity starts, so setup has to ask for it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        web("rennonia-emv-business-key:RK1:business-key:BK1");
        web("rennonia-emv-dormant:");
        enterEMVNumber("12345");
        ShadowActivity shadowActivity = shadowOf(activity);

        web("rennonia-emv-setup:");
        Intent request = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing the request ends setup: a bt_not_on dialog shows and the last JavaScript call
        // reports false.
        shadowActivity.receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(string(R.string.bt_not_on), message(dialog()));
        assertEquals("didSetupEMV('false');", js().get(js().size() - 1));

        web("rennonia-emv-setup:");
        request = shadowActivity.getNextStartedActivityForResult().intent;
        // The adapter is turned on before the OK result is delivered, because the shadow adapter
        // does not change state when the result arrives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowActivity.receiveResult(request, Activity.RESULT_OK, null);
        awaitJs("didSetupEMV('true');");
    }

    @Test
    public void locationPermissionAnswerContinuesSetup() {
        // Fine location is denied up front, so setup stops to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        web("rennonia-emv-business-key:RK1:business-key:BK1");
        web("rennonia-emv-dormant:");
        enterEMVNumber("12345");
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

        web("rennonia-emv-setup:");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The answer goes straight to the activity with request code 1. A denial ends setup with
        // false, and a later grant on the same code resumes it to true.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("didSetupEMV('false');", js().get(js().size() - 1));

        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitJs("didSetupEMV('true');");
    }

    @Test
    public void locationOffAtManualSetupPointsToSettings() {
        // The GPS provider is off, so setup finds location services disabled and stops there.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        web("rennonia-emv-business-key:RK1:business-key:BK1");
        web("rennonia-emv-dormant:");
        enterEMVNumber("12345");

        web("rennonia-emv-setup:");
        assertEquals("didSetupEMV('false');", js().get(js().size() - 1));
        AlertDialog dialog = dialog();
        assertEquals(string(R.string.location_services_disabled), message(dialog));
        // The positive button leads to the system location settings screen.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void diagnosticsCarryTheKeyAndReaderAndReachHyperLog() {
        start();
        pair();
        // The analytics line carries the business key and EMV number joined by a hyphen,
        // BK1-12345.
        assertTrue(logged("FirebaseAnalytics", "event_data=BK1-12345 connection started"));
        // Polls the bodies the gateway kept for /hyperlogs, oldest first, until any one of them
        // mentions deviceConnected.
        await("HyperLog lines", () -> {
            for (String lines : gateway.getReceived("/hyperlogs"))
                if (lines.contains("deviceConnected"))
                    return true;
            return false;
        });
    }
}
