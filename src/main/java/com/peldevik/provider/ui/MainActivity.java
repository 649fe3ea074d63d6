/*
 * Hosts the web app in a WebView and is the UI side of the card reader flow. Links whose URL
 * starts with rennonia-emv- are caught and handed to the facade instead of loaded. The facade
 * answers by calling appEvent, whose JavaScript runs in the page on the UI thread. Before the
 * facade continues setting up the reader, checkBTLocationPermission must get fine-location
 * permission and then, if an adapter exists but is off, ask the user to turn Bluetooth on. The
 * answers come back through the permission and activity-result callbacks. The dialog and progress
 * methods let the facade show the reader's state.
 */
package com.peldevik.provider.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.peldevik.provider.R;
import com.peldevik.provider.rennonia_emv.RennoniaDeviceFacade;
import com.peldevik.provider.utility.LogHelper;

/**
 * Shows the web app, and pairs the card reader for it: the page's rennonia-emv- links go to the
 * facade, and the facade answers the page with JavaScript through appEvent.
 */
public class MainActivity extends Activity {
    private static final String EMV_LINK_PREFIX = "rennonia-emv-";
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private RennoniaDeviceFacade mRennoniaDeviceFacade;
    private WebView mWebView;
    private View mProgress;
    private AlertDialog mGettingReadyDialog;
    /**
     * Exposed through isApplicationInForeground; true from onResume until onPause.
     */
    private boolean mInForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LogHelper is initialised before the facade is built and before anything here logs;
        // appEvent logs every script it runs.
        LogHelper.getInstance().init(this);
        mRennoniaDeviceFacade = new RennoniaDeviceFacade(this);

        setContentView(R.layout.activity_main);
        mProgress = findViewById(R.id.progress);
        mWebView = findViewById(R.id.web_view);
        // JavaScript must be on, because appEvent answers the page only by evaluating scripts in
        // it.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL returns false, so the WebView loads it itself. Emv links return
                // true, so they are consumed and not navigated to.
                if (!url.startsWith(EMV_LINK_PREFIX))
                    return false;
                mRennoniaDeviceFacade.webEvent(url, MainActivity.this);
                return true;
            }
        });
        mWebView.loadUrl(getString(R.string.web_app_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInForeground = true;
        // The flag is set before the facade's resume hook runs, so anything it checks during that
        // call sees the activity in the foreground.
        mRennoniaDeviceFacade.onActivityResume();
    }

    @Override
    protected void onPause() {
        mInForeground = false;
        super.onPause();
    }

    public boolean isApplicationInForeground() {
        return mInForeground;
    }

    public RennoniaDeviceFacade getRennoniaDeviceFacade() {
        return mRennoniaDeviceFacade;
    }

    /**
     * Can be called from any thread. The script is evaluated on the UI thread, where WebView calls
     * must run, and its result is ignored.
     */
    public void appEvent(final String js) {
        LogHelper.getInstance().log("appEvent: " + js);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    // Permissions

    public void checkBTLocationPermission() {
        // Location permission comes first. When it is already granted the flow goes straight to
        // the Bluetooth check; otherwise it resumes in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        else
            checkBluetoothOn();
    }

    /**
     * Ends in one of two places. Either the system's enable-Bluetooth request runs, and its answer
     * arrives in onActivityResult, or the facade's continueSetupDevice is called directly.
     */
    private void checkBluetoothOn() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing BluetoothManager is treated the same as a missing adapter.
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Without an adapter the facade tells the user that Bluetooth is missing.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        else
            mRennoniaDeviceFacade.continueSetupDevice();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (requestCode != REQUEST_LOCATION_PERMISSION)
            return;
        // An empty result array, which Android returns when the request is interrupted, counts as
        // a denial. The page is told setup failed through didSetupEMV('false').
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            checkBluetoothOn();
        else
            appEvent("didSetupEMV('false');");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code goes to the facade, so the facade decides what an accept or a
        // refusal means.
        if (requestCode == REQUEST_ENABLE_BT)
            mRennoniaDeviceFacade.onActivityResult(resultCode);
    }

    // Dialogs

    public void showDeviceMessageDialog(String message, final boolean restartApp) {
        // With restartApp true, OK makes the facade restart the transaction. The dialog stays
        // cancelable by back or an outside touch, and then nothing is restarted.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (restartApp)
                            mRennoniaDeviceFacade.restartTransaction();
                    }
                })
                .show();
    }

    /**
     * OK opens the system location settings screen only when toSettings is true.
     */
    public void showDeviceLocationMessageDialog(String message, final boolean toSettings) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (toSettings)
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .show();
    }

    public void showDeviceNotFoundDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.device_not_found)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showDeviceGettingReadyDialog() {
        // Each call replaces the stored reference. If the dialog is shown twice, only the newest
        // one can be hidden by hideDeviceGettingReadyDialog. The dialog can't be cancelled by back
        // or an outside touch, so Cancel is the user's only way out.
        mGettingReadyDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.device_getting_ready)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancelled flag is set before the cancel request, so anything the
                        // cancellation triggers can already tell a user cancel from other endings.
                        mRennoniaDeviceFacade.setTransactionCancelled(true);
                        mRennoniaDeviceFacade.cancelTransaction();
                    }
                })
                .show();
    }

    public void hideDeviceGettingReadyDialog() {
        // Does nothing if the dialog was never shown.
        if (mGettingReadyDialog != null)
            mGettingReadyDialog.dismiss();
    }

    /**
     * Asks for the reader's number; with pair, the link then goes to the facade.
     */
    public void requestEMVNumber(final String link, final boolean pair) {
        // The field takes digits only, and the entry is trimmed before the facade stores it.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(R.string.emv_number)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The number is stored whatever pair is; Cancel stores nothing.
                        mRennoniaDeviceFacade.setEMVNumber(input.getText().toString().trim());
                        if (pair)
                            mRennoniaDeviceFacade.webEvent(link, MainActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showManageDeviceActions(final String link) {
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getString(R.string.change_device)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRennoniaDeviceFacade.setDeviceChanged(true);
                        mRennoniaDeviceFacade.release("manage device");
                        // The manage-device link is rewritten into a setup link, so once a number
                        // is entered the facade runs setup as if the page had asked for it. For
                        // example, rennonia-emv-manage-device?id=7 becomes
                        // rennonia-emv-setup?id=7.
                        requestEMVNumber(link.replace("rennonia-emv-manage-device", "rennonia-emv-setup"), true);
                    }
                })
                .show();
    }

    // Progress

    public void startPairingAnimation() {
        // Pairing and card processing share one progress view, so stopping either hides it even
        // while the other is still under way.
        mProgress.setVisibility(View.VISIBLE);
    }

    public void stopPairingAnimation() {
        mProgress.setVisibility(View.GONE);
    }

    public void startCardProcessingAnimation() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void stopCardProcessingAnimation() {
        mProgress.setVisibility(View.GONE);
    }
}
