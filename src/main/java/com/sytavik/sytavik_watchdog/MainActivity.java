/*
 * Launcher screen of the watchdog. On the first creation in a process it records the start time,
 * starts Service_WatchDog as a foreground service and shows the battery-optimization, overlay and
 * MIUI dialogs. Later creations only show the log list, or close again depending on the Start
 * extra. The static firstStart flag, cleared at the end of the first onResume, decides which path
 * onCreate and onResume take and which layout is used. Between onStart and onStop the activity is
 * bound to the service and registers messenger_owne with it; the service then pushes log lines and
 * close commands, which IncomingHandler handles on the main thread. The delayed closes are
 * messages to that same handler, each ending in finish().
 */
package com.sytavik.sytavik_watchdog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

	/**
	 * Request code passed by askPermissions and matched in onRequestPermissionsResult; being final
	 * with a constant initializer, it can serve as a switch case label.
	 */
	public final int MY_PERMISSIONS_REQUEST = 205;
	/**
	 * Static, so it survives recreation of the activity for as long as the process lives; it
	 * selects the start layout and the permission flow, and onResume sets it false after the first
	 * run.
	 */
	protected static boolean firstStart = true;
	/**
	 * Start time shown in the StartZeit view on later starts; it stays "----" until the first
	 * onCreate formats the current time into it.
	 */
	static String startzeit = "----";


	/**
	 * Handler on the main looper, so service messages and the delayed close timers all run on the
	 * UI thread through IncomingHandler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
	/**
	 * Set in onServiceConnected and cleared on disconnect; while it is null, send_to_Service drops
	 * messages.
	 */
	private Messenger messenger_service;
	/**
	 * Our own messenger: handed to the service for registration and set as replyTo on every
	 * outgoing message.
	 */
	private final Messenger messenger_owne = new Messenger(handler);
	boolean bound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			MainApplication.Logger.info(TAG_Class + "Connected Class: {}", className);

			// Wraps the service binder as a Messenger; every later send goes through it.
			messenger_service = new Messenger(iservice);
			// beim Service anmelden
			send_to_Service(Message.obtain(null, Allgemeine_Konstanten.SERVICE___from_MAIN____SetMessengerActivityMain, messenger_owne));
			// Also set by onStart when the binding is requested, so onStop unbinds even before this
			// callback has arrived.
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			MainApplication.Logger.info(TAG_Class + "DisConnected Class: {}", className);
			// Called when the service's process goes away, not on unbindService; clearing the
			// messenger here makes send_to_Service log instead of sending.
			messenger_service = null;
			bound = false;
		}
	};

	final String TAG_Class = "MainActivity : ";

	//###########################################################################################
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Tells who launched the activity: null means a normal user launch, while "APP" and
		// "Forground" select the automatic-close paths below.
		String Bundle_Start = intent.getStringExtra(WatchDog_Konstanten.BundleStart);

		if (shouldAskPermissions()) {
			askPermissions();
		}
		if (firstStart) {
			// nach dem der Watchdogservice gestartet wurde ist das App erstmal sichtbar
			@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
			startzeit =sdf.format(new Date());

			MainApplication.Logger.info(TAG_Class + "Start First");

			setContentView(R.layout.activity_main_start);
			// Only the first creation starts the service explicitly; later creations reach it
			// through the bind in onStart.
			startServiceWatchdog();

			if (Bundle_Start != null && Bundle_Start.equals(WatchDog_Konstanten.Start_durch_anderes_APP))
			{
				MainApplication.Logger.info(TAG_Class + "Start First druch APP: {}", Bundle_Start);
				// The close timer is queued only when both permissions are already granted;
				// otherwise the activity stays open for the dialogs that onResume shows.
				if (isDrawOverlays() && isBatteryNotOptimize())  {
					// Activity verzögert beenden
					handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_Start_End, 2000);
				}
			}
			else
			{
				MainApplication.Logger.info(TAG_Class + "Start First druch Bedienung");
			}
		} else {
			//Das App ist bereits gestartet.
			setContentView(R.layout.activity_main);
			if (Bundle_Start == null) {
				MainApplication.Logger.info(TAG_Class + "Start x-mal druch Bedienung");
				//nur Anzeige der Start_ZEit

			} else if (Bundle_Start.equals(WatchDog_Konstanten.Start_durch_imVordergrund)) {
				//Start durch sich selbst, Activity verzögert beenden
				MainApplication.Logger.info(TAG_Class + "Start x-mal durch sich selbst und soll im Vrodergrund gebracht werden");
				handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_Start_End, 2000);
			} else if (Bundle_Start.equals(WatchDog_Konstanten.Start_durch_anderes_APP)) {
				//Start durch anderes App, Activity beenden
				MainApplication.Logger.info(TAG_Class + "Start durch x-mal durch anderes APP");
				// finish() does not return from onCreate, so the action-bar title below is still
				// set.
				finish();
			} else {
				MainApplication.Logger.info(TAG_Class + "Start durch unbekannt");
			}
		}

		String Version;
		try
		{
			// versionName feeds only the action-bar title, and a missing package falls back to
			// "unbekannt"; requireNonNull turns a theme without an action bar into a
			// NullPointerException.
			Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Objects.requireNonNull(getSupportActionBar()).setTitle("sytaVik WatchDog Version: " + Version);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Objects.requireNonNull(getSupportActionBar()).setTitle("sytaVik WatchDog Version: unbekannt");
		}
	}

	//############################################################################################

	private boolean isMIUI() {

		// Only Xiaomi devices are probed; a null or empty MIUI version name from getSystemProperty
		// counts as not MIUI.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			String miuiVersionName = getSystemProperty();
			return miuiVersionName!=null && !miuiVersionName.isEmpty();

		}else {
			return false;
		}
	}

	private String getSystemProperty() {
		String miuiVersionName = null;
		try {
			// android.os.SystemProperties is not in the public SDK, so its static get(String) is
			// looked up by reflection and invoked with a null receiver.
			@SuppressLint("PrivateApi")
			Class<?> c = Class.forName("android.os.SystemProperties");
			java.lang.reflect.Method method = c.getMethod("get", String.class);
			miuiVersionName = (String) method.invoke(null, "ro.miui.ui.version.name");
		} catch (Exception e) {
			// Any reflection failure is logged and leaves the result null.
			MainApplication.Logger.error("MainActivity : getSystemProperty e:{}",  e.getMessage());
		}
		return miuiVersionName;

	}

	//############################################################################################
	//Checken ob App von der Batterieoptimierung ausgenommen ist
	private boolean isBatteryNotOptimize() {
		// Below API 23 there is no battery optimization to be exempt from, so true is reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			return pm.isIgnoringBatteryOptimizations(getPackageName());   // App wurde von Batterieoptiemierung ausgenommen
		}
		else
		{
			return true;
		}
	}


	// ##########################################################################################
	// Checken ob App im Hintergrund überlagert darf
	private boolean isDrawOverlays() {
		// Below API 23 overlay drawing needs no runtime grant, so true is reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(this);
		}
		else
		{
			return true;
		}
	}

	//############################################################################################
	private void show_Permission_Dialog_Battery() {
		// Shown only on API 23+ when the app is not exempt from battery optimization and the
		// device has a battery.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(getPackageName()) && hasDeviceBattery()) {
				// OK opens the system request to ignore battery optimizations for this package;
				// the answer is not read back here.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle))
						.setMessage(getString(R.string.Meldung_Dialog_BatterieoptiemierungText))
						.setPositiveButton("OK", (dialog1, which) -> {
							final Intent intent = new Intent();
							intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
							intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							startActivity(intent);
						})
						.show();
				// The message view exists only once show() has built the dialog, so the text size
				// and icon are set afterwards.
				TextView messageText = dialog.findViewById(android.R.id.message);
				messageText.setTextSize(15);
				dialog.setIcon(R.drawable.ic_start);
			}
		}
	}

	private boolean hasDeviceBattery() {
		// With a null receiver, registerReceiver returns the last sticky ACTION_BATTERY_CHANGED
		// broadcast without registering anything.
		Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if(batteryIntent != null) {
			// EXTRA_PRESENT defaults to true, and a missing broadcast also counts as having a
			// battery, so in doubt the dialog is shown.
			return batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
		} else {
			MainApplication.Logger.error("MainActivity : Es konnte nicht ermittelt werden ob das Gerät eine Batterie hat");
			return true;
		}
	}

	//############################################################################################
	private void show_Permission_Dialog_Overlay() {
		if (!isDrawOverlays()){
			// Not cancelable, so the user must press Ok, which opens the overlay settings for this
			// package on API 23+. Below API 23 isDrawOverlays is true, so this dialog never
			// appears there.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.Dialog_Permission_Title))
					.setMessage(getResources().getString(R.string.Dialog_Permission_Message_1) +
							getResources().getString(R.string.app_name) +
							getResources().getString(R.string.Dialog_Permission_Message_2))

					.setCancelable(false)

					.setPositiveButton("Ok", (dialog1, which) -> {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + getPackageName())));
						}

					}).show();
			TextView messageText = dialog.findViewById(android.R.id.message);
			messageText.setTextSize(15);
			dialog.setIcon(R.drawable.ic_start);

		}
		// With overlays allowed and the battery exemption in place on first start, the activity
		// closes itself after 2000 ms via SERVICE___to___SERVICE_Timer_Start_Screen.
		if (isDrawOverlays() && isBatteryNotOptimize() && firstStart){
			handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Start_Screen, 2000);
		}
	}

	//############################################################################################
	@Override
	public void onResume() {
		super.onResume();
		// The dialogs appear only on the first resume in the process. show() returns at once, so
		// the checks after them see the permission state from before the user answers.
		if (firstStart) {
			// Activity startet
			show_Permission_Dialog_Battery();

			show_Permission_Dialog_Overlay();

			// On MIUI, the positive button opens this app's system details page; Abbrechen only
			// closes the dialog.
			if (isMIUI()){

				new AlertDialog.Builder(this)
						.setTitle(R.string.Dialog_MIUI_Permission_Title)
						.setMessage(R.string.Dialog_MIUI_Permission_Message_1)
						.setPositiveButton(R.string.Dialog_MIUI_OK, (dialog, which) -> {
							// Intent zur Öffnung der App-Einstellungen
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						})
						.setNegativeButton("Abbrechen", null)
						.show();
			}

			// Together with the timer queued in show_Permission_Dialog_Overlay, a first start with
			// both permissions granted queues two close messages, and each one calls finish().
			if (isBatteryNotOptimize() && isDrawOverlays()) {
				// Alles okay, Activity verzögert beenden
				handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Start_Screen, 2000);
			}
			// Cleared only after the first-start checks, so any later onCreate takes the
			// activity_main path.
			firstStart = false;

		} else {
			//Activity wurde bereits 1x gestartet
			TextView textView = findViewById(R.id.StartZeit);
			// The null check covers a layout without a StartZeit view.
			if (textView != null) textView.setText(startzeit);
		}

	}

	//############################################################################################

	@Override
	protected void onStart() {
		super.onStart();
		MainApplication.Logger.info(TAG_Class + "onStart");
		// Bind to LocalService
		Intent intent = new Intent(this, Service_WatchDog.class);
		// BIND_AUTO_CREATE creates the service if it is not running; bound keeps bindService's
		// result, so onStop unbinds only after a successful request.
		bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT);
		MainApplication.Logger.info(TAG_Class + "Bind to Service");

	}

	//############################################################################################
	@Override
	protected void onStop() {
 		MainApplication.Logger.info(TAG_Class + "onStop");
		// Unbind from LocalService
		if (bound) {
			// dem Service mitteilen, dass diese Activity beendet:
			send_to_Service(Message.obtain(null, Allgemeine_Konstanten.SERVICE___from_MAIN____SetMessengerActivityMain, null));
			// Deregistration (null obj) is sent before unbinding, while messenger_service still
			// points at the service; if the connection callback never came, send_to_Service only
			// logs it.
			unbindService(mConnection);
			MainApplication.Logger.info(TAG_Class + "UnBind to Service");
			bound = false;
		}
		super.onStop();
	}


	//############################################################################################

	private class IncomingHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {

			try {
				switch (msg.what) {
					// The clear request is accepted but changes nothing on screen.
					case Allgemeine_Konstanten.SERVICE___to___MAIN____SendMessengerActivityMainClear:
						break;

					case Allgemeine_Konstanten.SERVICE___to___MAIN____SendMessengerActivityMain:
						// Meldungen des Service anzeigen, neueste zuerst
						try {
							ArrayList<String> Werte;
							try {
								// The cast checks only for ArrayList; a null or non-list obj
								// leaves Werte null, and then nothing is shown.
								Werte = (ArrayList<String>) msg.obj;
							} catch (Exception e) {
								MainApplication.Logger.error(TAG_Class + " Cast Fehler bei SERVICE___to___MAIN____SendMessengerActivityMain  e:{}", e.getMessage());
								Werte = null;
							}
							if (Werte != null) {
								// Fills Text1 to Text39 from the end of the list backwards, so the
								// newest entry lands in Text1. With 50 entries, Text1 shows index
								// 49 and Text39 shows index 11. With 5 entries, Text1 to Text5
								// show indexes 4 down to 0, and the other views keep their old
								// text.
								int j = Werte.size() - 1;
								for (int i = 0; i < 39 && j >= 0; i++) {
									TextView textView = null;
									switch (i) {
										case 0 -> textView = findViewById(R.id.Text1);
										case 1 -> textView = findViewById(R.id.Text2);
										case 2 -> textView = findViewById(R.id.Text3);
										case 3 -> textView = findViewById(R.id.Text4);
										case 4 -> textView = findViewById(R.id.Text5);
										case 5 -> textView = findViewById(R.id.Text6);
										case 6 -> textView = findViewById(R.id.Text7);
										case 7 -> textView = findViewById(R.id.Text8);
										case 8 -> textView = findViewById(R.id.Text9);
										case 9 -> textView = findViewById(R.id.Text10);
										case 10 -> textView = findViewById(R.id.Text11);
										case 11 -> textView = findViewById(R.id.Text12);
										case 12 -> textView = findViewById(R.id.Text13);
										case 13 -> textView = findViewById(R.id.Text14);
										case 14 -> textView = findViewById(R.id.Text15);
										case 15 -> textView = findViewById(R.id.Text16);
										case 16 -> textView = findViewById(R.id.Text17);
										case 17 -> textView = findViewById(R.id.Text18);
										case 18 -> textView = findViewById(R.id.Text19);
										case 19 -> textView = findViewById(R.id.Text20);
										case 20 -> textView = findViewById(R.id.Text21);
										case 21 -> textView = findViewById(R.id.Text22);
										case 22 -> textView = findViewById(R.id.Text23);
										case 23 -> textView = findViewById(R.id.Text24);
										case 24 -> textView = findViewById(R.id.Text25);
										case 25 -> textView = findViewById(R.id.Text26);
										case 26 -> textView = findViewById(R.id.Text27);
										case 27 -> textView = findViewById(R.id.Text28);
										case 28 -> textView = findViewById(R.id.Text29);
										case 29 -> textView = findViewById(R.id.Text30);
										case 30 -> textView = findViewById(R.id.Text31);
										case 31 -> textView = findViewById(R.id.Text32);
										case 32 -> textView = findViewById(R.id.Text33);
										case 33 -> textView = findViewById(R.id.Text34);
										case 34 -> textView = findViewById(R.id.Text35);
										case 35 -> textView = findViewById(R.id.Text36);
										case 36 -> textView = findViewById(R.id.Text37);
										case 37 -> textView = findViewById(R.id.Text38);
										case 38 -> textView = findViewById(R.id.Text39);
									}

									// j moves only when a view was found, so a missing view passes
									// its entry on to the next slot.
									if (textView != null) {
										// An empty entry makes substring(1) throw; the catch below
										// logs it, and the remaining views stay unchanged.
										String s = Werte.get(j);
										// erstes Zeichen kennzeichnet Fehlermeldungen ("E")
										textView.setText(s.substring(1));
										if (s.startsWith(Allgemeine_Konstanten.Error)) {
											textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextFehler));
										} else {
											textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextLog));
										}
										j = j - 1;
									}
								}
							}
						} catch (Exception e) {
							MainApplication.Logger.error(TAG_Class + " Fehler bei SERVICE___to___MAIN____SendMessengerActivityMain  e:{}", e.toString());
						}
						break;


					// All three codes just close the activity; the two timers come from the delayed
					// messages posted in this class.
					case Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Start_Screen:
					case Allgemeine_Konstanten.SERVICE___to___MAIN____Beenden:
					case Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_Start_End:
						finish();
						break;


					default:
						// Unknown codes are only logged.
						MainApplication.Logger.error(TAG_Class + " Fehler bei SERVICE___to___MAIN____SendMessengerActivityMain  what:{}", msg.what);
				}
			} catch (Exception e) {
				MainApplication.Logger.error(TAG_Class + " Fehler bei switch e:{}", e.toString());

			}
			return true;
		}
	}

	//############################################################################################

	void send_to_Service(Message msg_) {
		// replyTo is set on every message so the service can answer on our messenger. Without a
		// connection the message is logged and dropped, and a RemoteException is logged as well.
		try {
			msg_.replyTo = messenger_owne;
			if (messenger_service != null) {
				messenger_service.send(msg_);
			} else {
				MainApplication.Logger.error(TAG_Class + "could not send to sytaVik, what:{} messenger_service == null", msg_.what);
			}
		} catch (RemoteException e) {
			MainApplication.Logger.error(TAG_Class + "exception sending to sytaVik, what:{}  e:{}", msg_.what, e.toString());
		}
	}
	//############################################################################################
	protected void askPermissions() {
		String[] permissions;
		// API 33+ asks for POST_NOTIFICATIONS, and below API 30 for external storage read and
		// write. API 30 to 32 passes one empty name, which onRequestPermissionsResult skips when
		// logging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			permissions = new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
		} else permissions = new String[]{""};

		ApiCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
	}


	//############################################################################################
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST ->
			{
				// An empty result array means the request was interrupted before the user
				// answered.
				if (grantResults.length == 0) {
					MainApplication.Logger.warn("Permission nOK");
					return;
				}
                // Logs each permission that was denied, skipping empty names.
                for (int i = 0; i < permissions.length; i++)
				{
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].isEmpty())
					{
						MainApplication.Logger.warn("Permission: {}  ist nicht garantiert", permissions[i]);
					}

				}
			}
		}
	}


	//############################################################################################
	protected boolean shouldAskPermissions() {
		// Runtime permissions exist from API 23.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	//################################
	private PackageInfo getPackageInfo() {
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo;
			// API 33 adds the PackageInfoFlags overload, and older levels use the int form; both
			// ask for no extra fields (0).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(0L);
				packageInfo = packageManager.getPackageInfo(getPackageName(), flags);
			} else {
				packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			}
			return packageInfo;
		} catch (PackageManager.NameNotFoundException e) {
			MainApplication.Logger.error(TAG_Class + "cannot get package name. e{}", e.getMessage());
			// A null result makes startServiceWatchdog skip starting the service.
			return null;
		}
	}

	//############################################################################################
	private void startServiceWatchdog() {
		PackageInfo pInfo = getPackageInfo();

		if (pInfo != null) {
			try {
				MainApplication.Logger.info("{} V{}", getResources().getString(R.string.app_name), pInfo.versionName);
				// Start Watchdog Service
				Intent startIntent = new Intent(this, Service_WatchDog.class);
				// The service receives the version in the VERSION extra and STARTFOREGROUND_ACTION
				// as its action; setPackage keeps the intent inside this app.
				startIntent.putExtra("VERSION", pInfo.versionName);
				startIntent.setAction(Allgemeine_Konstanten.ACTION.STARTFOREGROUND_ACTION);
				startIntent.setPackage(getPackageName());
				MainApplication.Logger.info("{} V{}    Android SDK: {} ({})", getResources().getString(R.string.app_name), pInfo.versionName, Build.VERSION.SDK_INT, Build.VERSION.RELEASE);

				// From API 26 the start goes through startForegroundService, which obliges the
				// service to call startForeground shortly after; earlier levels use plain
				// startService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ApiCompat.startForegroundService(this, startIntent);

				} else {
					startService(startIntent);
				}

			} catch (Exception e) {
				// Any failure to start, including one raised by the system, is only logged.
				MainApplication.Logger.error(TAG_Class + "cannot start service.");
			}
		}
	}


}
