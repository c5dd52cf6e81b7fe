/*
 * Robolectric tests that drive the audio player screen and its playback service together through
 * the shared Playback fixture. Each test builds the three-song media store, starts the player with
 * an intent, and lets the fixture hand the service its start. It then checks the views, the
 * service's media player, the saved playback preferences and the notification. Simulated time
 * comes from idling the main looper for set durations, so songs play on, end and repeat with no
 * real waiting. Two tests destroy and recreate the service mid-test to check what a fresh service
 * restores from the saved preferences.
 */
package nc.zimme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts with a fixture whose service
	 * and controller are still null.
	 */
	private final Playback pb = new Playback();
	/**
	 * The same application the fixture uses, so its shadow holds every service start, stop and
	 * binding the screens make.
	 */
	private final Application app = pb.app;

	@After
	public void destroyService() {
		// Tests that recreate the service leave the controller pointing at the newest one, and
		// that is the one destroyed here.
		pb.destroy();
	}

	private static String text(AudioPlayer a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Resource id the view's current drawable was inflated from, so assertions can compare it with
	 * R.drawable ids instead of bitmaps.
	 */
	private static int icon(AudioPlayer a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Assumes the view holds a BitmapDrawable, as both the decoded album art and the placeholder
	 * do here.
	 */
	private static Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/**
	 * A single-pointer event at (1, 1) with zero down and event times. The prev and next buttons
	 * are driven by DOWN and UP touches rather than performClick, because how long they are held
	 * changes what they do.
	 */
	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void playsQueueFromSongList() throws Exception {
		// Songs come back in _id order: Alpha One, Alpha Two, Beta One. Position 0 therefore
		// starts Alpha One.
		ArrayList<Song> songs = pb.library();
		AudioPlayer a = pb.startPlayer(pb.fromList(songs, 0)).get();
		assertEquals("Alpha One", text(a, R.id.tv_song));
		assertEquals("Ann", text(a, R.id.tv_artist));
		assertEquals("Alpha", text(a, R.id.tv_album));
		assertTrue(pb.service.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_pause, icon(a, R.id.btn_play));
		// 3.5 simulated seconds in, the played time shows whole seconds (0:03). Remaining is 200 −
		// 3.5 = 196.5 s, shown as -3:16.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals("0:03", text(a, R.id.tv_playedtime));
		assertEquals("-3:16", text(a, R.id.tv_remainingtime));
		// The seek bar's range is the song's duration in milliseconds, 200000 as registered for
		// the shadow media player.
		assertEquals(200000, ((SeekBar) a.findViewById(R.id.sb_seek)).getMax());
		// the album's art, cut to the view, and its reflection as tall as the control bar
		ImageView art = a.findViewById(R.id.iv_albumart);
		assertEquals(art.getHeight(), bitmap(art).getHeight());
		assertEquals(a.findViewById(R.id.vg_controlbar).getHeight(), bitmap(a.findViewById(R.id.iv_reflection)).getHeight());
		assertNotNull(Rect.getRect(1024, 1024, 1024, 1024)); // art and view as large: a crop, not the placeholder
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Playback posts exactly one notification.
		assertEquals(1, shadowOf(nm).size());

		// a tap on next plays the next song of the queue
		touch(a.findViewById(R.id.btn_next), MotionEvent.ACTION_DOWN);
		touch(a.findViewById(R.id.btn_next), MotionEvent.ACTION_UP);
		// Runs the tasks the tap posted to the main looper, so the service has switched songs and
		// the views have updated before the checks.
		Playback.idle();
		assertEquals("Alpha Two", text(a, R.id.tv_song));
		// Both the screen and the service's player must agree on the new song.
		assertEquals("Alpha Two", pb.service.mMediaPlayer.song.title);
		// play/pause
		a.findViewById(R.id.btn_play).performClick();
		Playback.idle();
		assertFalse(pb.service.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_play, icon(a, R.id.btn_play));
		a.findViewById(R.id.btn_play).performClick();
		Playback.idle();
		assertTrue(pb.service.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_pause, icon(a, R.id.btn_play));
		// dragging the seek bar to its middle seeks there
		SeekBar sb = a.findViewById(R.id.sb_seek);
		// Taps the bar at half its width and height. The bar's maximum is 200000, so the seek
		// should land near 100000.
		sb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sb.getWidth() / 2f, sb.getHeight() / 2f, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, sb.getWidth() / 2f, sb.getHeight() / 2f, 0));
		Playback.idle();
		// Allows 5000 ms either side of the midpoint of 200000.
		assertEquals(100000, pb.service.mMediaPlayer.getCurrentPosition(), 5000);
		// repeat off, one, all and shuffle, shown and kept for the next start
		assertEquals(R.drawable.btn_repeat_off, icon(a, R.id.btn_repeat));
		a.findViewById(R.id.btn_repeat).performClick();
		assertEquals(R.drawable.btn_repeat_one, icon(a, R.id.btn_repeat));
		a.findViewById(R.id.btn_repeat).performClick();
		assertEquals(R.drawable.btn_repeat_all, icon(a, R.id.btn_repeat));
		// The mode is read back with no idling, so the click must already have stored it in the
		// playback preferences.
		assertEquals(AudioPlayService.REPEAT_ALL, ZimlyApp.mPlaybackPrefs.getInt("mode_repeat", -1));
		assertEquals(R.drawable.btn_shuffle_off, icon(a, R.id.btn_shuffle));
		a.findViewById(R.id.btn_shuffle).performClick();
		assertEquals(R.drawable.btn_shuffle_on, icon(a, R.id.btn_shuffle));
		// Shuffle is kept the same way, under "mode_shuffle".
		assertTrue(ZimlyApp.mPlaybackPrefs.getBoolean("mode_shuffle", false));
	}

	@Test
	public void previousRestartsAfterFiveSecondsAndHoldOrSwipe() throws Exception {
		// Position 1 starts Alpha Two.
		AudioPlayer a = pb.startPlayer(pb.fromList(pb.library(), 1)).get();
		View prev = a.findViewById(R.id.btn_prev), next = a.findViewById(R.id.btn_next);
		// Six seconds played, past the five-second mark, so the first prev tap restarts the
		// current song instead of going back.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		touch(prev, MotionEvent.ACTION_DOWN);
		touch(prev, MotionEvent.ACTION_UP);
		Playback.idle();
		assertEquals("Alpha Two", text(a, R.id.tv_song));
		// Under a second into the restarted song.
		assertTrue(pb.service.mMediaPlayer.getCurrentPosition() < 1000);
		touch(prev, MotionEvent.ACTION_DOWN);
		touch(prev, MotionEvent.ACTION_UP);
		Playback.idle();
		// The second tap comes within five seconds of the restart, so it moves to the previous
		// song of the queue.
		assertEquals("Alpha One", text(a, R.id.tv_song));
		// holding next seeks ahead in the song
		touch(next, MotionEvent.ACTION_DOWN);
		// One simulated second of holding carries the position past 8000 ms, although Alpha One
		// had only just started.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(next, MotionEvent.ACTION_UP);
		Playback.idle();
		assertEquals("Alpha One", text(a, R.id.tv_song));
		assertTrue(pb.service.mMediaPlayer.getCurrentPosition() > 8000);
		// a swipe to the left plays the next song
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 200, 0));
		Playback.idle();
		assertEquals("Alpha Two", text(a, R.id.tv_song));
		// The song reached by swiping starts playing.
		assertTrue(pb.service.mMediaPlayer.isPlaying());
	}

	@Test
	public void endOfQueueStopsUnlessRepeatAll() throws Exception {
		ArrayList<Song> songs = pb.library();
		// Position 2 starts Beta One, the last song of the queue, on album Beta, which has no art.
		ActivityController<AudioPlayer> first = pb.startPlayer(pb.fromList(songs, 2));
		AudioPlayer a = first.get();
		// no art for this album: the placeholder picture
		assertEquals(320, bitmap(a.findViewById(R.id.iv_albumart)).getHeight());
		// repeat one: paused at 1:00 and played on, the song starts over from its start
		a.findViewById(R.id.btn_repeat).performClick();
		// Sixty seconds in, a pause and a resume. After that, 141 more seconds bring the total to
		// 201 s, just past the 200 s song.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		a.findViewById(R.id.btn_play).performClick();
		a.findViewById(R.id.btn_play).performClick();
		ShadowLooper.idleMainLooper(141, TimeUnit.SECONDS);
		assertEquals("Beta One", pb.service.mMediaPlayer.song.title);
		// Well under the 60 s position held before the end, so with repeat one the song started
		// over rather than going on.
		assertTrue(pb.service.mMediaPlayer.getCurrentPosition() < 60000);
		// The click steps from one to all. Another 201 s ends Beta One again, and the queue wraps
		// around to its first song, which keeps playing.
		a.findViewById(R.id.btn_repeat).performClick();
		ShadowLooper.idleMainLooper(201, TimeUnit.SECONDS);
		assertEquals("Alpha One", text(a, R.id.tv_song));
		assertTrue(pb.service.mMediaPlayer.isPlaying());
		// Closing the screen and the service stands in for the app being closed. The repeat mode
		// survives only in the playback preferences.
		first.destroy();
		pb.controller.destroy();

		// the next start keeps repeat all; turned off, the end of the queue stops
		pb.createService();
		a = pb.startPlayer(pb.fromList(songs, 2)).get();
		assertEquals(R.drawable.btn_repeat_all, icon(a, R.id.btn_repeat));
		// From all, the cycle wraps back to off.
		a.findViewById(R.id.btn_repeat).performClick();
		assertEquals(R.drawable.btn_repeat_off, icon(a, R.id.btn_repeat));
		// With repeat off, the end of the last song stops playback, the service stops itself and
		// the player screen finishes.
		ShadowLooper.idleMainLooper(201, TimeUnit.SECONDS);
		assertFalse(pb.service.mMediaPlayer.isPlaying());
		assertTrue(shadowOf(pb.service).isStoppedBySelf());
		assertTrue(a.isFinishing());
	}

	@Test
	public void artistShuffleRowTurnsShuffleOn() throws Exception {
		pb.library();
		// Looks up Ann's artist id. The artist screen takes the name as "param" and the id as
		// "extra".
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "artist = 'Ann'", null, null);
		c.moveToFirst();
		Intent open = new Intent(app, ArtistAlbumAndSongList.class).putExtra("param", "Ann").putExtra("extra", c.getLong(0));
		c.close();
		ActivityController<ArtistAlbumAndSongList> list = Robolectric.buildActivity(ArtistAlbumAndSongList.class, open).create();
		// The screen loads its lists off the main thread. This keeps running the main looper until
		// the progress view is gone.
		Playback.until(true, () -> list.get().findViewById(android.R.id.progress).getVisibility() == View.GONE);
		ArtistAlbumAndSongList artist = list.start().resume().visible().get();
		// Row 0 of the artist's song list is the shuffle row. Clicking it asks for the player to
		// start.
		shadowOf((ListView) artist.findViewById(R.id.songlist)).performItemClick(0);
		// Takes the intent the row click asked for and starts the player with it, as the system
		// would.
		AudioPlayer a = pb.startPlayer(shadowOf(artist).getNextStartedActivity()).get();
		assertTrue(pb.service.mIsShuffle);
		assertEquals(R.drawable.btn_shuffle_on, icon(a, R.id.btn_shuffle));
	}

	@Test
	public void menuAddsSongToPlaylistsAndOffersMainMenuAndQuit() throws Exception {
		ArrayList<Song> songs = pb.library();
		ContentValues cv = new ContentValues();
		cv.put("name", "Road");
		// Inserted directly into the media store before the player opens, so the add dialog lists
		// Road after its create entry.
		Uri road = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);
		Playlists.smHandler = null; // no playlists screen of another test is open
		// Position 1 plays Alpha Two.
		AudioPlayer a = pb.startPlayer(pb.fromList(songs, 1)).get();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Started from a list with a position, the player hides its Main menu entry.
		assertFalse(menu.findItem(R.id.menu).isVisible());
		// to an existing playlist, then to a new one
		shadowOf(a).clickMenuItem(R.id.add);
		// Item 1 is the existing Road playlist. Item 0, used next, opens the dialog that names a
		// new playlist.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(a).clickMenuItem(R.id.add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Playback.idle();
		PlaylistEditingTest.createPlaylist("New");
		// Playlists are listed in _id order, so Road, created first, comes before New.
		assertEquals("[Road: Alpha Two, New: Alpha Two]", members());

		// a fresh service restores the saved queue under shuffle: position 1 plays the third song
		Playback.until(false, () -> !ZimlyApp.mPrefs.getString("serializedList", "").isEmpty());
		pb.controller.destroy();
		pb.createService();
		// Written after the new service is created, so the service must read them only when the
		// player starts it. commit() writes them at once. With random list 0:2:1, position 1 maps
		// to song index 2, Beta One.
		ZimlyApp.mPlaybackPrefs.edit().putBoolean("mode_shuffle", true).putString("random_list", "0:2:1").commit();
		// started without a position (the notification, the now-playing bar): Main menu shows
		a = pb.startPlayer(new Intent(app, AudioPlayer.class)).get();
		assertEquals("Beta One", text(a, R.id.tv_song));
		menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Started with no position, the player shows its Main menu entry.
		assertTrue(menu.findItem(R.id.menu).isVisible());
		// a new playlist gets the song playing
		shadowOf(a).clickMenuItem(R.id.add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Playback.idle();
		PlaylistEditingTest.createPlaylist("Shuffled");
		// The new playlist gets Beta One, the song playing under shuffle. The two earlier entries
		// stay unchanged.
		assertEquals("[Road: Alpha Two, New: Alpha Two, Shuffled: Beta One]", members());
		// Quit starts Finalizing, stops the service and finishes the player screen.
		shadowOf(a).clickMenuItem(R.id.quit);
		assertEquals(Finalizing.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AudioPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * Lists every member of every playlist as "name: title", playlists in _id order, for example
	 * "[Road: Alpha Two, New: Alpha Two]". An empty store gives "[]".
	 */
	private String members() {
		ArrayList<String> out = new ArrayList<String>();
		Cursor p = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id", "name" }, null, null, "_id");
		while (p.moveToNext()) {
			// Each playlist's members are read from its own Members URI on the "external" volume.
			// Each member cursor is closed before moving on.
			Cursor m = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", p.getLong(0)),
					new String[] { "title" }, null, null, null);
			while (m.moveToNext())
				out.add(p.getString(1) + ": " + m.getString(0));
			m.close();
		}
		p.close();
		return out.toString();
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeListsAlbumTracksAndFlips() throws Exception {
		// The "land" qualifier makes the player inflate its landscape layout, which lists the
		// album's tracks.
		ActivityController<AudioPlayer> player = pb.startPlayer(pb.fromList(pb.library(), 0));
		AudioPlayer a = player.get();
		LinearLayout list = a.findViewById(R.id.vg_albumlist);
		// Album Alpha has two tracks. The list fills off the main thread, so this waits with the
		// looper running.
		Playback.until(true, () -> list.getChildCount() == 2);
		assertEquals("2", ((TextView) list.getChildAt(1).findViewById(R.id.album_track_number)).getText());
		assertEquals("Alpha Two", ((TextView) list.getChildAt(1).findViewById(R.id.album_track_name)).getText());
		// the rotate button turns the info side to the track list
		View front = a.findViewById(R.id.vg_album_info_front), back = a.findViewById(R.id.vg_album_info_back);
		assertEquals(View.GONE, back.getVisibility());
		a.findViewById(R.id.btn_rotate).performClick();
		// Two simulated seconds let the flip finish before the visibilities are read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, front.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_rotate_album).getVisibility());
		// a tap on a track plays it
		list.getChildAt(1).performClick();
		// The track click asks for a service start. This hands that start to the service.
		pb.passStart();
		assertEquals("Alpha Two", pb.service.mMediaPlayer.song.title);
		assertEquals("Alpha Two", text(a, R.id.tv_song));
		// and the album button turns back
		a.findViewById(R.id.btn_rotate_album).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(View.GONE, back.getVisibility());
		// turned to portrait: the same song plays on, shown in the portrait layout
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		RuntimeEnvironment.setQualifiers("+port");
		// with target SDK 10 the device counts the screen size change as handled: only the orientation is reported
		player.configurationChange(app.getResources().getConfiguration(), app.getResources().getDisplayMetrics(),
				ActivityInfo.CONFIG_ORIENTATION);
		Playback.idle();
		// A different instance means the screen was relaunched rather than updated in place.
		if (player.get() != a)
			pb.passStart(); // a relaunched screen hands the service its launch intent again
		a = player.get();
		assertEquals("Alpha Two", pb.service.mMediaPlayer.song.title);
		// Past 4000 ms, so the song played on through the rotation rather than starting over.
		assertTrue(pb.service.mMediaPlayer.getCurrentPosition() > 4000);
		assertEquals("Alpha Two", text(a, R.id.tv_song));
		// The portrait layout has no album track list.
		assertNull(a.findViewById(R.id.vg_albumlist));
	}
}
