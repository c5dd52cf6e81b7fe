package nc.zimme;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import nc.zimme.mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The videos of the video tests: hues.mp4 (3 min, with hues.smi beside it) and bars.mp4 (2 s) copied
 * into dir, filed in the media store stand-in as the media scanner would, with a .m4v row between
 * them whose file the player cannot play; the SD card mounted and /sdcard made, without thumbnails
 * left from earlier tests.
 */
final class VideoFixture {

	final File dir;
	final long huesId, clipId, barsId;

	VideoFixture(File dir) throws IOException {
		this.dir = dir;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		new File("/sdcard").mkdir();
		File[] thumbs = new File("/sdcard/video_thumb").listFiles();
		for (int i = 0; thumbs != null && i < thumbs.length; i++)
			thumbs[i].delete();
		for (String name : new String[] { "hues.mp4", "hues.smi", "bars.mp4" })
			try (InputStream in = getClass().getResourceAsStream("/video/" + name)) {
				Files.copy(in, new File(dir, name).toPath());
			}
		huesId = insert("Hues", "hues.mp4", 180000, 90000);
		clipId = insert("Clip", "clip.m4v", 60000, 0);
		barsId = insert("Bars", "bars.mp4", 2000, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "hues.mp4").getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "bars.mp4").getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	private long insert(String title, String file, int duration, int bookmark) {
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Video.Media.TITLE, title);
		cv.put(MediaStore.Video.Media.DATA, new File(dir, file).getPath());
		cv.put(MediaStore.Video.Media.DURATION, duration);
		cv.put(MediaStore.Video.Media.BOOKMARK, bookmark);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(VideoList.URI, cv);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** The row at position of the list, laid out on a 480x800 screen. */
	static View row(ListView lv, int position) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(position);
	}

	/** Runs the main looper until the condition holds, giving the app's threads time. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
