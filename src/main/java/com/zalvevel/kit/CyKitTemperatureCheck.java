/*
 * Shows today's food temperature checks in a list and keeps a Bluetooth thermometer connected to
 * fill them in. On creation it clears stale temporary rows, loads menu items merged with today's
 * readings from the local database, and starts the probe service and a connection attempt;
 * onResume registers deviceListener with the shared DeviceManager. Most listener callbacks only
 * record the device or state in fields and post to main-looper handlers, which then update the
 * reading screen's static views, the selected row and the options menu. The static connectionState
 * (0 disconnected, 1 connecting, 2 disconnecting, 3 connected) drives both the menu title and
 * whether a newly found device is connected automatically.
 */
package com.zalvevel.kit;

import talnolix.Device;
import talnolix.DeviceManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zalvevel.common.CyWebView;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;

import app.list2.MenuItemAdapter;
import app.list2.BaseActivity;

public class CyKitTemperatureCheck extends BaseActivity {

	/**
	 * Connection state as set in onConnectionStateChanged: 0 disconnected, 1 connecting, 2
	 * disconnecting, 3 connected. Handlers read it when they run, so several quick changes are
	 * shown as the latest one.
	 */
	public static int connectionState = 0;
	/**
	 * Obtained in onCreate and used for listener registration, device lookup and release.
	 */
	public static DeviceManager deviceManager;
	/**
	 * True from openDeviceList until the list's result arrives. While true, newly found devices go
	 * into the list instead of being connected, and the back key does not release the listener
	 * session.
	 */
	public static Boolean selectingDevice = false;

	public static String deviceName = "";
	/**
	 * When both this adapter and deviceListActivity are set, onNewDevice appends names here. Index
	 * i in the adapter matches index i of deviceListActivity.devices, and onActivityResult relies
	 * on that.
	 */
	public static ArrayAdapter deviceNameAdapter = null;
	public static TalnoLixDeviceListActivity deviceListActivity = null;

	/**
	 * Views of the row that receives live readings; readingHandler writes into selectedTextView,
	 * and both are cleared on alert, on disconnect and on manual disconnect.
	 */
	public static TextView selectedBadgeView = null;
	public static TextView selectedTextView = null;

	public static Row lastRecord = null;
	/**
	 * Result of loadTemperatureTemplates for the last menu item requested; null before that or
	 * after a failed query.
	 */
	public static ArrayList templateRows = null;
	public static int unusedCounter = 0;

	/**
	 * The last device reported by any listener callback or chosen from the list; handlers check it
	 * for null before reading from it.
	 */
	private Device connectedDevice = null;
	private View selectedRow = null;

	private BluetoothAdapter bluetoothAdapter = null;

	private ListView listView;
	private Activity activity;
	/**
	 * Registration handle from requestService; non-null means deviceListener is registered, which
	 * keeps onResume from registering twice.
	 */
	private Object sessionToken;
	private MenuItemAdapter menuAdapter = null;

	private ArrayList menuItems = null;

	public String statusText = "";
	private Dialog addItemDialog = null;

	/**
	 * Posts list updates from onNewDevice onto the UI thread.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Bluetooth permission request handler
	 */
	final Handler permissionHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Logger.log("CyKitTemeratureCheck getBluetoothPermissions");

