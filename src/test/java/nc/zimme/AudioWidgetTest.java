/*
 * Checks the home-screen widget against the playback service. The service is started directly with
 * the fixture's songs, and a widget is created through Robolectric's app widget manager shadow,
 * with the project's WidgetHost shadow installed. Its title, artist and play icon are then checked
 * as the service pauses, plays and skips. After the widget is rebuilt from the last pushed views,
 * each button must ask for a service start carrying its own "from" code, and the info area must
 * open the player.
 */
package nc.zimme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nc.zimme.widgethost.WidgetHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class AudioWidgetTest {
	/**
	 * A new fixture per test, so each test gets its own service.
	 */
	private final Playback pb = new Playback();
	private final Application app = pb.app;

	@After
	public void destroyService() {
		pb.destroy();
	}

	private static String text(View w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	/**
	 * Resource id of the play button's current drawable, compared with the widget icon ids.
	 */
	private static int icon(View w) {
		return shadowOf(((ImageView) w.findViewById(R.id.widget_btn_play)).getDrawable()).getCreatedFromResId();
	}

	/** The "from" code of the service start a click on the widget's view asks for. */
	private int click(View w, int id) {
		w.findViewById(id).performClick();
		Playback.idle();
		// Reads the "from" extra of the next recorded service start. The -1 default makes a start
		// without the extra fail the comparison.
		return shadowOf(app).getNextStartedService().getIntExtra("from", -1);
	}

	@Test
	public void showsThePlayerAndDrivesIt() throws Exception {
		// Started the way a song list starts it ("from" 0, the songs and position 1), so Alpha Two
		// plays.
		pb.createService().onStartCommand(new Intent(app, AudioPlayService.class).putExtra("from", 0)
				.putExtra("songs", pb.library()).putExtra("position", 1), 0, 1);
		Playback.idle();
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int id = host.createWidget(AudioWidget.class, R.layout.widget_audio_default);
		View w = host.getViewFor(id);
		assertEquals("Alpha Two", text(w, R.id.widget_tv_song_title));
		assertEquals(R.drawable.widget_ic_pause, icon(w));
		pb.service.pause("by_user");
		Playback.idle();
		assertEquals(R.drawable.widget_ic_play, icon(w));
		pb.service.play();
		// Play, then next, moves from Alpha Two to Beta One by Bob, with the pause icon back.
		pb.service.playNext();
		Playback.idle();
		assertEquals("Beta One", text(w, R.id.widget_tv_song_title));
		assertEquals("Bob", text(w, R.id.widget_tv_artist));
		assertEquals(R.drawable.widget_ic_pause, icon(w));
		// the home screen rebuilds the widget from the views last pushed (turned, restarted): its buttons still work
		host.reconstructWidgetViewAsIfPhoneWasRotated(id);
		w = host.getViewFor(id);
		assertEquals("Beta One", text(w, R.id.widget_tv_song_title));

		assertEquals(AudioPlayService.FROM_WIDGET_PLAY, click(w, R.id.widget_btn_play));
		assertEquals(AudioPlayService.FROM_WIDGET_PREV, click(w, R.id.widget_btn_prev));
		assertEquals(AudioPlayService.FROM_WIDGET_NEXT, click(w, R.id.widget_btn_next));
		// The info area opens the player screen instead of starting the service.
		w.findViewById(R.id.widget_vg_info).performClick();
		assertEquals(AudioPlayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
