package nc.zimme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import nc.zimme.mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test fixture: a media store with three songs on two albums (the first with art), and a player started as a song list starts it. */
class Playback {
	final Application app = RuntimeEnvironment.getApplication();
	AudioPlayService service;
	ServiceController<AudioPlayService> controller;

	/** The songs as SongList passes them: Alpha One and Alpha Two (album Alpha, with art), Beta One (album Beta). */
	ArrayList<Song> library() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentResolver cr = app.getContentResolver();
		insert(cr, "Alpha One", "Ann", "Alpha", 1, 200000);
		insert(cr, "Alpha Two", "Ann", "Alpha", 2, 200000);
		insert(cr, "Beta One", "Bob", "Beta", 1, 200000);
		File art = new File(app.getCacheDir(), "alpha.png");
		try (FileOutputStream out = new FileOutputStream(art)) {
			Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues cv = new ContentValues();
		cv.put("album_art", art.getPath());
		ArrayList<Song> songs = new ArrayList<Song>();
		Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "title", "artist", "album",
				"duration", "_data", "album_id", "track" }, null, null, "_id");
		while (c.moveToNext())
			songs.add(new Song(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) / 1000,
					c.getString(5), c.getLong(6), c.getInt(7)));
		c.close();
		cr.update(Uri.parse("content://media/external/audio/albums/" + songs.get(0).albumId), cv, null, null);
		return songs;
	}

	private static void insert(ContentResolver cr, String title, String artist, String album, int track, int ms) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("artist", artist);
		cv.put("album", album);
		cv.put("duration", ms);
		cv.put("_data", "/sdcard/Music/" + title + ".mp3");
		cv.put("track", track);
		cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/" + title + ".mp3"), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** A fresh service, bound to whoever binds, as the system would create it. */
	AudioPlayService createService() {
		controller = Robolectric.buildService(AudioPlayService.class).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayService.class), service.onBind(null));
		return service;
	}

	/** Destroys the last service made, as the system does; its static player must not reach the next test. */
	void destroy() {
		if (controller != null)
			controller.destroy();
	}

	/** Starts the player screen with the intent and hands the service (made if there is none) the start it asks for. */
	ActivityController<AudioPlayer> startPlayer(Intent intent) {
		if (service == null)
			createService();
		int bound = shadowOf(app).getBoundServiceConnections().size();
		ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class, intent).setup();
		until(false, () -> shadowOf(app).getBoundServiceConnections().size() > bound);
		passStart();
		return player;
	}

	/** Hands the service the last start asked of it, as the system does. */
	void passStart() {
		until(false, () -> shadowOf(app).peekNextStartedService() != null);
		Intent start = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			start = i;
		service.onStartCommand(start, 0, 1);
		idle();
	}

	Intent fromList(ArrayList<Song> songs, int position) {
		return new Intent(app, AudioPlayer.class).putExtra("songs", songs).putExtra("position", position);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits at most five seconds for the app's background threads to make the condition hold; with
	 * idle, the main looper runs meanwhile. (Waiting for a start or a bind must not run it: the
	 * service has to get its start before the player's connection callback.)
	 */
	static void until(boolean idle, BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			if (idle)
				idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
