/*
 * Drives one Bluetooth card reader for a host activity and its web page. It pairs the reader, runs
 * card payments and turns reader callbacks into dialogs and JavaScript events sent through the
 * activity's appEvent. Pairing runs through initializeEMVPairingSequence, whose last step is the
 * activity's permission check, and continueSetupDevice, which checks Bluetooth, builds a
 * CardReaderService and starts the connection. deviceConnected or a disconnect feedback then ends
 * the attempt. The devicePairing and deviceReady flags gate every restart, so each re-pair calls
 * release first. The reader number, keys and last contactless update time persist in
 * PreferencesHelper, so later auto-pairing reuses the number saved at the last successful
 * connection.
 */
package com.peldevik.provider.rennonia_emv;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.rennonia.idtech.android.PublicOnReceiverListener;
import com.rennonia.idtech.android.domain.CardProcessingResponse;
import com.rennonia.idtech.android.domain.RennoniaFeedback;
import com.rennonia.idtech.android.domain.RennoniaPaymentRequest;
import com.rennonia.idtech.android.domain.RennoniaResponse;
import com.rennonia.idtech.android.domain.ReaderInterfaceMode;
import com.rennonia.idtech.android.domain.ResponseType;
import com.rennonia.idtech.android.domain.connection.Bluetooth;
import com.rennonia.idtech.android.domain.connection.BluetoothSearchType;
import com.rennonia.idtech.android.family.device.VP3300;
import com.rennonia.idtech.android.token.domain.TransactionToken;
import com.idtechproducts.device.ReaderInfo;
import com.idtechproducts.device.StructConfigParameters;
import com.peldevik.provider.R;
import com.peldevik.provider.ui.MainActivity;
import com.peldevik.provider.utility.LogHelper;
import com.peldevik.provider.utility.PreferencesHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * RennoniaDeviceFacade. A single facade with auto-pairing and
 * feedback features.
 */

public class RennoniaDeviceFacade implements PublicOnReceiverListener {
	// Constants
	private static String RENNONIA_PAYMENTS_URL = "https://gateway.rennonia.net";
	/**
	 * Bonded device names are matched by substring, not by prefix: isEMVDeviceBonded uses
	 * contains, so any name holding this text counts.
	 */
	private static final String EMV_DEVICE_BLE_PREFIX = "IDTECH";
	/**
	 * Passed to the Bluetooth connection as its maximum scan time in continueSetupDevice.
	 */
	private static final int EMV_WINDOW_SCAN_TIME_INTERVAL = 45; // seconds
	/**
	 * Placed in every payment request built by startTransaction, so each attempt gets the same
	 * window, including the automatic retries after a timeout feedback.
	 */
	private static final int EMV_TRANSACTION_TIME_INTERVAL = 30; // seconds
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. determineContactlessCapability compares this with the
	 * gap since the stored epoch, so an unconfigured reader is reconfigured at most about once a
	 * day.
	 */
	private static final long EMV_CONTACTLESS_UPDATE_TIME_INTERVAL = 24 * 60 * 60 * 1000L; // 24h
	// References
	private MainActivity mActivity;
	/**
	 * Created in continueSetupDevice and set to null by release. startTransaction only uses it
	 * when deviceReady is true, and release clears that flag together with it.
	 */
	private CardReaderService mCardReaderService;
	/**
	 * The connection built from the selected reader number; startTransaction passes it with each
	 * payment request.
	 */
	private Bluetooth mBluetoothConnection;
	// Data
	private Date mPairStartDate;
	/**
	 * Set only in deviceConnected and cleared by release and by disconnect feedback. While it is
	 * true, pairing requests bail and transactions may start.
	 */
	private boolean deviceReady = false;
	/**
	 * Set by the dormant web event and cleared by the setup web event and by deviceConnected.
	 */
	private boolean deviceDormant = false;
	/**
	 * True from the moment continueSetupDevice starts a connection until the attempt connects, is
	 * released or is ended by a disconnect feedback. New pairing attempts bail while it is set.
	 */
	private boolean devicePairing = false;
	/**
	 * Cleared on every resume. While it is true, a disconnect does not trigger auto-pairing.
	 */
	private boolean deviceChanged;
	/**
	 * Set when determineContactlessCapability schedules a re-pair. deviceConnected then applies
	 * the contactless configuration once and clears it.
	 */
	private boolean deviceWillConfigureContactless = false;
	private boolean deviceFailedToConfigureContactless = false;
	/**
	 * Chooses between user-facing dialogs (manual) and silent failures (auto).
	 * initializeEMVPairingSequence sets it only once its bail checks pass.
	 */
	private boolean manualPairing = false;
	/**
	 * Set through setTransactionCancelled. It is checked and reset when the background
	 * startTransaction call returns, so that call's result is dropped.
	 */
	private boolean transactionCancelled = false;
	/**
	 * One-shot guard: the next BLUETOOTH DISCONNECTED feedback is ignored and the guard is reset.
	 */
	private boolean shouldBypassDisconnect = false;
	/**
	 * Reader number used to find the device. continueSetupDevice prefers it over the stored
	 * number, and deviceConnected saves it.
	 */
	private String emvNumber;
	private String emvFirmware;
	/**
	 * Amount of the last started transaction, reused by restartTransaction and by the timeout
	 * retries in feedback.
	 */
	private double transactionAmount = 0d;
	/**
	 * Text of the last dialog shown; showMessage skips an exact repeat of it.
	 */
	private String lastMessage;
	/**
	 * First handled feedback event since the last transaction start or cancel. While it is set,
	 * later ordinary feedback events are ignored.
	 */
	private String errorMessage;