			// Requests BLUETOOTH_CONNECT and BLUETOOTH_SCAN with request code 2, only when connect
			// permission is missing; the worker thread hands the request straight back to the UI
			// thread.
			Thread iThread = new Thread(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// The request is made only from API 31 (S), where these runtime
							// permissions exist.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
									&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
								ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
						}
					});
				}
			});
			iThread.setPriority(Thread.MAX_PRIORITY);
			iThread.start();

		}
	};



	/**
	 * State change callback handler
	 */
	final Handler connectionStateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			/* handled on UI thread */
			switch (connectionState) {

				case 1:

					break;
				case 3:
					try {

						// Connected: keeps the device name for the menu title and hides the
						// reading screen's temperature button, guarded here against that button
						// being null.
						deviceName = connectedDevice.getName();
						if(CyKitReadFoodTemperature.temperatureButton != null)
							CyKitReadFoodTemperature.temperatureButton.setVisibility(View.GONE);
					} catch (Exception ex) {
						Log.v("ZalvevelSQM", "Connected - " + ex.getMessage());
					}

					break;
				case 2:

					break;
				case 0:

					// Disconnected: drops the device; the button comes back only while a reading
					// is in progress.
					connectedDevice = null;
					deviceName = "";

					if(CyKitReadFoodTemperature.readingInProgress)
						CyKitReadFoodTemperature.temperatureButton.setVisibility(View.VISIBLE);

					break;
				default:
					break;
			}
			// Rebuilds the options menu so its first item shows the new state text.
			activity.invalidateOptionsMenu();
		}
	};

	/**
	 * Disconnect alert callback handler
	 */
	final Handler disconnectHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Unexpected disconnection resets the same state that DISCONNECTED would, and also
			// drops the row selection.
			connectionState = 0;
			deviceName = "";
			connectedDevice = null;

			if (selectedTextView != null) {

				selectedTextView = null;
				selectedBadgeView = null;

				// Redraws the list after the selection is cleared.
				if (menuAdapter != null) {
					menuAdapter.notifyDataSetChanged();
				}
			}

			if(CyKitReadFoodTemperature.readingInProgress)
				CyKitReadFoodTemperature.temperatureButton.setVisibility(View.VISIBLE);

			activity.invalidateOptionsMenu();
		}
	};

	/**
	 * Connected alert callback handler
	 */
	final Handler connectedAlertHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// Runs on notification type 1. An in-progress reading on the reading screen ends here,
			// so later readings no longer overwrite its value.
			if (CyKitReadFoodTemperature.readingInProgress && connectedDevice != null) {
				CyKitReadFoodTemperature.readingInProgress = false;
			}

			if (selectedTextView != null && connectedDevice != null) {
				// Marks the selected row with the alert colour and then releases it, so further
				// readings stop updating that row.
				selectedTextView.setBackgroundResource(R.color.probe_alert_background);
				selectedBadgeView.setBackgroundResource(R.color.probe_alert_background);

				selectedTextView = null;
				selectedBadgeView = null;

			}

			try {

				// If connectedDevice is null this throws and the sound is skipped; otherwise the
				// default notification tone plays once.
				deviceName = connectedDevice.getName();

				Log.v("ZalvevelSQM", "Device Name - " + deviceName);
				Uri testUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone testRing = RingtoneManager.getRingtone(getApplicationContext(), testUri);
				testRing.play();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reading callback handler
	 */
	final Handler readingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Reading screen: the value is shown with at most one decimal; for example 73.46
				// is formatted as "73.5" and displayed with the Celsius sign. The colour is
				// computed from that rounded text against the screen's lower and upper limits.
				if (CyKitReadFoodTemperature.readingInProgress && connectedDevice != null) {
					deviceName = connectedDevice.getName();
					connectedDevice.getSensor(0).getTemperature();
					DecimalFormat df = new DecimalFormat("#.#");
					String st = df.format(connectedDevice.getSensor(0).getTemperature());
					CyKitReadFoodTemperature.temperatureView.setText(st + " \u2103");

					// Parsing the formatted text can throw; only the colour step is then skipped.
					try {

						int color = getReadingColor(Double.parseDouble(st), CyKitReadFoodTemperature.lowerLimit, CyKitReadFoodTemperature.upperLimit);
						CyKitReadFoodTemperature.temperatureView.setTextColor(color);

					} catch (Exception e) {}

					// Stores the rounded text and the unrounded value for the reading screen,
					// hides its temperature button and sets entryMode to 1.
					CyKitReadFoodTemperature.temperatureValue = st;
					CyKitReadFoodTemperature.lastReading = connectedDevice.getSensor(0).getTemperature();
					CyKitReadFoodTemperature.temperatureButton.setVisibility(View.GONE);
					CyKitReadFoodTemperature.entryMode = 1;

					Log.v("ZalvevelSQM", "Reading - " + connectedDevice.getSensor(0).getTemperature());
				}

				// A selected list row also shows the live value, independently of the reading
				// screen, so one reading can update both.
				if (selectedTextView != null && connectedDevice != null) {
					deviceName = connectedDevice.getName();
					connectedDevice.getSensor(0).getTemperature();
					DecimalFormat df = new DecimalFormat("#.#");
					String st = df.format(connectedDevice.getSensor(0).getTemperature());
					selectedTextView.setText(st + " \u2103");

					Log.v("ZalvevelSQM", "Reading - " + connectedDevice.getSensor(0).getTemperature());
				}

			} catch (Exception e) {

			}
		}
	};

	private DeviceManager.DeviceListener deviceListener = new DeviceManager.DeviceListenerAdapter() {

		@Override
		public void onAvailabilityChanged(Device device, boolean available, String rssi) { }

		@Override
		public void onNotificationReceived(Device device, int notificationType, byte[] payload, long timestamp) {
			super.onNotificationReceived(device, notificationType, payload, timestamp);

			// Only notification type 1 is acted upon; it triggers the alert handler.
			if (notificationType == 1) {
				connectedAlertHandler.sendEmptyMessage(0);
			}
		}

		@Override
		public void onDeviceReady(Device device) {

		}

		@Override
		public void onConnectionStateChanged(final Device device, Device.ConnectionState state, long timestamp) {
			/* State has changed, update state tracking variable;
			 * the update is handled on the UI thread.
			 */
			try {
				// Any state change makes this device the current one, including DISCONNECTED,
				// after which connectionStateHandler clears it.
				connectedDevice = device;

				switch (state) {

					case CONNECTING:
						connectionState = 1;
						break;
					case CONNECTED:
						connectionState = 3;
						break;
					case DISCONNECTING:
						connectionState = 2;
						break;
					case DISCONNECTED:
						connectionState = 0;
						break;
				}
				// The message carries no data; the handler reads connectionState.
				connectionStateHandler.sendEmptyMessage(0);

			} catch (Exception e) {
				Log.v("ZalvevelSQM", e.getMessage());
			}
		}

		@Override
		public void onNewReading(final Device device, long timestamp) {
			/* A reading has been reported, the update is handled on the UI thread
			 */
			connectedDevice = device;
			// readingHandler ignores the reading unless the reading screen is waiting or a row is
			// selected.
			readingHandler.sendEmptyMessage(0);
		}

		@Override
		public void onNewDevice(final Device device, long timestamp) {
			/* new device found, add to list and maintain/display state
			 */
			Log.v("ZalvevelSQM", "NewDevice found " + device.describe());

			// While the device list is open, each callback appends a name, and the device at the
			// same index of the list's devices. Nothing here removes repeats.
			if (deviceNameAdapter != null && selectingDevice) {

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (deviceListActivity == null) return; // the list closed meanwhile
						deviceNameAdapter.add(device.getName());
						deviceListActivity.devices.add(device);
						deviceNameAdapter.notifyDataSetChanged();
					}
				});

			} else {
				// Outside device selection, the first device found while disconnected is connected
				// automatically. Setting state 1 first stops later callbacks from starting a
				// second connection.
				if (connectionState == 0) {

					connectionState = 1;

					try {

						if (!device.isConnected())
							device.connect();

					} catch (Exception e) {
						Log.v("ZalvevelSQM", e.getMessage());
					}
				}
			}
		}

		@Override
		public void onUnexpectedDisconnection(final Device device, String serial, final DeviceManager.DeviceListener.DisconnectReason reason, long timestamp) {
			/* This occurs when a device is unexpectedly disconnected.
			 */
			Log.e("CyKitTemperatureCheck", "Unexpected Disconnection : " + serial);

			// The handler resets state on the UI thread; the reason is only logged.
			disconnectHandler.sendEmptyMessage(0);
		}

		@Override
		public void onScanComplete(int state, int hardwareError) {

			Log.v("ZalvevelSQM", "Sacnning stoped");

			// At scan end the menu is rebuilt and any list redrawn. An open list activity is told
			// discovery finished; otherwise a connection is attempted unless already connected.
			activity.invalidateOptionsMenu();

			if (deviceNameAdapter != null)
				deviceNameAdapter.notifyDataSetChanged();

			if (deviceListActivity != null) 
				deviceListActivity.onDiscoveryFinished();
			else {

				if (connectionState != 3) {
					connectAvailableDevice();
				}
			}
		}
	};

	/**
	 * Walks the manager's devices in order. A device that is already connected is adopted as
	 * connectedDevice with state 3 and the loop stops; otherwise, while state is 0, the state
	 * becomes 1 and that device's connect is called, which also ends the loop. For example, with
	 * [A disconnected, B connected] and state 0, A is connected and B is never examined. Once
	 * state is not 0, disconnected devices are passed over.
	 */
	private void connectAvailableDevice() {

		final List<Device> devices = deviceManager.getDevices();

		if (devices.size() > 0) {
			/* use the first connected device, otherwise start connecting to the first available one
			 */
			for (Device device : devices) {

				if (device.isConnected()) {

					try {

						connectionState = 3;

						deviceName = device.getName();
						connectedDevice = device;

						// Refreshes the menu title with the adopted device name.
						activity.invalidateOptionsMenu();

					} catch (Exception ex) {
						break;
					}
					break;
				}

				if (connectionState == 0) {

					connectionState = 1;

					try {

						if (!device.isConnected()) {

							device.connect();
							break;
						}

					} catch (Exception e) {
						Log.v("ZalvevelSQM", e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Unregisters the listener if registered and stops the probe service; used before finishing on
	 * result codes 10 and 999.
	 */
	private void releaseDeviceSession() {

		if (sessionToken != null) {
			deviceManager.releaseService(sessionToken);
			sessionToken = null;
		}
		stopService(new Intent(this, BluetoothProbeService.class));
	}

	/**
	 * The flag is set before the list opens so devices found by the scan are routed into it; the
	 * list's result returns as request code 1.
	 */
	private void openDeviceList() {

		selectingDevice = true;
		Intent interntSwitch = new Intent(activity, TalnoLixDeviceListActivity.class);
		startActivityForResult(interntSwitch, 1);
	}

	/**
	 * Only clears the selection and asks the device to disconnect; connectionState and the menu
	 * change later through onConnectionStateChanged. Exceptions are ignored.
	 */
	private void disconnectDevice() {

		try {

			selectedTextView = null;
			selectedBadgeView = null;

			if (selectedRow != null) {
				selectedRow.setSelected(false);
				selectedRow = null;
			}

			if (connectedDevice != null && connectedDevice.isConnected())
				connectedDevice.disconnect();

		} catch (Exception e) {

		}
	}

	/**
	 * Colours a reading against optional limits: a lower limit of -2000.0 or an upper limit of
	 * 2000.0 counts as absent, and a reading of -2000.0 keeps dark gray. Green means within every
	 * limit present, dark red outside one. With limits 0 and 8, 5.0 is green and 9.0 dark red;
	 * with only an upper limit of 8, 9.0 is dark red; with neither limit any other reading is
	 * green. Needs GlobalDataStore.currentActivity2, which onCreate sets.
	 */
	public static int getReadingColor(Double readingValue, Double lowerValue, Double upperValue) {

		int result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.darkgray);

		if (readingValue != -2000.0) {
			if (lowerValue != -2000.0 && upperValue != 2000.0) {
				if (readingValue <= upperValue && readingValue >= lowerValue)
					result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.green);
				else
					result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.darkred);

			} else if (lowerValue != -2000.0) {
				if (readingValue >= lowerValue)
					result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.green);
				else
					result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.darkred);

			} else if (upperValue != 2000.0) {
				if (readingValue <= upperValue)
					result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.green);
				else
					result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.darkred);
			} else {
				result = GlobalDataStore.currentActivity2.getResources().getColor(R.color.green);
			}
		}

		return result;
	}

	private void loadTemperatureChecks() {

		// Without a Bluetooth adapter only a toast is shown; the list still loads.
		if (bluetoothAdapter == null) {
			Toast.makeText(activity, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
		} else {

			// When Bluetooth is off, asks the user to enable it (request code 3) only if connect
			// permission is granted or not needed below API 31; onActivityResult then tries to
			// connect.
			if (!bluetoothAdapter.isEnabled()) {
				/* Ask the user to turn Bluetooth on
				 */
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 3);
				}
			}
		}

		// The day abbreviation is used as a WeekMenu column name to pick today's day menu.
		String currentDayID = DateUtils.getDayAbbrev();

		try {
			String query = "";

			// Whether module 11 appears in UserModules decides whether the week's planned menu is
			// merged in; otherwise only the locally added TempMenus items are listed.
			ArrayList dayMenus = GlobalDataStore.database.query("SELECT ModuleId FROM UserModules WHERE ModuleId = 11");

			if (!dayMenus.isEmpty()) {
				// Looks up today's day menu for the current week start date and the current menu
				// template, category 1.
				query = "SELECT " +
						currentDayID +
						" AS DayMenuID FROM WeekMenu WHERE WeekMenuGuid IN (SELECT WeekMenuGuid FROM lnk_WeekMenuWC WHERE SUBSTR(WeekCommencingDate, 0, 11) = '" +
						DateUtils.getWeekStartString().substring(0, 10) +
						"' AND MenuTemplateGuid = '" +
						GlobalDataStore.menuTemplateGuid +
						"' )  AND CategoryId = 1 ";

				dayMenus = GlobalDataStore.database.query(query);

				// Both branches yield the same columns with zeroed readings. IsAdded is 'false'
				// for planned items and 'true' for TempMenus, so ordering by it puts planned items
				// first. If no day menu was found, the join matches an empty GUID.
				query = "SELECT MenuItem.MenuItemGuid AS MenuItemGuid, MenuItem.ShortName AS Description, 0 AS CoockedTemp, 0 AS HotTemp, 0 AS ColdTemp, '' AS CoockedTempGuid, '' AS HotTempGuid, '' AS ColdTempGuid, 0 AS CoockedTempDirty, 0 AS HotTempDirty, 0 AS ColdTempDirty, 0 AS IsDirty, 'false' AS IsAdded FROM MenuItem " +
						"INNER JOIN Ref_MenuItemTypes ON Ref_MenuItemTypes.MenuTypeId = MenuItem.MenuTypeId " +
						"INNER JOIN lnk_dayMenuItems ON lnk_dayMenuItems.MenuItemGuid = MenuItem.MenuItemGuid AND lnk_dayMenuItems.DayMenuGuid = '" + (!dayMenus.isEmpty() ? ((Row) dayMenus.get(0)).getValue("DayMenuID") : "") + "' " +
						"LEFT OUTER JOIN Ref_MenuSubTypes ON MenuItem.MenuSubTypeId = Ref_MenuSubTypes.MenuSubTypeId " +
						"UNION SELECT MenuItemGuid, MenuItemName AS Description, 0 AS CoockedTemp, 0 AS HotTemp, 0 AS ColdTemp, '' AS CoockedTempGuid, '' AS HotTempGuid, '' AS ColdTempGuid, 0 AS CoockedTempDirty, 0 AS HotTempDirty, 0 AS ColdTempDirty, 0 AS IsDirty, 'true' AS IsAdded FROM TempMenus ORDER BY IsAdded";

			} else {
				query = "SELECT MenuItemGuid, MenuItemName AS Description, 0 AS CoockedTemp, 0 AS HotTemp, 0 AS ColdTemp, '' AS CoockedTempGuid, '' AS HotTempGuid, '' AS ColdTempGuid, 0 AS CoockedTempDirty, 0 AS HotTempDirty, 0 AS ColdTempDirty, 0 AS IsDirty, 'true' AS IsAdded FROM TempMenus ORDER BY IsAdded";
			}

			menuItems = GlobalDataStore.database.query(query);

			// Today's readings, matched on the date part of ReadingDateTime.
			query = "SELECT TemperatureReadingGuid, MenuItemGuid, SessionId, Reading FROM FoodTemperatureReadings WHERE SUBSTR(ReadingDateTime, 0, 11) = '" + DateUtils.formatIso(new Date()).substring(0, 10) + "'";
			ArrayList todayReadings = GlobalDataStore.database.query(query);

			if (!menuItems.isEmpty()) {

				if (!todayReadings.isEmpty()) {

					// Copies each of today's readings into its menu item row by SessionId: 1 into
					// the CoockedTemp fields, 2 into Hot, 3 into Cold; other ids are ignored. When
					// several readings share an item and session, the last one returned wins.
					for (Object row : menuItems) {
						for (Object reading : todayReadings) {

							if (((Row) row).getValue("MenuItemGuid").equalsIgnoreCase(((Row) reading).getValue("MenuItemGuid"))) {
								switch (Integer.parseInt(((Row) reading).getValue("SessionId"))) {
									case 1:
										((Row) row).setValue("CoockedTempGuid", ((Row) reading).getValue("TemperatureReadingGuid"));
										((Row) row).setValue("CoockedTemp", ((Row) reading).getValue("Reading"));
										break;

									case 2:
										((Row) row).setValue("HotTempGuid", ((Row) reading).getValue("TemperatureReadingGuid"));
										((Row) row).setValue("HotTemp", ((Row) reading).getValue("Reading"));
										break;

									case 3:
										((Row) row).setValue("ColdTempGuid", ((Row) reading).getValue("TemperatureReadingGuid"));
										((Row) row).setValue("ColdTemp", ((Row) reading).getValue("Reading"));
										break;
								}
							}
						}
					}
				}

				// The adapter is replaced only when there are items; with none, or on a query
				// failure, the list keeps its previous adapter.
				menuAdapter = new MenuItemAdapter(this.activity, menuItems);
				listView.setAdapter(menuAdapter);

			}
		} catch (Exception e) {
			Log.v("ZalvevelSQM", "LoadTemperatureChecks() - " + e.getMessage());
		}
	}

	/**
	 * Fills templateRows for one menu item; it is nulled first so a failed query leaves null
	 * rather than the previous item's rows.
	 */
	public static void loadTemperatureTemplates(String menuItemGuid) {

		try {

			String readingDateTime = DateUtils.formatIso(new Date());

			templateRows = null;

			// For each template linked to the item, in ZOrder, joins the newest reading for that
			// item and template only if it was taken today; if the newest is from an earlier day,
			// the reading columns stay empty.
			String query = "SELECT L.TemperatureTemplateGuid, T.Name, R.Reading, R.TemperatureReadingGuid, T.LowerLimit, T.UpperLimit FROM lnk_MenuItemTemperatureTemplates L INNER JOIN TemperatureTemplates T ON L.TemperatureTemplateGuid = T.TemperatureTemplateGuid LEFT OUTER JOIN FoodTemperatureReadings R ON L.MenuItemGuid = R.MenuItemGuid AND T.TemperatureTemplateGuid = R.TemperatureTemplateGuid AND SUBSTR(R.ReadingDateTime, 0, 11) = '" + readingDateTime.substring(0, 10) + "' AND R.ReadingDateTime = (SELECT ReadingDateTime FROM FoodTemperatureReadings WHERE TemperatureTemplateGuid = L.TemperatureTemplateGuid AND MenuItemGuid = L.MenuItemGuid ORDER BY ReadingDateTime DESC LIMIT 1) WHERE L.MenuItemGuid = '" + menuItemGuid + "' ORDER BY L.ZOrder";
			templateRows = GlobalDataStore.database.query(query);

		} catch (Exception e) {

		}
	}

	/**
	 * Builds the add-item dialog from input_dialog. Insert saves a non-blank name to TempMenus
	 * with a new random GUID and the current time, then reloads the list, where it appears among
	 * the added items.
	 */
	private void showAddMenuItemDialog() {

		View v = LayoutInflater.from(activity).inflate(R.layout.input_dialog, null);
		Button btnInsert = (Button) v.findViewById(R.id.btnInsert);
		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);

		addItemDialog = new Dialog(this.activity);
		addItemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		TextView titleView = (TextView) v.findViewById(R.id.titleView);
		titleView.setText("Add Menu Item");

		addItemDialog.setContentView(v);

		final TextView input = (TextView) v.findViewById(R.id.txtInsertText);
		input.setHint("Enter menu item name");

		btnInsert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String itemName = input.getText().toString();

				// Names made only of whitespace are rejected with a toast and the dialog stays
				// open; an accepted name is stored untrimmed.
				if (itemName.trim().length() > 0) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("MenuItemGuid", UUID.randomUUID().toString());
					contentValues.put("MenuItemName", itemName);
					contentValues.put("ModifiedOn", DateUtils.getNowIso());

					GlobalDataStore.database.database.insertOrThrow("TempMenus", null, contentValues);

					addItemDialog.dismiss();

					loadTemperatureChecks();

				} else {
					Toast.makeText(getApplicationContext(), "Menu item name required", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addItemDialog.dismiss();
			}
		});

		addItemDialog.show();

	}

	/**
	 * Must run before loadTemperatureChecks, whose queries read TempMenus; this creates the table
	 * if needed.
	 */
	private void cleanupTempTables() {

		try 
		{
			GlobalDataStore.database.execute("CREATE TABLE IF NOT EXISTS TempMenus (_id INTEGER PRIMARY KEY AUTOINCREMENT, MenuItemGuid TEXT, MenuItemName TEXT, ModifiedOn TEXT);");
		}
		catch (CypDatabase.DatabaseException ex) 
		{
			ex.printStackTrace();
		}

		// Today's date part. Rows modified on an earlier day are deleted, so added items last only
		// for the day they were entered; each step logs its own failure and the next still runs.
		String modifiedOn = DateUtils.getNowIso().substring(0, 10);
		// In the link table only rows with Rec_Status 3 from earlier days are removed.
		String sql = "DELETE FROM Lnk_MenuItemTemperatureTemplates WHERE Rec_Status = 3 AND SUBSTR(ModifiedOn, 0, 11)  < '" + modifiedOn + "' ";

		try 
		{
			GlobalDataStore.database.execute(sql);
		}
		catch (CypDatabase.DatabaseException ex) 
		{	
			ex.printStackTrace();
		}

		sql = "DELETE FROM TempMenus WHERE SUBSTR(ModifiedOn, 0, 11)  < '" + modifiedOn + "' ";

		try 
		{
			GlobalDataStore.database.execute(sql);
		}
		catch (CypDatabase.DatabaseException ex) 
		{			
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a non-cancelable spinner and asks the web service on a worker thread for the report
	 * URL of the current location. A reply other than "Fail" opens in CyWebView with request code
	 * 4123; the spinner is dismissed either way.
	 */
	private void openTemperatureReport() {

		final ProgressDialog mProgressDialog = new ProgressDialog(this.activity);
		mProgressDialog.setMessage(activity.getString(R.string.action_loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		/* fetch the report URL in the background and open it in a web view
		 */
		Thread iThread = new Thread(new Runnable() {

			@Override
			public void run() {

				RequestParams requestParams = new RequestParams();
				requestParams.add("LocationGuid", GlobalDataStore.locationGuid);

				String responseText = GlobalDataStore.webService.call("GetTemperatureReadingReportURL", requestParams);

				// An empty or missing reply is treated as "Fail", so nothing opens.
				if (responseText == null || responseText.length() == 0)
					responseText = "Fail";

				if (!responseText.equalsIgnoreCase("Fail")) {

					Bundle bundle = new Bundle();
					bundle.putString("URL", responseText);

					Intent intent = new Intent(activity, CyWebView.class);
					intent.putExtras(bundle);

					activity.startActivityForResult(intent, 4123);
				}

				mProgressDialog.dismiss();
			}
		});
		iThread.setPriority(Thread.MAX_PRIORITY);
		iThread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the device list started by openDeviceList.
		if (requestCode == 1) {
			/* Result from the device list; it contains the index
			 * of the selected device in the devices list.
			 */
			selectingDevice = false;

			if (resultCode == Activity.RESULT_OK) {

				// The extra holds an index into deviceListActivity.devices; choosing a device that
				// is already connected disconnects it instead.
				int deviceIndex = data.getExtras().getInt(TalnoLixDeviceListActivity.DEVICE_ADDRESS_EXTRA);

				try {

					connectedDevice = (Device) deviceListActivity.devices.get(deviceIndex);

					if (!connectedDevice.isConnected()) {	
						connectedDevice.connect();
					} else {
						connectedDevice.disconnect();
					}

				} catch (Exception e) {
					Log.v("ZalvevelSQM", e.getMessage());
				}
			}

		} else if (requestCode == 3) {
			/* Result from the Bluetooth enable request.
			 */
			switch (resultCode) {

				// Bluetooth was turned on from the prompt in loadTemperatureChecks, so a
				// connection is tried now.
				case Activity.RESULT_OK:

					/* Attempt connection with any available devices.
					 */
					connectAvailableDevice();

					break;
				case Activity.RESULT_CANCELED:

					break;
			}

		} 

		// These result codes are checked for every request code: 13 reloads the list, while 10 and
		// 999 pass the same code back, release the device session and close this screen.
		if (resultCode == 13) {

			loadTemperatureChecks();

		} else if (resultCode == 10) {

			setResult(10);
			releaseDeviceSession();
			finish();

		} else if (resultCode == 999) {

			setResult(999);
			releaseDeviceSession();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.temperature_check_list);
		// Handlers, dialogs and threads use this field, so it is set before anything that may need
		// it.
		activity = this;

		// Runs before the list query so that TempMenus exists.
		cleanupTempTables();

		GlobalDataStore.checkInModuleUsage(170);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		listView = (ListView) findViewById(R.id.listView);	
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Set before loadTemperatureChecks and any reading, since getReadingColor resolves colours
		// through it.
		GlobalDataStore.currentActivity2 = this;

		selectedTextView = null;
		selectedBadgeView = null;

		boolean bluetoothAvailable = true;
		deviceManager = DeviceManager.getInstance(this);
		deviceManager.selectTransports(Arrays.asList(new Integer[]{1}));

		if (bluetoothAdapter == null) {

			Toast.makeText(activity, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
			bluetoothAvailable = false;

		} else {

			// On API 31 and later without connect permission, the service and auto-connect are
			// skipped and the permission request runs instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				bluetoothAvailable = false;
				permissionHandler.sendEmptyMessage(0);
			}
		}

		loadTemperatureChecks();

		// The probe service starts only when Bluetooth is present and permitted; a connection is
		// attempted right away only if Bluetooth is already on, otherwise after the enable result.
		if (bluetoothAvailable) {

			startService(new Intent(this, BluetoothProbeService.class));

			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
				connectAvailableDevice();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Item 2 shows the connection state as its title, for a connected device its name followed
		// by " Connected"; "Connect" remains for a state outside 0 to 3.
		String menuText = "Connect";

		switch (connectionState) {

			case 1:
				menuText = "Connecting";
				break;
			case 3:
				menuText = deviceName + " Connected";
				break;
			case 2:
				menuText = "Disconnecting";
				break;
			case 0:
				menuText = "Not Connected";
				break;
		}

		// Item ids 2 to 5 are matched in onOptionsItemSelected.
		MenuItem disconnect = menu.add(Menu.NONE, 2, Menu.NONE, menuText);
		disconnect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		disconnect.setEnabled(true);

		MenuItem addItem = menu.add(Menu.NONE, 3, Menu.NONE, "Add");
		addItem.setIcon(R.drawable.add_sign_white);
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.action_send_report));
		menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.action_view_report));

		return super.onCreateOptionsMenu(menu);
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A pending count of 999 is passed back as result 999.
			if (GlobalDataStore.pendingCount == 999)
				activity.setResult(999);

			// While selectingDevice is true the session is kept; otherwise the listener is
			// released and the device disconnected before leaving.
			if (sessionToken != null && !selectingDevice) {

				deviceManager.releaseService(sessionToken);
				sessionToken = null;

				connectionState = 0;
				deviceName = "";

				try {

					if (connectedDevice != null && connectedDevice.isConnected()) {

						connectedDevice.disconnect();

					}

				} catch (Exception e) {
					Log.v("ZalvevelSQM", e.getMessage());
				}
			}

			stopService(new Intent(this, BluetoothProbeService.class));

			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
		if (menuItem.getItemId() == 2) {
			// Tapping the state item while connected asks before disconnecting; while disconnected
			// it opens the device list; while connecting or disconnecting it does nothing.
			if (connectionState == 3) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Disconnect");
				builder.setMessage("Do you want to disconnect thermometer ?");

				builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						disconnectDevice();
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

				builder.show();
			}

			if (connectionState == 0)
				openDeviceList();

		} else if (menuItem.getItemId() == 3) {
			showAddMenuItemDialog();

		} else if (menuItem.getItemId() == 4) {
			openTemperatureReport();

		} else if (menuItem.getItemId() == 5) {

			Intent intent = new Intent(getApplicationContext(), CyKitTemperatureReport.class);
			startActivityForResult(intent, 0);

		} 

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		// Registers deviceListener once; the token stays until the back key or
		// releaseDeviceSession frees it, so pausing does not unregister.
		super.onResume();

		/*
		 * register the device listener.
		 */
		if (sessionToken == null) 
			sessionToken = deviceManager.requestService(deviceListener, "CyKitTemperatureCheck");
	}
}
