/*
 * Drives the video list screen against the three media-store rows the fixture files. The test
 * waits until both rows show a thumbnail, then checks each row's title, duration and the colour of
 * the Hues thumbnail. It then taps a row to check the intent that starts the player, and
 * long-presses a row to delete it through a menu and a confirm dialog. The two helpers read a
 * row's thumbnail bitmap or text from a row laid out on a 480x800 screen.
 */
package nc.zimme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsVideosWithThumbnailsTapPlaysLongPressDeletes() throws Exception {
		new VideoFixture(tmp.getRoot());
		VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
		ListView lv = list.getListView();
		// thumb stays null until the row's ImageView is visible and holds a bitmap, so await polls
		// it; the fixture's await gives up with "timed out" after 200 rounds of 25 ms, about 5 s.
		VideoFixture.await(() -> thumb(lv, 0) != null && thumb(lv, 1) != null);

		// by title, without the .m4v, each with its duration and the frame at 0.1 (18 s into the
		// hues: orange, where the start is red) that makeSnapshot wrote
		assertEquals(2, lv.getCount());
		// Durations are in milliseconds and show as minutes and seconds: 2000 gives 0:02 and
		// 180000 gives 3:00.
		assertEquals("Bars 0:02", text(VideoFixture.row(lv, 0), R.id.tv_title) + " " + text(VideoFixture.row(lv, 0), R.id.tv_subtitle));
		assertEquals("Hues 3:00", text(VideoFixture.row(lv, 1), R.id.tv_title) + " " + text(VideoFixture.row(lv, 1), R.id.tv_subtitle));
		Bitmap hues = thumb(lv, 1);
		// Each channel may be off by 12 either way, so red must fall in 173 to 197, green in 41 to
		// 65 and blue in 0 to 12.
		int px = hues.getPixel(hues.getWidth() / 2, hues.getHeight() / 2);
		assertEquals(185, Color.red(px), 12);
		assertEquals(53, Color.green(px), 12);
		assertEquals(0, Color.blue(px), 12);

		// Position 1 is Hues; the intent carries that position and a list of two videos, the same
		// two rows the list shows.
		lv.performItemClick(VideoFixture.row(lv, 1), 1, lv.getItemIdAtPosition(1));
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("position", -1));
		assertEquals(2, play.<Video>getParcelableArrayListExtra("videolist").size());
		// Starting a video also stops the audio service, seen as the application's next stopped
		// service.
		assertEquals(AudioPlayService.class.getName(), shadowOf(list.getApplication()).getNextStoppedService().getComponent().getClassName());

		VideoFixture.row(lv, 0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the long-press menu is Delete; idling the main looper lets the confirm dialog
		// it opens come up.
		shadowOf(menu.getListView()).performItemClick(0); // Delete
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The question names the long-pressed row's title, Bars.
		assertEquals("Delete Bars?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Any one of the four deletion messages passes, so the test does not depend on which one
		// is chosen.
		String said = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
		assertTrue(said, Arrays.asList(list.getString(R.string.alert_video_deleted_01), list.getString(R.string.alert_video_deleted_02),
				list.getString(R.string.alert_video_deleted_03), list.getString(R.string.alert_video_deleted_04)).contains(said));
		// Deleting removes the file from the temporary folder, the row from the media store and
		// the item from the list.
		assertFalse(new File(tmp.getRoot(), "bars.mp4").exists());
		try (Cursor c = list.getContentResolver().query(VideoList.URI, null, "title = ?", new String[] { "Bars" }, null)) {
			assertEquals(0, c.getCount());
		}
		assertEquals(1, lv.getCount());
	}

	/**
	 * Gives null while the row is not laid out, or its ImageView is missing, hidden or holds no
	 * BitmapDrawable, so callers can poll it.
	 */
	private static Bitmap thumb(ListView lv, int position) {
		View row = VideoFixture.row(lv, position);
		ImageView iv = row == null ? null : (ImageView) row.findViewById(R.id.iv_thumb);
		return iv != null && iv.getVisibility() == View.VISIBLE && iv.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}

	/**
	 * The view with this id must be a TextView in the row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
