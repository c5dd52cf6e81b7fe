/*
 * Keeps app-wide state for the activities that register their windows, and applies the display
 * preferences to each window. onCreate loads both preference stores and registers a battery
 * receiver. Each battery broadcast records the charge status in a static field and reapplies the
 * screen-timeout rule to every tracked window. addWindow and removeWindow add and remove windows
 * from the list. When the list becomes empty, they drop the battery and remote-control
 * registrations, and they register them again when the first window is added back.
 */
package nc.zimme;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import java.util.ArrayList;

public class ZimlyApp extends Application {



	public static SharedPreferences mPrefs;
	public static SharedPreferences mPlaybackPrefs;

	private ArrayList<Window> windows;

	/**
	 * Holds a BatteryManager status constant, or 0 until the first battery broadcast arrives.
	 * setScreenTimeout reads it for the "charging" preference.
	 */
	public static int statusBatteryPlugged;
	private Reflection reflect;

	/**
	 * Stays 0 unless the Reflection check in onCreate reports Eclair or later.
	 */
	public int mFlagShowWhenLocked;

	/**
	 * Maps the broadcast status one-to-one onto statusBatteryPlugged. A value outside the five
	 * cases, including the -1 default, leaves the previous status in place.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {

			String action = i.getAction();
			Log.d("tag", "bcast action: " + action);

			if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int state = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

				switch(state) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					statusBatteryPlugged = BatteryManager.BATTERY_STATUS_UNKNOWN;
					Log.d("tag", "BATTERY_STATUS_UNKNOWN isBatteryPlugged: " + statusBatteryPlugged);
					break;

				case BatteryManager.BATTERY_STATUS_CHARGING:
					statusBatteryPlugged = BatteryManager.BATTERY_STATUS_CHARGING;
					Log.d("tag", "BATTERY_STATUS_CHARGING isBatteryPlugged: " + statusBatteryPlugged);
					break;

				case BatteryManager.BATTERY_STATUS_FULL:
					statusBatteryPlugged = BatteryManager.BATTERY_STATUS_FULL;
					Log.d("tag", "BATTERY_STATUS_FULL  isBatteryPlugged: " + statusBatteryPlugged);
					break;

				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					statusBatteryPlugged = BatteryManager.BATTERY_STATUS_DISCHARGING;
					Log.d("tag", "BATTERY_STATUS_DISCHARGING  isBatteryPlugged: " + statusBatteryPlugged);
					break;

				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					statusBatteryPlugged = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
					Log.d("tag", "BATTERY_STATUS_NOT_CHARGING  isBatteryPlugged: " + statusBatteryPlugged);
					break;
				}
				// Reapplies only the timeout flag, since fullscreen does not depend on battery
				// state.
				for(Window w: windows)
					setScreenTimeout(w);
			}
		}
	};

	@SuppressWarnings("unused")
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("tag", "ZimlyApp 1.4.3 start");



		// The list must exist before registerReceiver below. ACTION_BATTERY_CHANGED is sticky, so
		// the receiver can run at once and iterate the windows.
		windows = new ArrayList<Window>();
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPlaybackPrefs = getSharedPreferences(Constants.PREFS_PLAYINFO, Context.MODE_PRIVATE);

		//Check for batteryplugged
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryReceiver, batteryFilter);
		//Set reflection for handling >= 2.0 features
		reflect = new Reflection(this);

		//Check for >= 2.0
		if(reflect.isEclair()) {
			mFlagShowWhenLocked = LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		}

		if(reflect.isFroyo()) {
			Log.d("tag", "Running Froyo or higher");
			reflect.registerRemoteControl();
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d("tag", "ZimlyApp terminated");
	}

	public void addWindow(Window window) {
		// The first window after the last one closed registers again what removeWindow dropped.
		// The receiver is dropped first so the one registered in onCreate is not doubled.
		if(windows.size() == 0) {
			unregisterReceiverSafe(mBatteryReceiver);
			registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			reflect.registerRemoteControl();
		}
		windows.add(window);
		applySettingsToWindow(window);
	}

	public void removeWindow(Window window) {
		windows.remove(window);

		// Once the last window is gone, battery updates and remote-control registration are
		// dropped until addWindow registers them again.
		if(windows.size() == 0) {
			unregisterReceiverSafe(mBatteryReceiver);
			reflect.unregisterRemoteControl();
		}
	}

	/**
	 * Each tracked window's context is cast to Activity, so only activity windows may be passed to
	 * addWindow.
	 */
	public void killApp() {
		stopService(new Intent(ZimlyApp.this, AudioPlayService.class));

		for(Window w: windows) {
			Activity activity = (Activity)w.getContext();
			activity.finish();
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * Swallowing it lets addWindow and removeWindow unregister without tracking state.
	 */
	public void unregisterReceiverSafe(BroadcastReceiver receiver) {
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {			
		}
	}

	public void applyApplicationWidePrefs(){
		for(Window w: windows)
			applySettingsToWindow(w);
	}



	private void applySettingsToWindow(Window w) {

		setFullScreen(w);
		setScreenTimeout(w);
	}

	//PREFERENCES MANAGEMENT
	public void setFullScreen(Window w) {

		// Sets or clears the flag every time, so turning the preference off also undoes an earlier
		// fullscreen setting.
		if(mPrefs.getBoolean(getString(R.string.prefs_display_key_full_screen), false))
			w.addFlags(LayoutParams.FLAG_FULLSCREEN);
		else 
			w.clearFlags(LayoutParams.FLAG_FULLSCREEN);
	}

	public void setScreenTimeout(Window w) {
		String defValue = getString(R.string.prefs_display_screen_timeout_value_auto);

		String prefKey = getString(R.string.prefs_display_key_screen_timeout);

		Log.d("tag", "mPrefs: " + mPrefs.getString(prefKey, defValue));
		Log.d("tag", "isBatteryPlugged: " + statusBatteryPlugged);
		// A stored value matching none of the three options leaves the window's keep-screen-on
		// flag unchanged.
		if(mPrefs.getString(prefKey, defValue).equals(getString(R.string.prefs_display_screen_timeout_value_auto)))
			w.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		else if(mPrefs.getString(prefKey, defValue).equals(getString(R.string.prefs_display_screen_timeout_value_charging))) {

			// Any status other than DISCHARGING keeps the screen on. This includes FULL,
			// NOT_CHARGING, UNKNOWN and the initial 0. For example, status 3 clears the flag,
			// while status 5 sets it.
			if(statusBatteryPlugged != BatteryManager.BATTERY_STATUS_DISCHARGING)
				w.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				w.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
		else if(mPrefs.getString(prefKey, defValue).equals(getString(R.string.prefs_display_screen_timeout_value_always)))
			w.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Math.random returns a value in [0,1), so the index lies in 0..length-1. For example, length
	 * 4 and random 0.73 give 2.92, which truncates to 2. An empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int randomPhrase(int[] list) {
		int size = list.length;
		double random = Math.random();//Generates a number between 0 and 1
		return list[(int)(random*(size))];
	}




}
