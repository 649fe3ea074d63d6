package com.peldevik.provider.rennonia_emv;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import com.peldevik.provider.R;
import com.peldevik.provider.ui.MainActivity;
import com.peldevik.provider.utility.LogHelper;
import com.peldevik.provider.utility.PreferencesHelper;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * this class handles the stop/start logic for the auto-BT pair process
 */

public class RennoniaBTScanner {

    /**
     * Readers advertise as this prefix plus "-" plus the EMV number. For EMV "12345" that is
     * "IDTECH-VP3300-12345".
     */
    private static final String BLE_DEVICE_PREFIX = "IDTECH-VP3300";
    /**
     * When this runs out, the scan stops and endScanning starts a new non-manual scan, so scanning
     * repeats every 45 s until a match or a guard fails.
     */
    private static final int BLE_SCAN_TIMEOUT = 45000;  //ms
    private boolean isScanning;
    private Date mPairStartDate;
    private boolean manualScan;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private MainActivity mActivity;

    /**
     * Set only when a scan starts, not when a bonded match is found.
     */
    Date getPairStartDate() { return mPairStartDate; }
    boolean isManualScan() { return manualScan; }
    public void setManualScan() { manualScan = true; }

    public RennoniaBTScanner(MainActivity activity) {

        mActivity = activity;

        mBluetoothAdapter = null;
        // Below KITKAT the adapter stays null, so startScanning always returns at the adapter
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Bound to the constructing thread's looper. It is replaced each time a scan starts.
        mHandler = new Handler();
    }

