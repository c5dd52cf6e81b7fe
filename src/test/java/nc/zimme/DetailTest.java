/*
 * Tests the video detail screen against the video fixture's files in a temporary folder. It opens
 * Detail from a row button of the video list and waits for the background frame loading to end. It
 * then checks the title, the duration and the ten snapshot frames with their time labels, steps
 * through the list with next and prev, and checks the toasts at both ends. It also checks what
 * play starts, and that a quick next then prev leaves only one video's frames on screen. Native
 * graphics mode gives the bitmaps real pixels, so frames can be told apart by colour.
 */
package nc.zimme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsTenFramesWithTimesStepsThroughTheListAndPlays() throws Exception {
		new VideoFixture(tmp.getRoot());
		VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
		ListView lv = list.getListView();
		// Row 1 is Hues, the last video of the list.
		VideoFixture.row(lv, 1).findViewById(R.id.btn_detail).performClick(); // Hues
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Detail.class.getName(), intent.getComponent().getClassName());

		Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
		ViewGroup frames = (ViewGroup) detail.findViewById(R.id.vg_snapshots);
		// The progress view is hidden once the frames are in.
		VideoFixture.await(() -> detail.findViewById(android.R.id.progress).getVisibility() == View.GONE);
		assertEquals("Hues", text(detail, R.id.tv_title));
		assertEquals("3:00", text(detail, R.id.tv_duration));
		assertEquals(10, frames.getChildCount());
		for (int i = 0; i < 10; i++)
			assertEquals(64, frame(frames, i).getWidth());
		// Each frame cell holds its image first and its time label second.
		assertEquals("0:16", ((TextView) ((ViewGroup) frames.getChildAt(0)).getChildAt(1)).getText().toString());
		// First and last frames differ in colour, so they were taken at different points of the
		// video.
		assertNotEquals(frame(frames, 0).getPixel(0, 0), frame(frames, 9).getPixel(0, 0));

		detail.findViewById(R.id.btn_next).performClick();
		// Hues is last, so next only shows the end-of-list toast.
		assertEquals(detail.getString(R.string.endOfList), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.btn_prev).performClick();
		assertEquals("Bars", text(detail, R.id.tv_title));
		// Waits until Bars' ten frames have replaced those of Hues.
		VideoFixture.await(() -> frames.getChildCount() == 10);
		detail.findViewById(R.id.btn_prev).performClick();
		// Bars is first, so prev only shows the start-of-list toast.
		assertEquals(detail.getString(R.string.startOfList), ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.btn_play).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		// Bars is at position 0 of the list the player is given.
		assertEquals(0, play.getIntExtra("position", -1));

		// next and, before Hues' frames come, prev: only the ten frames of Bars show
		detail.findViewById(R.id.btn_next).performClick();
		detail.findViewById(R.id.btn_prev).performClick();
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks one at a time in order of submission. This marker
		// therefore runs after every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true)); // after both tasks
		VideoFixture.await(done::get);
		// Delivers the finished tasks' results on the main thread before counting.
		ShadowLooper.idleMainLooper();
		// Ten, not twenty: the frames loaded for Hues must not be added to those of Bars.
		assertEquals(10, frames.getChildCount());
	}

	/**
	 * Bitmap of frame i: the first child of the i-th cell is its ImageView.
	 */
	private static Bitmap frame(ViewGroup frames, int i) {
		return ((BitmapDrawable) ((ImageView) ((ViewGroup) frames.getChildAt(i)).getChildAt(0)).getDrawable()).getBitmap();
	}

	private static String text(Detail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
