/*
 * Drives the video player through three scenarios. In the first, Hues resumes from its bookmark,
 * shows captions and writes the bookmark on pause; it then comes back to the paused spot and
 * leaves for the main menu. In the second, headset broadcasts pause and resume Bars. In the third,
 * videos opened by VIEW have no previous or next button, and a file that cannot play gives the
 * error dialog. tap produces the player's intent by clicking a row of a real VideoList, so the
 * fixture must be set up before it is called. surface must follow each setup or restart, because
 * the player waits for its surface before loading. The last part of the first test checks caption
 * lookup in a long subtitle file directly.
 */
package nc.zimme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resumesFromTheBookmarkShowsTheCaptionAndSavesTheBookmarkOnPause() throws Exception {
		VideoFixture videos = new VideoFixture(tmp.getRoot());
		// The intent comes from a real tap, so it carries the same position and videolist extras
		// the list puts there.
		ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, tap(1)).setup(); // Hues
		VideoPlayer player = surface(controller.get());

		AlertDialog resume = (AlertDialog) ShadowDialog.getLatestDialog();
		// The Hues row's bookmark of 90000 ms is asked about as 1:30.
		assertEquals("Resume from 1:30?", shadowOf(resume).getMessage().toString());
		// the preparing thread waits for the answer
		VideoFixture.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(VideoPlayer.class.getName() + "$"))));
		// The answer is clicked only once some thread running code in one of VideoPlayer's nested
		// classes is in WAITING state.
		resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VideoFixture.await(() -> text(player, R.id.tv_subtitle).length() > 0);

		assertEquals("Hues", text(player, R.id.tv_title));
		assertEquals("초록으로 바뀝니다", text(player, R.id.tv_subtitle)); // the caption from 1:20 to 1:50
		// Played time 1:30 matches the 90000 ms bookmark that was accepted.
		assertEquals("1:30", text(player, R.id.tv_playedtime));
		// the last caption, from 2:30 to the closing SYNC at 2:50, shows too
		ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
		// Seventy seconds of looper time from 1:30 reach 2:40, inside the last caption's 2:30 to
		// 2:50 span.
		assertEquals("보라", text(player, R.id.tv_subtitle));
		ImageButton play = (ImageButton) player.findViewById(R.id.btn_video_play);
		// While playing, the button shows the pause drawable; a click pauses and swaps in the play
		// drawable.
		assertEquals(R.drawable.btn_video_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.btn_video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		controller.pause(); // leaving writes the position as the bookmark
		int bookmark;
		try (Cursor c = player.getContentResolver().query(ContentUris.withAppendedId(VideoList.URI, videos.huesId), new String[] { "bookmark" }, null, null, null)) {
			c.moveToFirst();
			// The expected 160000 ms is 90000 plus the 70000 played, with 1000 ms allowed either
			// way.
			assertEquals(160000, c.getInt(0), 1000);
			bookmark = c.getInt(0);
		}
		// coming back to the same screen, the video waits where it was left
		controller.stop().restart().resume();
		// After the restart the surface has to be created again before loading ends.
		surface(player);
		VideoFixture.await(() -> player.findViewById(R.id.vg_loading).getVisibility() == View.GONE);
		// The seek bar's progress equals the stored bookmark number itself, so the bar is scaled
		// in milliseconds.
		assertEquals(bookmark, ((SeekBar) player.findViewById(R.id.sb_seek)).getProgress());

		RoboMenu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		// On the player, the options menu shows menu and quit but hides add.
		assertTrue(menu.findItem(R.id.menu).isVisible() && menu.findItem(R.id.quit).isVisible() && !menu.findItem(R.id.add).isVisible());
		// Choosing menu starts MainMenu and finishes the player.
		shadowOf(player).clickMenuItem(R.id.menu);
		assertEquals(MainMenu.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());

		// a long movie: 36 minutes in, among a thousand captions, the one showing is found
		StringBuilder smi = new StringBuilder();
		for (int i = 0; i <= 1000; i++)
			smi.append("<SYNC Start=" + i * 3000 + "><P Class=KRCC>" + (i < 1000 ? "c" + i : "&nbsp;") + "\n");
		Files.write(new File(tmp.getRoot(), "long.smi").toPath(), (smi + "</BODY>").getBytes());
		Subtitle subtitle = new Subtitle();
		// parsing is given the .mp4 path, and the captions come from long.smi written beside it.
		subtitle.parsing(new File(tmp.getRoot(), "long.mp4").getPath());
		// 2160500 / 3000 = 720.17, so the caption that started at 2160000, c720, is the one
		// showing. The second argument, 3000000, equals the closing SYNC's start.
		assertEquals("c720", subtitle.searchCaption(2160500, 3000000));
	}

	@Test
	public void unpluggingTheHeadsetPausesTheVideoAndPluggingItBackResumesIt() throws Exception {
		new VideoFixture(tmp.getRoot());
		// Bars has bookmark 0, so no resume question comes; the pause drawable appearing means
		// playback has started.
		VideoPlayer player = surface(Robolectric.buildActivity(VideoPlayer.class, tap(0)).setup().get()); // Bars, no bookmark
		ImageButton play = (ImageButton) player.findViewById(R.id.btn_video_play);
		VideoFixture.await(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.btn_video_pause);

		// Plugging in, playing one second of looper time and then unplugging makes the unplug
		// pause the video.
		player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.btn_video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		// plugged back in, the video plays on from where the unplug paused it
		player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.btn_video_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		// The second played before the unplug shows as 0:01, so playback continued from the
		// unplug's position rather than restarting.
		assertEquals("0:01", text(player, R.id.tv_playedtime));
		// paused by the user, it stays paused through an unplug and a plug
		play.performClick();
		// After a pause by the user, neither the unplug nor the plug changes the play state; only
		// a pause caused by an unplug is undone by a plug.
		player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.btn_video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aVideoOpenedByViewHasNoPreviousOrNextAndOneThatCannotPlayShowsTheErrorDialog() throws Exception {
		VideoFixture videos = new VideoFixture(tmp.getRoot());
		// clip.m4v is neither copied into the folder nor given media info by the fixture, so the
		// player cannot play it.
		Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(VideoList.URI, videos.clipId));
		VideoPlayer player = surface(Robolectric.buildActivity(VideoPlayer.class, view).setup().get());
		assertEquals(View.GONE, player.findViewById(R.id.btn_video_prev).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.btn_video_next).getVisibility());

		// The error dialog arrives later, so the test polls until one exists.
		VideoFixture.await(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(player.getString(R.string.dialog_video_error_msg), shadowOf(error).getMessage().toString());
		// Accepting the error finishes the player.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isFinishing());

		// a swipe forward on a video opened by VIEW, with no next one, closes the player
		VideoPlayer bars = surface(Robolectric.buildActivity(VideoPlayer.class, new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(VideoList.URI, videos.barsId))).setup().get());
		// The swipe is sent only after loading ends, that is, once the loading view is GONE.
		VideoFixture.await(() -> bars.findViewById(R.id.vg_loading).getVisibility() == View.GONE);
		long t = SystemClock.uptimeMillis();
		// The drag goes from x 20 to 460 at y 300 within 100 ms, a 440 px left-to-right stroke on
		// the 480-wide screen.
		bars.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		bars.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 240, 300, 0));
		bars.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 460, 300, 0));
		assertTrue(bars.isFinishing());
	}

	/** Taps a row of the video list and gives the intent it starts the player with. */
	private static Intent tap(int position) {
		// A fresh list is built each time, so it lists whatever the media store holds at the
		// moment of the call; the item id passed is the position.
		ListView lv = Robolectric.buildActivity(VideoList.class).setup().get().getListView();
		lv.performItemClick(VideoFixture.row(lv, position), position, position);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The host's part: the window system creates the player's surface. */
	private static VideoPlayer surface(VideoPlayer player) {
		// Calls surfaceCreated on each callback registered on the fake holder, then idles so the
		// work the player posts in response runs.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		ShadowLooper.idleMainLooper();
		return player;
	}

	private static String text(VideoPlayer player, int id) {
		// The view with this id must be a TextView in the player's layout.
		return ((TextView) player.findViewById(id)).getText().toString();
	}
}