    /**
     * Each guard returns before setupDevice or any scan. Only missing BT or BLE hardware reports
     * didSetupEMV('false'); the other guards just log.
     */
    public void startScanning(boolean promptIfNeeded) {

        LogHelper.getInstance().log("RennoniaBTScanner: startScanning, manualScan: " + promptIfNeeded + " isScanning: " + isScanning);

        if (mActivity.getRennoniaDeviceFacade().isDevicePairing()) {
            LogHelper.getInstance().log("RennoniaBTScanner: EMV already pairing, bail");
            return;
        }

        if (isScanning) {
            LogHelper.getInstance().log("RennoniaBTScanner: already scanning, bail");
            return;
        }

        // Kept for endScanning, which shows "not found" only for a scan the user started.
        manualScan = promptIfNeeded;

        String emvNumber = getEMVNumber();
        if (emvNumber == null || emvNumber.isEmpty()) {
            LogHelper.getInstance().log("RennoniaBTScanner: invalid EMV number to search for: " + emvNumber + ", needs manual pairing");
            LogHelper.getInstance().sendHyperLogs();
            return;
        }

        String businessKey = getRennoniaBusinessKey();
        if (businessKey == null || businessKey.isEmpty()) {
            LogHelper.getInstance().log("RennoniaBTScanner: invalid Rennonia Business Key to use: " + businessKey + ", needs manual pairing");
            LogHelper.getInstance().sendHyperLogs();
            return;
        }

        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            mActivity.appEvent("didSetupEMV('false');");
            LogHelper.getInstance().log("RennoniaBTScanner: BT not supported");
            LogHelper.getInstance().sendHyperLogs();
            return;
        }

        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mActivity.appEvent("didSetupEMV('false');");
            LogHelper.getInstance().log("RennoniaBTScanner: BLE not supported");
            LogHelper.getInstance().sendHyperLogs();
            return;
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            LogHelper.getInstance().log("RennoniaBTScanner: BLE not available");
            LogHelper.getInstance().sendHyperLogs();
            return;
        }

        // need this permission before we can do anything
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogHelper.getInstance().log("RennoniaBTScanner: no FINE_LOCATION permission, needs manual pairing");
            LogHelper.getInstance().sendHyperLogs();
            return;
        }

        // at this point, we know we have an EMV number and a business key and we already have location permission.
        // The only thing left to check is whether the device has already shown up and bonded. If it has, we can be very finished.
        if (mActivity.getRennoniaDeviceFacade().isDeviceReady()) {
            mActivity.appEvent("didSetupEMV('true');");
            mActivity.appEvent("didTransmitEMVNumber('" + emvNumber + "');");
            LogHelper.getInstance().log("RennoniaBTScanner: EMV already READY");
            LogHelper.getInstance().sendHyperLogs();
            return;
        }

        // Runs before the bonded check so the facade is prepared when emvFound is called.
        mActivity.getRennoniaDeviceFacade().setupDevice(businessKey);

        // device has not bonded or attached yet. It may already be bonded, in which case we may find the device bonded already.
        // FEATURE: In theory, could also check if device is CONNECTED already but not for purposes of this test.
        boolean deviceBonded = false;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        LogHelper.getInstance().log("RennoniaBTScanner: bonded devices: " + pairedDevices.size());

        // If there are paired devices
        if (pairedDevices.size() > 0) {

            for (BluetoothDevice device : pairedDevices) {

                String deviceName = device.getName();
                LogHelper.getInstance().log("RennoniaBTScanner: bonded BLE device:" + deviceName);

                // A bonded name must start with the prefix and end with "-" and the EMV number. The
                // first match wins.
                if (deviceName != null && deviceName.startsWith(BLE_DEVICE_PREFIX) && deviceName.endsWith("-" + emvNumber)) {
                    LogHelper.getInstance().log("RennoniaBTScanner: device already bonded: " + device.getName());
                    mActivity.getRennoniaDeviceFacade().emvFound(device, true);
                    deviceBonded = true;
                    break;
                }
            }
        }

        // A scan starts only when no bonded match was found. The start date marks the scan start.
        if(!deviceBonded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                scanLeDevice23(true);
            else
                scanLeDevice(true);
            mPairStartDate = new Date();
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private final ScanCallback scanCallback23 = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            // Exact name match here, unlike the prefix/suffix match of the bonded check and the
            // pre-M callback. getEMVNumber may fall back to preferences on each result.
            final String emvDeviceName = BLE_DEVICE_PREFIX + '-' + getEMVNumber();
            final String deviceName = device.getName();
            if (deviceName != null) {
                LogHelper.getInstance().log("RennoniaBTScanner: named BLE device found: " + deviceName);
                if (deviceName.equals(emvDeviceName)) {
                    LogHelper.getInstance().log("RennoniaBTScanner: EMV device found: " + deviceName);
                    // Stopping first removes the pending timeout, so endScanning will not run
                    // after a find.
                    scanLeDevice23(false);
                    mActivity.getRennoniaDeviceFacade().emvFound(device, false);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    // No scan runs: drop its timeout, its state and its animation.
                    scanLeDevice23(false);
                    mActivity.stopPairingAnimation();
                    break;
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                default:
                    break;
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void scanLeDevice23(final boolean enable) {

        LogHelper.getInstance().log("RennoniaBTScanner: scanLeDevice23 enable: " + enable);

        // the scanner may be null, e.g. when bluetooth is turned off
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            LogHelper.getInstance().log("RennoniaBTScanner: invalid BluetoothLeScanner, bailing");
            isScanning = false;
            return;
        }

        if (enable) {

            if (manualScan) {
                mActivity.startPairingAnimation();
            }

            String emvDeviceName = BLE_DEVICE_PREFIX + '-' + getEMVNumber();

            // Low latency, aggressive matching and one advertisement report a reader on its first
            // sighting.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setReportDelay(0L)
                    .build();

            // Main looper, so the timeout runs on the main thread whatever thread started the
            // scan.
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice23(false);
                    endScanning();
                }
            }, BLE_SCAN_TIMEOUT);

            LogHelper.getInstance().log("RennoniaBTScanner: looking for BLE EMV named: " + emvDeviceName);

            // A null filter list means every advertiser reaches the callback, and the name is
            // checked there.
            bluetoothLeScanner.startScan(null, settings, scanCallback23);
            isScanning = true;

        } else {
            bluetoothLeScanner.stopScan(scanCallback23);

            if (mHandler != null) {
                // Clears everything pending on this handler, including the timeout runnable.
                mHandler.removeCallbacksAndMessages(null);
            }

            isScanning = false;
        }
    }

    // standard Android BLE scanner
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

           final String emvDeviceNumber = getEMVNumber();
           final String deviceName = device.getName();
           if (deviceName != null) {
               LogHelper.getInstance().log("RennoniaBTScanner: named BLE device found: " + deviceName);
               // Pre-M matching uses prefix and suffix, like the bonded check.
               if (deviceName.startsWith(BLE_DEVICE_PREFIX) && deviceName.endsWith("-" + emvDeviceNumber)) {
                   LogHelper.getInstance().log("RennoniaBTScanner: EMV device found: " + deviceName);
                   scanLeDevice(false);
                   mActivity.getRennoniaDeviceFacade().emvFound(device, false);
               }
           }
        }
    };

    private void scanLeDevice(final boolean enable) {

        LogHelper.getInstance().log("RennoniaBTScanner: scanLeDevice enable: " + enable);

        if (enable) {

            if(manualScan) {
                mActivity.startPairingAnimation();
            }

            // Handler() needs a Looper on the calling thread.
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                    endScanning();
                }
            }, BLE_SCAN_TIMEOUT);

            // Below KITKAT no scan starts, yet isScanning is set and the timeout still fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                String emvDeviceNumber = getEMVNumber();
                LogHelper.getInstance().log("RennoniaBTScanner: looking for BLE EMV ending in: " + emvDeviceNumber);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }

            isScanning = true;
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            isScanning = false;
        }
    }

    // this gets called when the scanner has finished.
    // but the connection may be happening in the background in some other thread.
    // if we give up now, we don't want the onEMVReady callback to be called later.
    // (in other words, BT scans are being managed up here in the activity, whereas connections are managed down in the Android SDK)
    private void endScanning() {

        mActivity.stopPairingAnimation();

        // get state of card from Android sdk
        boolean deviceDormant = mActivity.getRennoniaDeviceFacade().isDeviceDormant();
        boolean deviceReady = mActivity.getRennoniaDeviceFacade().isDeviceReady();

        String emvNumber = getEMVNumber();
        LogHelper.getInstance().log("RennoniaBTScanner: BLE scan for " + emvNumber + " expired: dormant: " + deviceDormant + " ready: " + deviceReady);

        // "Not found" only for a user-started scan when the reader is neither dormant nor ready.
        if (manualScan && !deviceDormant && !deviceReady) {
            mActivity.getRennoniaDeviceFacade().showMessage(mActivity.getResources().getString(R.string.device_not_found), false);
            mActivity.appEvent("didSetupEMV('again');");  //this just turns on HTML again, nothing about pairing.
            LogHelper.getInstance().sendHyperLogs();
        }

        // Puts the saved EMV number back into the facade, so the next scan searches for the stored
        // number instead of an unsaved one.
        String storedEmvNumber = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER);
        if (storedEmvNumber != null && !storedEmvNumber.isEmpty())
            mActivity.getRennoniaDeviceFacade().setEMVNumber(storedEmvNumber);

        // Restarts with manualScan false. The restart fails quietly if a guard no longer passes.
        startScanning(false);
    }

    public void stopScanning() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogHelper.getInstance().log("RennoniaBTScanner: stopScanning23");
            scanLeDevice23(false);
        } else {
            LogHelper.getInstance().log("RennoniaBTScanner: stopScanning");
            scanLeDevice(false);
        }
    }

    /**
     * Prefers the facade's number, then falls back to preferences. Returns null if the facade has
     * none and the saved one is empty; callers treat null and empty as missing.
     */
    private String getEMVNumber() {

        // first check the active number. if someone is currently trying to pair this could be the only place its found
        // (the config page stores only once someone presses Done).
        String emvNumber = mActivity.getRennoniaDeviceFacade().getEMVNumber();

        // if still not entered, we'll try prefs as an alternative
        if (emvNumber == null) {
            String storedEmvNumber = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER);
            //  If we are paused and resumed, getRennoniaDeviceFacade().getEMVNumber() will be null. So we will fallback
            //  onto the shared preference
            if (!storedEmvNumber.isEmpty()) {
                mActivity.getRennoniaDeviceFacade().setEMVNumber(storedEmvNumber);
                emvNumber = storedEmvNumber;
            }
        }
        return emvNumber;
    }

    private String getRennoniaBusinessKey() {

        // this has no alternative - once you leave the config page it should be here
        return PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY);
    }
}