	public RennoniaDeviceFacade(MainActivity activity) {
		// Set reference
		mActivity = activity;
	}

	// Getters
	boolean isDeviceDormant() {
		return deviceDormant;
	}

	public boolean isDevicePairing() {
		return devicePairing;
	}

	public String getEMVNumber() {
		return emvNumber;
	}

	public void setEMVNumber(String emvNumber) {
		this.emvNumber = emvNumber;
	}

	public String getEMVFirmware() {
		return emvFirmware;
	}

	// Setters
	public void setTransactionCancelled(boolean bool) {
		transactionCancelled = bool;
	}

	public void setManualPairing(boolean bool) {
		manualPairing = bool;
	}

	public void setDeviceChanged(boolean bool) {
		deviceChanged = bool;
	}

	public CardReaderService getCardReaderService() {
		return mCardReaderService;
	}

	/**
	 * Repeats are compared case-insensitively. If 'Card rejected' was the last text, a new 'CARD
	 * REJECTED' shows nothing until lastMessage is cleared by a transaction start, a cancel or the
	 * bonded case. The dialog is posted to the UI thread, so any calling thread is accepted.
	 */
	void showMessage(final String message, final boolean restartApp) {
		if (lastMessage != null && lastMessage.equalsIgnoreCase(message))
			return;

		lastMessage = message;

		if (mActivity != null)
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.showDeviceMessageDialog(message, restartApp);
				}
			});
	}

	/**
	 * Unlike showMessage, this has no repeat check; toSettings is passed through unchanged to the
	 * activity dialog.
	 */
	void showLocationMessage(final String message, final boolean toSettings) {
		if (mActivity != null)
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.showDeviceLocationMessageDialog(message, toSettings);
				}
			});
	}

	/* -------------------------------------------------------------------- */
	// RELEASE the Rennonia EMV device resources

	public void release(String from) {
		LogHelper.getInstance().log("release: called from: " + from);

		// For example, release("keys update") logs the feedback RELEASE KEYS UPDATE.
		String feedback = "RELEASE " + from.toUpperCase();
		LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, feedback);

		// Without its service the reader is neither pairing nor ready, so a new pairing can start.
		devicePairing = false;
		deviceReady = false;
		if (mBluetoothConnection != null)
			mBluetoothConnection = null;
		// The service is told to unpair before the reference is dropped. After this,
		// getCardReaderService returns null until the next continueSetupDevice.
		if (mCardReaderService != null) {
			mCardReaderService.unpairBluetooth();
			mCardReaderService = null;
		}
	}

	/* -------------------------------------------------------------------- */
	// AUTO-PAIRING Rennonia EMV device logic

	public void onActivityResume() {
		// Each resume starts with deviceChanged cleared, so a later disconnect may auto-pair
		// again.
		deviceChanged = false;

		if (!deviceReady) {
			LogHelper.getInstance().log("onActivityResume: device not ready");

			// Auto-pairing on resume needs a reader number saved by an earlier deviceConnected;
			// when none is stored, nothing happens.
			if (!devicePairing) {
				String storedEmvNumber = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER);
				if (!storedEmvNumber.isEmpty()) {
					LogHelper.getInstance().log("onActivityResume: running auto-pairing: emvNumber: " + storedEmvNumber);
					setEMVNumber(storedEmvNumber);
					// Posted to the UI thread. release runs first so any leftover service and
					// connection are dropped before a fresh, non-manual pairing starts.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							release("resume auto-pairing");
							initializeEMVPairingSequence(false);
						}
					});
				} else
					LogHelper.getInstance().log("onActivityResume: bail auto-pairing: storedEMVNumber: " + storedEmvNumber);
			} else
				LogHelper.getInstance().log("onActivityResume: device already pairing");
		} else
			LogHelper.getInstance().log("onActivityResume: device ready");
	}

	// Setup sequence

	public void initializeEMVPairingSequence(boolean manual) {
		LogHelper.getInstance().log("initializeEMVPairingSequence: manual pairing: " + manual);

		// Location services are checked only for manual pairing; automatic attempts skip both this
		// check and its dialog.
		if (manual && !isLocationServicesEnabled()) {
			showLocationMessage(mActivity.getResources().getString(R.string.location_services_disabled), true);
			// Show error in the web
			mActivity.appEvent("didSetupEMV('false');");
			return;
		}

		// Get Keys
		String rennoniaBusinessKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY);
		String businessKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_BUSINESS_KEY);
		// Get a stored EMV number if any (fall-back)
		String storedEmvNumber = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER);

		// Bail conditions
		if (deviceReady) {
			String emvNumber = getEMVNumber();
			LogHelper.getInstance().log("initializeEMVPairingSequence: bail with EMV ready: emvNumber: " + emvNumber + " firmware: " + getEMVFirmware());
			return;
		} else if (devicePairing) {
			String emvNumber = getEMVNumber();
			LogHelper.getInstance().log("initializeEMVPairingSequence: bail with EMV pairing: " + emvNumber);
			return;
		} else if (rennoniaBusinessKey.isEmpty()) {
			LogHelper.getInstance().log("initializeEMVPairingSequence: bail with invalid Rennonia Business key: " + rennoniaBusinessKey);
			return;
		} else if (businessKey.isEmpty()) {
			LogHelper.getInstance().log("initializeEMVPairingSequence: bail with invalid Business key: " + businessKey);
			return;
		} else if ((emvNumber == null || emvNumber.isEmpty()) && storedEmvNumber.isEmpty()) {
			LogHelper.getInstance().log("initializeEMVPairingSequence: bail with invalid EMV number: " + emvNumber);
			return;
		}

		// Save manual value to dismiss dialogs
		manualPairing = manual;

		// manualPairing changes only for calls that pass every bail check, so a rejected request
		// leaves the running attempt's mode unchanged. The Bluetooth checks and the connection
		// itself are in continueSetupDevice.
		mActivity.checkBTLocationPermission();
	}

	/**
	 * Runs the Bluetooth checks in order and starts a connection only if all of them pass. Each
	 * failed check sends didSetupEMV('false') to the web, but shows a dialog only for manual
	 * pairing, so a failed auto-pairing is silent to the user.
	 */
	public void continueSetupDevice() {
		LogHelper.getInstance().log("continueSetupDevice");
		
		// 0. Check for BT 

		if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			LogHelper.getInstance().log("continueSetupDevice: BT not supported");
			if (manualPairing)
				showMessage(mActivity.getResources().getString(R.string.bt_not_supported), false);
			// Show error in the web
			mActivity.appEvent("didSetupEMV('false');");
			return;
		}

		// 1. Check for BLE support

		if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			LogHelper.getInstance().log("continueSetupDevice: BLE not supported");
			if (manualPairing)
				showMessage(mActivity.getResources().getString(R.string.bt_le_not_supported), false);
			// Show error in the web
			mActivity.appEvent("didSetupEMV('false');");
			return;
		}

		// 2. Initializes Bluetooth adapter

		BluetoothAdapter bluetoothAdapter = null;
		// Initializes a Bluetooth adapter. For API level 19 and above, get a
		// reference to
		// BluetoothAdapter through BluetoothManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On API levels below 19 the adapter stays null, so the next check reports BLE as not
			// available.
			final BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		// Check for Bluetooth LE Support
		if (bluetoothAdapter == null) {
			LogHelper.getInstance().log("continueSetupDevice: BLE not available");
			if (manualPairing)
				showMessage(mActivity.getResources().getString(R.string.bt_le_not_available), false);
			// Show error in the web
			mActivity.appEvent("didSetupEMV('false');");
			return;
		}

		// Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled, tell
		// the user to turn it on.

		if (!bluetoothAdapter.isEnabled()) {
			LogHelper.getInstance().log("continueSetupDevice: BT not enabled");
			if (manualPairing)
				showMessage(mActivity.getResources().getString(R.string.bt_not_on), false);
			// Show error in the web
			mActivity.appEvent("didSetupEMV('false');");
			return;
		}

		// Bonded case

		if (manualPairing && isEMVDeviceBonded(bluetoothAdapter)) {
			lastMessage = null;
			showMessage(mActivity.getResources().getString(R.string.emv_bonded), false);
			// Show error in the web
			mActivity.appEvent("didSetupEMV('false');");
			return;
		}

		// Create service object
		ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT;
		String rennoniaBusinessKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY);
		String businessKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_BUSINESS_KEY);
		String storedEmvNumber = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER);
		// The field wins over the stored value. With emvNumber '12345' and stored '67890', the
		// connection uses 12345. With emvNumber null it uses 67890, and the field is set to that
		// value so deviceConnected saves the same number.
		String selectedEmvNumber = storedEmvNumber;
		if (emvNumber != null && !emvNumber.isEmpty())
			selectedEmvNumber = emvNumber;
		LogHelper.getInstance().log("continueSetupDevice: init CardReaderService: Rennonia Business key: " + rennoniaBusinessKey + " Business key: " + businessKey + " emvNumber: " + selectedEmvNumber);
		emvNumber = selectedEmvNumber;
		// The gateway address can be replaced by the rennonia.payments.url system property;
		// otherwise the class constant is used.
		mCardReaderService = new CardReaderService(deviceType, this, mActivity, System.getProperty("rennonia.payments.url", RENNONIA_PAYMENTS_URL), rennoniaBusinessKey, true);
		mCardReaderService.setAutoConfiguration(false);
		boolean b = mCardReaderService.device_setDeviceType(deviceType);
		LogHelper.getInstance().log("continueSetupDevice: device_setDeviceType: " + b);

		ReaderInterfaceMode interfaceMode = ReaderInterfaceMode.RENNONIA_READER_INTERFACE_3_IN_1;
		BluetoothSearchType bluetoothSearchType = BluetoothSearchType.LAST_5_OF_DEVICE_SERIAL_NUMBER;
		mBluetoothConnection = new Bluetooth(interfaceMode, bluetoothSearchType, selectedEmvNumber);
		mBluetoothConnection.setBluetoothMaximumScanInSeconds(EMV_WINDOW_SCAN_TIME_INTERVAL);
		// Firmware is cleared so a stale value is not sent before deviceConnected reads the new
		// one. mPairStartDate marks the start time used by the pairing-time log.
		emvFirmware = null;
		mPairStartDate = new Date();
		mCardReaderService.startConnection(mBluetoothConnection);

		LogHelper.getInstance().log("continueSetupDevice: startConnection");
		LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, "connection started");

		if (manualPairing)
			mActivity.startPairingAnimation();

		// Set after startConnection returns. From here, initializeEMVPairingSequence bails until
		// the attempt connects, fails or is released.
		devicePairing = true;
	}

	/**
	 * Handles the result of the activity's request to turn Bluetooth on. On OK, pairing is retried
	 * as manual; otherwise the user and the web are told Bluetooth stays off.
	 */
	public void onActivityResult(int resultCode) {
		if (resultCode == Activity.RESULT_OK)
			initializeEMVPairingSequence(true);
		else {
			showMessage(mActivity.getResources().getString(R.string.bt_not_on), false);
			// Show error in the web
			mActivity.appEvent("didSetupEMV('false');");
			LogHelper.getInstance().log("onActivityResult: BT off by user");
		}
	}

	// Transaction sequence

	private void startTransaction(final double amount, final boolean showProcessing) {
		// Does nothing unless the reader is connected. The service call runs on a new thread, off
		// the caller's thread, and UI changes from it are posted back to the UI thread.
		if (deviceReady) {
			transactionCancelled = false;

			if (showProcessing) {
				mActivity.stopCardProcessingAnimation();
				mActivity.showDeviceGettingReadyDialog();
			}

			// Create a thread to call startTransaction
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Stored first so the cancel log below and later retries use the new amount.
					transactionAmount = amount;

					// Cancel any ongoing transactions
					cancelTransaction();

					// Payment request
					RennoniaPaymentRequest rennoniaPaymentRequest = new RennoniaPaymentRequest(transactionAmount, 0d, 0, EMV_TRANSACTION_TIME_INTERVAL, null);
					// The request carries the amount and EMV_TRANSACTION_TIME_INTERVAL; the other
					// arguments are fixed at 0d, 0 and null.
					RennoniaResponse response = mCardReaderService.startTransaction(rennoniaPaymentRequest, mBluetoothConnection);

					// A cancel requested while the call was running wins: the flag is reset, the
					// result is dropped, and the feedback gates below are left as they were.
					if (transactionCancelled) {
						LogHelper.getInstance().log("startTransaction: cancelled");
						transactionCancelled = false;
						return;
					} else if (response.getResponseType() == ResponseType.RESPONSE_SUCCESS && showProcessing) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.hideDeviceGettingReadyDialog();
								mActivity.startCardProcessingAnimation();
							}
						});
					}

					// Clearing these lets the first feedback event of this transaction show a
					// dialog again.
					errorMessage = null;
					lastMessage = null;

					// Example: return code R and amount 12.5 give 'R $12.5 STARTED'.
					String feedback = response.getIdtechReturnCode() + " $" + transactionAmount + " STARTED";
					LogHelper.getInstance().log("startTransaction: " + feedback);
					LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Transaction, feedback);
				}
			}).start();
		}
	}

	/**
	 * With no service, nothing happens. Otherwise the feedback gates are reset and the device's
	 * cancel result is logged with the current amount.
	 */
	public void cancelTransaction() {
		if (mCardReaderService != null) {
			errorMessage = null;
			lastMessage = null;

			String feedback = mCardReaderService.device_cancelTransaction() + " $" + transactionAmount + " CANCELLED";
			LogHelper.getInstance().log("cancelTransaction: " + feedback);
			LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Transaction, feedback);
		}
	}

	/**
	 * Repeats the last amount without the processing dialogs; like startTransaction, it does
	 * nothing unless deviceReady is true.
	 */
	public void restartTransaction() {
		// Restarted transactions should not display the processing UI
		startTransaction(transactionAmount, false);
	}

	/**
	 * Dispatches on the prefix of a resource string from the web page; a resource with an unknown
	 * prefix is only logged.
	 */
	public void webEvent(final String resource, final MainActivity activity) {
		LogHelper.getInstance().log("webEvent: " + resource);

		if (resource.startsWith("rennonia-emv-case:"))
			// Tell the web we are EMV-enabled
			activity.appEvent("isEMVCase();");
		else if (resource.startsWith("rennonia-emv-is-set-up:")) {
			if (deviceReady) {
				// Tell the web we are set-up
				activity.appEvent("isEMVSetUp('true');");
				// Re-transmit the controller number and firmware
				transmitEMVNumberAndFirmware();
			} else
				// Tell the web we are NOT set-up
				activity.appEvent("isEMVSetUp('false');");
		} else if (resource.startsWith("rennonia-emv-setup:")) {
			// Setup from the web is always manual and wakes a dormant reader.
			deviceDormant = false;
			initializeEMVPairingSequence(true);
		} else if (resource.startsWith("rennonia-emv-dormant:")) {
			// The reader is marked dormant, and the resource is rewritten before it is handed to
			// the activity's number request, so 'rennonia-emv-dormant:X' becomes
			// 'rennonia-emv-setup:X'.
			deviceDormant = true;
			// Don't pair, keep link for later config
			mActivity.requestEMVNumber(resource.replace("rennonia-emv-dormant", "rennonia-emv-setup"), false);
		} else if (resource.startsWith("rennonia-emv-process:")) {
			// 'rennonia-emv-process:12.50' splits into two tokens and starts a 12.5 transaction.
			// 'rennonia-emv-process:' splits into one token, so the index error is caught and the
			// amount stays 0.
			String[] tokens;
			String amountStr = "0";
			try {
				// rennonia-emv-process:[amount]
				tokens = resource.split(":");
				amountStr = tokens[1];
			} catch (Exception e) {
				e.printStackTrace();
			}

			startTransaction(Double.parseDouble(amountStr), true);
		} else if (resource.startsWith("rennonia-emv-business-key:")) {
			// 'rennonia-emv-business-key:RB:business-key:BK' gives tokens[1] = RB and tokens[3] =
			// BK. With fewer than four tokens the exception is caught and nothing is stored.
			String[] tokens;
			try {
				// Get the Business Key from the app and move into the device usage
				// rennonia-emv-business-key:[Rennonia Business Key]:business-key:[Business Key]
				tokens = resource.split(":");
				String businessKey = tokens[1];
				String ownerKey = tokens[3];

				String storedBusinessKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY);
				String storedOwnerKey = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_BUSINESS_KEY);

				// Keys are written, and the reader restarted, only when either stored key is empty
				// or differs. Sending the same pair again changes nothing.
				if (storedBusinessKey.isEmpty() || !storedBusinessKey.equals(businessKey) ||
						storedOwnerKey.isEmpty() || !storedOwnerKey.equals(ownerKey)) {
					LogHelper.getInstance().log("storing new Rennonia Business Key: " + businessKey);
					PreferencesHelper.getInstance().setString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY, businessKey);
					LogHelper.getInstance().log("storing Business Key: " + ownerKey);
					PreferencesHelper.getInstance().setString(PreferencesHelper.KEY_BUSINESS_KEY, ownerKey);

					// The restart goes through release and a new pairing, so the next
					// CardReaderService is built with the new Rennonia Business key, which
					// continueSetupDevice reads from preferences.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Key has changed: re-start device
							release("keys update");
							initializeEMVPairingSequence(false);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (resource.startsWith("rennonia-emv-manage-device:")) {
			mActivity.showManageDeviceActions(resource);
		}
	}

	/**
	 * Reads the connected device's contactless state. -1 means there is no device; 0 means it is
	 * configured, and contactless is switched on. Any other value may schedule a reconfiguration.
	 */
	private void determineContactlessCapability() {
		LogHelper.getInstance().log("determineContactlessCapability");

		// Set contactless and notify the web
		VP3300 device = mCardReaderService.getDevice();
		int isContactlessConfigured = -1;
		if (device != null)
			isContactlessConfigured = device.isContactlessConfigured();

		LogHelper.getInstance().log("determineContactlessCapability: isContactlessConfigured: " + isContactlessConfigured);

		if (isContactlessConfigured == 0) {
			LogHelper.getInstance().log("determineContactlessCapability: setContactless");
			LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, "contactless configured");
			device.setContactless(true);
		} else {
			String feedback = "contactless not configured " + isContactlessConfigured;
			LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, feedback);

			long lastUpdate = PreferencesHelper.getInstance().getLong(PreferencesHelper.KEY_EMV_LAST_CONTACTLESS_UPDATE_EPOCH);
			long epoch = new Date().getTime();

			// Configure contactless at most once per interval
			if (lastUpdate == 0L || (epoch - lastUpdate) > EMV_CONTACTLESS_UPDATE_TIME_INTERVAL) {
				LogHelper.getInstance().log("determineContactlessCapability: deviceWillConfigureContactless");
				LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, "will configure contactless");
				// The flag and the new epoch are stored before the restart. deviceConnected sees
				// the flag on the next connection, and the stored epoch stops repeated calls
				// within the interval from restarting again.
				deviceWillConfigureContactless = true;
				PreferencesHelper.getInstance().setLong(PreferencesHelper.KEY_EMV_LAST_CONTACTLESS_UPDATE_EPOCH, epoch);
				// Release and pair again so the configuration is applied on connect
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						release("contactless update");
						initializeEMVPairingSequence(false);
					}
				});
			}
		}
	}

	/**
	 * Sends 'number:firmware' to the web, for example didTransmitEMVNumber('12345:') when the
	 * firmware was read as empty; a null field is joined as the text null.
	 */
	public void transmitEMVNumberAndFirmware() {
		String emvNumber = getEMVNumber();
		String firmware = getEMVFirmware();
		LogHelper.getInstance().log("transmitEMVNumberAndFirmware: emvNumber: " + emvNumber + " firmware: " + firmware);
		// Notify the web
		mActivity.appEvent("didTransmitEMVNumber('" + emvNumber + ":" + firmware + "');");
	}

	// PRIVATE

	private void logPairingEventToFirebase(boolean failed) {
		// Reads mPairStartDate, which continueSetupDevice sets when a connection starts. The
		// duration is cut to whole seconds: 12,800 ms after the start gives '12s SUCCESS AUTO' for
		// an automatic success.
		Date now = new Date();
		Date started = mPairStartDate;
		long time = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - started.getTime());

		String feedback = time + "s SUCCESS";
		if (failed)
			feedback = time + "s FAILED";
		if (manualPairing)
			feedback += " MANUAL";
		else
			feedback += " AUTO";

		LogHelper.getInstance().log("logPairingEventToFirebase: " + feedback);
		LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.PairingTime, feedback);
	}

	/**
	 * Returns true at the first bonded device whose name contains the prefix, after logging each
	 * name checked up to that point. Devices with no name are skipped.
	 */
	private boolean isEMVDeviceBonded(BluetoothAdapter adapter) {
		Set<BluetoothDevice> paired = adapter.getBondedDevices();
		Iterator<BluetoothDevice> iterator = paired.iterator();

		while (iterator.hasNext()) {
			BluetoothDevice b = iterator.next();
			String name = b.getName();
			LogHelper.getInstance().log("isEMVDeviceBonded: " + name);
			if (name != null && name.contains(EMV_DEVICE_BLE_PREFIX)) {
				name = "BONDED EMV: " + name;
				LogHelper.getInstance().log(name);
				LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, name);
				return true;
			}
		}

		return false;
	}

	/**
	 * Location counts as on when either the GPS or the network provider is enabled. A provider
	 * whose check throws counts as off.
	 */
	private boolean isLocationServicesEnabled() {
		boolean isLocationEnabled;

		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!gps_enabled && !network_enabled) {
			isLocationEnabled = false;
			LogHelper.getInstance().log("isLocationServicesEnabled: false");
			LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, "LOCATION OFF");
		} else
			isLocationEnabled = true;

		return isLocationEnabled;
	}

	// Rennonia Feedback Events

	@Override
	public void feedback(RennoniaFeedback feedback) {

		// Events are matched by substring in priority order. Disconnect and contactless-failure
		// events are always handled. Every other event is handled only if no errorMessage is
		// pending, so after one handled event the rest are dropped until a transaction start or
		// cancel clears it.
		String event = feedback.getMessage();
		LogHelper.getInstance().log("feedback: " + event);

		LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, event);

		if (event.contains("BLUETOOTH DISCONNECTED"))
			handleFeedbackBluetoothDisconnect();
		else if (event.contains("Configuring Contactless Application Ids failed")) {
			// After a failed contactless setup, the pending flag is cleared and the device is told
			// not to configure contactless; then pairing is requested again in auto mode.
			deviceFailedToConfigureContactless = true;
			deviceWillConfigureContactless = false;
			mCardReaderService.getDevice().setContactlessConfiguration(false);
			initializeEMVPairingSequence(false);
		} else if (errorMessage != null) {
			// Returning here also skips sendHyperLogs for ignored events.
			return;
		} else {
			// Stored even when no branch below matches, so an unrecognized event also blocks later
			// ones.
			errorMessage = event;

			// Rejected-card texts open a dialog with a second argument of true, while the chip,
			// swipe and fallback prompts pass false. Timeout texts show nothing and start a new
			// transaction for the same amount.
			if (event.contains("Card Rejected") || event.contains("Card read error")) {
				showMessage(mActivity.getResources().getString(R.string.card_rejected), true);
			} else if (event.contains("TERMINATE")) {
				showMessage(mActivity.getResources().getString(R.string.card_rejected), true);
			} else if (event.contains("TRY ICC AGAIN")) {
				showMessage(mActivity.getResources().getString(R.string.card_rejected), true);
			} else if (event.contains("CARD READ ERROR")) {
				showMessage(mActivity.getResources().getString(R.string.card_rejected), true);
			} else if (event.contains("USE CHIP READER")) {
				showMessage(mActivity.getResources().getString(R.string.card_chip), false);
			} else if (event.contains("CARD HAS CHIP. TRY INSERT")) {
				showMessage(mActivity.getResources().getString(R.string.card_chip), false);
			} else if (event.contains("INSERT CARD")) {
				showMessage(mActivity.getResources().getString(R.string.card_chip), false);
			} else if (event.contains("USE MAGSTRIPE")) {
				showMessage(mActivity.getResources().getString(R.string.card_swipe), false);
			} else if (event.contains("REMOVE CARD. TRY SWIPE")) {
				showMessage(mActivity.getResources().getString(R.string.card_swipe), false);
			} else if (event.contains("TIME OUT")) {
				// Try again automatically
				startTransaction(transactionAmount, false);
			} else if (event.contains("TIMEOUT")) {
				// Try again automatically
				startTransaction(transactionAmount, false);
			} else if (event.contains("FALLBACK TO CONTACT")) {
				showMessage(mActivity.getResources().getString(R.string.fallback_to_contact), false);
			}
		}

		LogHelper.getInstance().sendHyperLogs();
	}

	/**
	 * Unless the one-shot bypass is set, a lost link marks the reader not ready and logs any
	 * pending pairing as failed. Auto-pairing then restarts only when the app is in the
	 * foreground, neither manual pairing nor a device change is in effect, and a reader number is
	 * stored.
	 */
	private void handleFeedbackBluetoothDisconnect() {
		LogHelper.getInstance().log("handleFeedbackBluetoothDisconnect");

		if (shouldBypassDisconnect) {
			LogHelper.getInstance().log("handleFeedbackBluetoothDisconnect: bypassing disconnect");
			shouldBypassDisconnect = false;
			return;
		}

		mActivity.stopPairingAnimation();

		// Notify the web
		mActivity.appEvent("didSetupEMV('false');");

		deviceReady = false;

		// This method clears devicePairing here, so a disconnect ends the current pairing attempt
		// as a failure and a dialog is shown only for manual attempts.
		if (devicePairing) {
			LogHelper.getInstance().log("handleFeedbackBluetoothDisconnect: pairing failed: emvNumber: " + emvNumber);
			devicePairing = false;
			if (manualPairing) {
				mActivity.showDeviceNotFoundDialog();
			}
			logPairingEventToFirebase(true);
		}

		if (!deviceChanged && !manualPairing && mActivity.isApplicationInForeground()) {
			// Get a stored EMV number if any
			String storedEmvNumber = PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER);
			if (!storedEmvNumber.isEmpty()) {
				LogHelper.getInstance().log("handleFeedbackBluetoothDisconnect: running auto-pairing: storedEMVNumber: " + storedEmvNumber);
				setEMVNumber(storedEmvNumber);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String feedback = "AUTO-PAIRING START";
						LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, feedback);
						deviceChanged = false;
						// Set before release so the next disconnect feedback is skipped once
						// instead of starting another auto-pairing round. deviceChanged is cleared
						// because this runs later on the UI thread.
						shouldBypassDisconnect = true;
						release("hfb auto-pairing");
						initializeEMVPairingSequence(false);
					}
				});
			} else
				LogHelper.getInstance().log("handleFeedbackBluetoothDisconnect: bail auto-pairing: storedEMVNumber: " + storedEmvNumber);
		} else {
			LogHelper.getInstance().log("handleFeedbackBluetoothDisconnect: bail auto-pairing: deviceChanged: " + deviceChanged + " manualPairing: " + manualPairing + " inForeground: " + mActivity.isApplicationInForeground());
		}

		LogHelper.getInstance().sendHyperLogs();
	}

	// Rennonia Receiver Events

	@Override
	public void deviceConnected() {
		LogHelper.getInstance().log("deviceConnected");

		// Ends a pairing attempt successfully. The web gets didSetupEMV('true') plus the number
		// and firmware, the number is saved for later auto-pairing, and the flags switch from
		// pairing to ready.
		mActivity.stopPairingAnimation();
		if (manualPairing)
			showMessage(mActivity.getResources().getString(R.string.device_ready), false);
		// Notify the web
		mActivity.appEvent("didSetupEMV('true');");

		if (mCardReaderService != null) {
			emvFirmware = mCardReaderService.getFirmware();
			// An empty string makes the transmitted pair read '12345:' instead of carrying a null
			// firmware.
			if (emvFirmware == null) emvFirmware = "";
		}
		transmitEMVNumberAndFirmware();
		// Store the controller number
		PreferencesHelper.getInstance().setString(PreferencesHelper.KEY_EMV_NUMBER, getEMVNumber());

		deviceReady = true;
		deviceDormant = false;
		devicePairing = false;

		// Runs before determineContactlessCapability so a configuration scheduled during the
		// previous connection is applied first; clearing the flag makes this happen once.
		if (deviceWillConfigureContactless) {
			LogHelper.getInstance().log("deviceConnected: deviceWillConfigureContactless");
			deviceWillConfigureContactless = false;
			mCardReaderService.getDevice().setContactlessConfiguration(true);
		}

		determineContactlessCapability();
		logPairingEventToFirebase(false);
		LogHelper.getInstance().sendHyperLogs();
	}

	@Override
	public void deviceDisconnected() {
		// Only logs; state changes for a lost link come from the BLUETOOTH DISCONNECTED feedback
		// instead.
		LogHelper.getInstance().log("deviceDisconnected: was ready: " + deviceReady);
	}

	@Override
	public void timeout(int i) {
	}

	/**
	 * The token and last four digits reach the web as a JSON object literal, for example
	 * continueFromEMV({"MobileJWT":"...","Last4":"1234"}). A JSON error is caught and logged as a
	 * tokenize error.
	 */
	@Override
	public void successfulTransactionToken(TransactionToken token) {
		// Grab JWT and last four and send to the App
		String transactionToken = token.getTransactionToken();
		String lastFour = token.getLastFour();

		try {
			// Produce JSON string
			JSONObject jsonMobileTransaction = new JSONObject();
			jsonMobileTransaction.put("MobileJWT", transactionToken);
			jsonMobileTransaction.put("Last4", lastFour);
			String dataProxy = jsonMobileTransaction.toString();

			// Post message
			mActivity.appEvent("continueFromEMV(" + dataProxy + ");");

			// The processing animation stops 2000 ms later on the Handler's looper, after the web
			// has received the token.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mActivity.stopCardProcessingAnimation();
				}
			}, 2000);

			String feedback = "card tokenize success";
			LogHelper.getInstance().log("successfulTransactionToken: " + feedback);
			LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, feedback);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.getInstance().log("successfulTransactionToken: card tokenize failure");
			LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, "card tokenize error");
		}

		LogHelper.getInstance().sendHyperLogs();
	}

	/**
	 * Only logs the display message; no UI changes here.
	 */
	@Override
	public void handleCardProcessingResponse(CardProcessingResponse cardProcessingResponse) {
		String message = cardProcessingResponse.getDisplayMessage();
		LogHelper.getInstance().log("handleCardProcessingResponse: " + message);
	}

	@Override
	public void handleConfigurationErrors(String errors) {
		LogHelper.getInstance().log("handleConfigurationErrors: " + errors);
	}

	@Override
	public void lcdDisplay(int mode, String[] lines, int size) {
		// Each LCD line is logged separately; mode and size are not used.
		for (String line : lines)
			LogHelper.getInstance().log("lcdDisplay: " + line);
	}

	@Override
	public void autoConfigCompleted(StructConfigParameters config) {
		LogHelper.getInstance().log("autoConfigCompleted");
	}

	@Override
	public void deviceConfigured() {
		LogHelper.getInstance().log("deviceConfigured");
	}

	@Override
	public void bluetoothDevices(List<BluetoothDevice> devices) {
		LogHelper.getInstance().log("bluetoothDevices");
		// Scan results are only logged; this class takes no part in choosing a device, which uses
		// the search type set in continueSetupDevice.
		for (BluetoothDevice bluetoothDevice : devices)
			LogHelper.getInstance().log("bluetoothDevices: " + bluetoothDevice.getName());
	}

	// Not used

	@Override
	public void autoConfigProgress(int progress) {
	}

	@Override
	public void dataInOutMonitor(byte[] data, boolean isIncoming) {
	}

	@Override
	public void isReady() {
	}

	@Override
	public void lcdDisplay(int mode, String[] lines, int size, byte[] data, byte b) {
	}

	@Override
	public void msgAudioVolumeAdjustFailed() {
	}

	@Override
	public void msgBatteryLow() {
	}

	@Override
	public void msgToConnectDevice() {
	}

	@Override
	public void ICCNotifyInfo(byte[] data, String info) {
	}

	@Override
	public void LoadXMLConfigFailureInfo(int index, String info) {
	}
}
