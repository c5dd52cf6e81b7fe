/*
 * Robolectric tests of how the audio player service reacts to headset plugs, phone call states,
 * shared storage, media buttons, a restart with no intent and the scrobbler settings. A Playback
 * instance is the source of the application, song library and service used here, and
 * destroyService tears it down after each test. The tests drive the service through broadcasts,
 * direct onStartCommand calls and pause and play calls. They then check whether the player is
 * playing, which song it holds, the queue size and the broadcasts that were sent.
 */
package nc.zimme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import nc.zimme.mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayServiceTest {
	private final Playback pb = new Playback();
	private final Application app = pb.app;

	@After
	public void destroyService() {
		pb.destroy();
	}

	/** Starts the service with the queue as the player does. */
	private AudioPlayService play(int position) throws Exception {
		ArrayList<Song> songs = pb.library();
		// The intent has "from" 0 together with the queue and a start position; the start id is 1.
		pb.createService().onStartCommand(new Intent(app, AudioPlayService.class).putExtra("from", 0)
				.putExtra("songs", songs).putExtra("position", position), 0, 1);
		Playback.idle();
		// Every test that uses this helper begins with the player actually playing.
		assertTrue(pb.service.mMediaPlayer.isPlaying());
		return pb.service;
	}

	/** Headset plugged (1) or unplugged (0), then a second of playing time. */
	private void headset(int state) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void call(TelephonyManager tm, int state) {
		shadowOf(tm).setCallState(state);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private void pref(int key, int value) {
		// Both the preference key and its value are string resources resolved through the
		// application.
		ZimlyApp.mPrefs.edit().putString(app.getString(key), app.getString(value)).commit();
	}

	private void button(int keyCode) {
		// Only an ACTION_DOWN event is sent, and RemoteControlReceiver acts only on ACTION_DOWN,
		// turning play/pause, next and previous into the widget's "from" codes.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		Playback.idle();
	}

	/** The scrobbler broadcasts sent so far: "state track" for each. */
	private String scrobbles(String action) {
		ArrayList<String> out = new ArrayList<String>();
		// The shadow keeps every broadcast the application has sent so far, in the order they were
		// sent, so this list grows across the whole test.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				out.add(i.getIntExtra("state", -1) + " " + i.getStringExtra("track"));
		return out.toString();
	}

	@Test
	public void headsetCallsScrobblerMediaCardAndMediaButtons() throws Exception {
		pref(R.string.prefs_other_key_scrobble, R.string.prefs_other_scrobble_value_simplelastfm);
		AudioPlayService s = play(1);
		headset(1);
		headset(0);
		// Unplugging pauses the player and plugging the headset back in resumes it.
		assertFalse(s.mMediaPlayer.isPlaying());
		headset(1);
		assertTrue(s.mMediaPlayer.isPlaying());
		TelephonyManager tm = (TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and an answered call both pause the player, and the idle state resumes it.
		call(tm, TelephonyManager.CALL_STATE_RINGING);
		assertFalse(s.mMediaPlayer.isPlaying());
		call(tm, TelephonyManager.CALL_STATE_IDLE);
		assertTrue(s.mMediaPlayer.isPlaying());
		call(tm, TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(s.mMediaPlayer.isPlaying());
		call(tm, TelephonyManager.CALL_STATE_IDLE);
		// the media card shared with a computer stops playback
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, Uri.parse("file:///sdcard")));
		Playback.idle();
		assertFalse(s.mMediaPlayer.isPlaying());
		// Shared storage is expected both to stop the player and to make the service stop itself.
		assertTrue(shadowOf(s).isStoppedBySelf());
		String track = " Alpha Two";
		// Every entry carries the title of the song at queue position 1, and the list holds one
		// entry per broadcast sent during the steps above.
		assertEquals("[0" + track + ", 2" + track + ", 1" + track + ", 2" + track + ", 1" + track + ", 2" + track + ", 1"
				+ track + ", 2" + track + ", 3" + track + "]", scrobbles("com.adam.aslfms.notify.playstatechanged"));
		// The test waits until the queue has been saved to the preferences, because the new
		// service below rebuilds its queue from that saved list.
		Playback.until(false, () -> !ZimlyApp.mPrefs.getString("serializedList", "").isEmpty());

		// a fresh service started by a media button rebuilds the saved queue at its position
		pb.controller.destroy();
		// A new service is created for the restart; the earlier controller was destroyed on the
		// line above.
		s = pb.createService();
		button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		pb.passStart();
		// The rebuilt queue holds all three songs and sits at the saved song, Alpha Two.
		assertEquals(3, s.mSongs.size());
		assertEquals("Alpha Two", s.mMediaPlayer.song.title);
		assertTrue(s.mMediaPlayer.isPlaying());
		button(KeyEvent.KEYCODE_MEDIA_NEXT);
		pb.passStart();
		// Next moves to Beta One, previous goes back, and a second play/pause pauses the player.
		assertEquals("Beta One", s.mMediaPlayer.song.title);
		button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		pb.passStart();
		assertEquals("Alpha Two", s.mMediaPlayer.song.title);
		button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		pb.passStart();
		assertFalse(s.mMediaPlayer.isPlaying());
	}

	@Test
	public void restartWithoutIntentAndRestoreOfAQueueWithSongsGone() throws Exception {
		ArrayList<Song> songs = pb.library();
		// The saved queue is written as ids each preceded by ":", with a saved position of 2,
		// shuffle on and a shuffle map.
		ZimlyApp.mPrefs.edit().putString("serializedList", ":" + songs.get(0).id + ":" + songs.get(1).id + ":" + songs.get(2).id).commit();
		ZimlyApp.mPlaybackPrefs.edit().putInt("playing_position", 2).putBoolean("mode_shuffle", true).putString("random_list", "1:0:2").commit();
		// the system restarts a killed service with no intent
		AudioPlayService s = pb.createService();
		// A null intent stands for the system restarting a killed service, and the service must
		// accept it.
		s.onStartCommand(null, 0, 1);
		// the widget's play before the media scanner has put the songs back restores nothing, the next one the queue
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The provider was only registered on the line above and has no songs yet, so this play is
		// expected to restore nothing.
		s.onStartCommand(new Intent(app, AudioPlayService.class).putExtra("from", AudioPlayService.FROM_WIDGET_PLAY), 0, 2);
		// The songs come back here, much as the media scanner would put them back.
		pb.library();
		// Beta One was deleted: the saved position 2 and the shuffle map are past the queue's end
		app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = 'Beta One'", null);
		// With Beta One deleted the queue has 2 songs, so the saved position 2 and the shuffle map
		// point past its end, and play is expected to start at Alpha One.
		s.onStartCommand(new Intent(app, AudioPlayService.class).putExtra("from", AudioPlayService.FROM_WIDGET_PLAY), 0, 3);
		Playback.idle();
		assertEquals(2, s.mSongs.size());
		assertTrue(s.mMediaPlayer.isPlaying());
		assertEquals("Alpha One", s.mMediaPlayer.song.title);
	}

	@Test
	public void headsetResumesOnlyAPauseItCausedWhenAllowed() throws Exception {
		AudioPlayService s = play(0);
		headset(1);
		// After a pause by the user, a later unplug and replug must not resume the player.
		s.pause("by_user");
		headset(0);
		headset(1);
		assertFalse(s.mMediaPlayer.isPlaying());
		s.play();
		// With auto-resume off, unplugging still pauses the player but plugging back in does not
		// resume it.
		ZimlyApp.mPrefs.edit().putBoolean(app.getString(R.string.prefs_key_headset_auto_resume), false).commit();
		headset(0);
		assertFalse(s.mMediaPlayer.isPlaying());
		headset(1);
		assertFalse(s.mMediaPlayer.isPlaying());
		s.play();
		// With auto-stop off as well, unplugging no longer pauses the player.
		ZimlyApp.mPrefs.edit().putBoolean(app.getString(R.string.prefs_key_headset_auto_stop), false).commit();
		headset(0);
		assertTrue(s.mMediaPlayer.isPlaying());
	}

	@Test
	public void scrobbleDroidGetsPlayingStateAndSongId() throws Exception {
		pref(R.string.prefs_other_key_scrobble, R.string.prefs_other_scrobble_value_scrobbledroid);
		AudioPlayService s = play(2);
		s.pause("by_user");
		ArrayList<String> out = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("net.jjc1138.android.scrobbler.action.MUSIC_STATUS".equals(i.getAction()))
				out.add(i.getBooleanExtra("playing", false) + " " + i.getIntExtra("id", 0));
		// Two broadcasts are expected, playing true and then false, both carrying the id of the
		// song at queue position 2.
		assertEquals("[true " + s.mSongs.get(2).id + ", false " + s.mSongs.get(2).id + "]", out.toString());
	}
}
