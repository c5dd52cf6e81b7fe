/*
 * Stand-in for the device's tab framework: Android embeds each tab's activity in a TabActivity
 * through LocalActivityManager (ActivityThread.startActivityNow), which Robolectric cannot run,
 * and Robolectric replaces TabActivity, TabHost and TabSpec by fakes with no TabWidget.
 * These shadows let the real TabActivity, TabHost and TabSpec run, and start each tab's activity
 * with Robolectric (created, started, resumed) to hand its window to the TabHost, as the
 * device does. A test that starts a TabActivity lists them in @Config(shadows = ...).
 */
package nc.zimme.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class TabEmbedding {

	/** The real TabActivity: its content is the framework's tab layout with a TabWidget. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** The real TabHost. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The real TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Starts a tab's activity once per tab id and returns its window. */
	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		private final HashMap<String, Activity> mStarted = new HashMap<String, Activity>();
		private Activity mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			mCurrent = mStarted.get(id);
			if (mCurrent == null) {
				Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				mCurrent = Robolectric.buildActivity(c, intent).create().start().postCreate(null).resume().get();
				mStarted.put(id, mCurrent);
			}
			return mCurrent.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent;
		}
	}
}
