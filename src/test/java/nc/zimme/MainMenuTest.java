/*
 * Tests the main menu, settings and quit screens, built directly with Robolectric. The menu's
 * buttons must open their screens in order, and the power button must also stop the playback
 * service and finish the menu. Setting changes made in Preferences must reach every open window at
 * once: full screen, and keep-screen-on set always, while charging (following battery broadcasts)
 * or by the system timeout. Finalizing must finish both itself and the menu and stop the player.
 * The private helpers find a preference by key, click it, and pick a row of its list dialog.
 */
package nc.zimme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachButtonOpensItsScreenAndPowerStopsThePlayer() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		int[] buttons = { R.id.btn_audio, R.id.btn_video, R.id.btn_prefs, R.id.btn_power };
		Class<?>[] screens = { TabListAudio.class, VideoList.class, Preferences.class, Finalizing.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// After the power button, the service stop is recorded and the menu is finishing.
		assertEquals(AudioPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void settingsApplyAtOnceToEveryOpenWindow() {
		Robolectric.buildActivity(MainMenu.class).setup().destroy(); // the last window closed, then the app is opened again
		// A second window, kept open while the settings screen changes things.
		Window menu = Robolectric.buildActivity(MainMenu.class).setup().get().getWindow();
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceScreen screen = prefs.getPreferenceScreen();

		// Clicking the full-screen preference toggles it. The flag must appear on both windows
		// without any restart, and the second click clears it from both.
		click(screen, app.getString(R.string.prefs_display_key_full_screen));
		assertTrue(has(menu, LayoutParams.FLAG_FULLSCREEN) && has(prefs.getWindow(), LayoutParams.FLAG_FULLSCREEN));
		click(screen, app.getString(R.string.prefs_display_key_full_screen));
		assertFalse(has(menu, LayoutParams.FLAG_FULLSCREEN) || has(prefs.getWindow(), LayoutParams.FLAG_FULLSCREEN));

		chooseTimeout(screen, 2); // always
		assertTrue(has(menu, LayoutParams.FLAG_KEEP_SCREEN_ON));

		chooseTimeout(screen, 1); // while charging: follows the battery broadcast
		// With "while charging", a discharging status clears keep-screen-on.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
		ShadowLooper.idleMainLooper();
		assertFalse(has(menu, LayoutParams.FLAG_KEEP_SCREEN_ON));
		// The next battery broadcast sets the flag again on both windows.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", android.os.BatteryManager.BATTERY_PLUGGED_USB));
		ShadowLooper.idleMainLooper();
		assertTrue(has(menu, LayoutParams.FLAG_KEEP_SCREEN_ON) && has(prefs.getWindow(), LayoutParams.FLAG_KEEP_SCREEN_ON));

		chooseTimeout(screen, 0); // the system's timeout
		assertFalse(has(menu, LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void quitClosesEveryWindowAndStopsThePlayer() throws InterruptedException {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Finalizing finalizing = Robolectric.buildActivity(Finalizing.class).setup().get();
		// Finalizing does its work off the main thread. This polls up to 100 times at 50 ms, about
		// five seconds, running the main looper each pass.
		for (int i = 0; i < 100 && !menu.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(menu.isFinishing());
		assertTrue(finalizing.isFinishing());
		assertEquals(AudioPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private static boolean has(Window w, int flag) {
		// True when the flag's bit is set in the window's layout flags.
		return (w.getAttributes().flags & flag) != 0;
	}

	/**
	 * Finds the preference by key in the screen's root adapter and clicks it by adapter position,
	 * then runs the main looper so listeners take effect. Throws AssertionError if no preference
	 * has the key.
	 */
	private static void click(PreferenceScreen screen, String key) {
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			Object item = screen.getRootAdapter().getItem(i);
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				screen.onItemClick(null, null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * The timeout preference opens a list dialog. The choice is the row index: 0 is the system
	 * timeout, 1 is while charging, 2 is always.
	 */
	private void chooseTimeout(PreferenceScreen screen, int choice) {
		click(screen, app.getString(R.string.prefs_display_key_screen_timeout));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(choice);
		ShadowLooper.idleMainLooper();
	}
}
