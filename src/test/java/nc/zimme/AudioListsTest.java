/*
 * Robolectric tests for the audio browsing screens, run against a test media-store provider
 * registered under the "media" authority. library() fills that provider before each test with four
 * songs by two artists on three albums. Helpers add playlists, look up ids, render a row's visible
 * texts and simulate clicks and swipes. Each test builds an activity, waits for its list where the
 * list fills after setup, then checks row texts and the extras of the intent that a click starts.
 * noPlayer clears the static player after each test, so a song set as playing in one test cannot
 * mark rows in the next.
 */
package nc.zimme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import nc.zimme.host.TabEmbedding;
import nc.zimme.mediastore.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The audio tabs and the playlists, artists, albums and songs lists. */
@RunWith(RobolectricTestRunner.class)
public class AudioListsTest {
	static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	ContentResolver cr;
	/**
	 * Row ids of the four songs inserted by library(), used to build playlists and to check the
	 * ids the screens pass on.
	 */
	long zulu, echo, delta, bravo;

	@Before
	public void library() {
		// Storage is mounted by default; storageMessageWhenUnmountedAndNowPlayingBar switches it
		// to removed to get the screens' storage message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The songs are inserted out of title order, and Bright's tracks are out of title order
		// too, so the expected rows show which sort each list applies.
		zulu = song(cr, "Zulu", "Alpha", "Bright", 1, "/sdcard/a/zulu.mp3");
		echo = song(cr, "Echo", "Alpha", "Bright", 2, "/sdcard/a/echo.mp3");
		delta = song(cr, "Delta", "Alpha", "Calm", 1, "/sdcard/a/delta.mp3");
		bravo = song(cr, "Bravo", "Beta", "Dawn", 1, "/sdcard/b/bravo.mp3");
	}

	@After
	public void noPlayer() {
		// SongListAdapter and the now-playing bar read this static field, so the player set in the
		// storage test would otherwise leak into later tests.
		AudioPlayService.smMediaPlayer = null;
	}

	static long song(ContentResolver cr, String title, String artist, String album, int track, String data) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("artist", artist);
		cv.put("album", album);
		cv.put("track", track);
		// Every song is stored with 185000, and the rows are expected to read 3:05, the text
		// Song.time2String gives for 185 seconds.
		cv.put("duration", 185000);
		cv.put("_data", data);
		return ContentUris.parseId(cr.insert(AUDIO, cv));
	}

	static long playlist(ContentResolver cr, String name, long... songs) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		long id = ContentUris.parseId(cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv));
		// Members are inserted in the order the ids are given, one insert per song into that
		// playlist's members URI.
		for (long s : songs) {
			cv = new ContentValues();
			cv.put("audio_id", s);
			cr.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), cv);
		}
		return id;
	}

	static long albumId(ContentResolver cr, String album) {
		return idOf(cr, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", album);
	}

	static long idOf(ContentResolver cr, Uri uri, String column, String name) {
		// Only the first matching row is read, so each name looked up must be unique in the test
		// data.
		android.database.Cursor c = cr.query(uri, new String[] { "_id" }, column + " = ?", new String[] { name }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Polls, idling the main looper, until done holds (bounded to two seconds). */
	static void await(BooleanSupplier done) throws InterruptedException {
		// There are at most 200 rounds of 10 ms, which bounds the wait at about two seconds; each
		// round idles the main looper so that work posted to it can run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// If the condition still fails after the last round, this assertion fails the test instead
		// of letting it go on with a list that is not ready.
		assertTrue(done.getAsBoolean());
	}

	/** The visible texts of the row the list shows at a position, joined by "|". */
	static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so the result does not depend on
		// which rows are laid out on screen.
		return texts(list.getAdapter().getView(position, null, list));
	}

	static String texts(View v) {
		// A hidden view adds nothing, and neither does any of its subtree, so a gone now-playing
		// label drops out of the string.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Each text gets a "|" in front, so a title and a count give "|Road|1 song", and an empty
		// title still shows as a bare "|".
		if (v instanceof TextView)
			return "|" + ((TextView) v).getText();
		String s = "";
		// Children are visited depth first in child order, which fixes the order of the texts
		// within the string.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static int shade(View tab) {
		// getCurrent resolves a state-list background to the drawable of its current state, so two
		// tabs compare by the colour they show at this moment.
		return ((ColorDrawable) tab.getBackground().getCurrent()).getColor();
	}

	static Intent click(Activity a, ListView list, int position) {
		// The value returned is the next activity started after the click, or null if the click
		// starts none.
		shadowOf(list).performItemClick(position);
		return shadowOf(a).getNextStartedActivity();
	}

	static void swipe(View v, float fromX, float toX) {
		// The gesture is a down, a move to the midpoint and an up, spread over 40 ms at y = 100;
		// going from 300 to 20 drags leftward and going from 20 to 300 drags rightward.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	@Config(shadows = { TabEmbedding.RealTabActivity.class, TabEmbedding.RealTabHost.class,
			TabEmbedding.RealTabSpec.class, TabEmbedding.EmbeddedActivities.class })
	public void tabsInOrderAndFlingMovesAndWraps() {
		TabListAudio tabs = Robolectric.buildActivity(TabListAudio.class).setup().get();
		String titles = "";
		// The titles are read in index order, so the expected string also fixes the order of the
		// tabs.
		for (int i = 0; i < tabs.totalTabs; i++)
			titles += texts(tabs.tabHost.getTabWidget().getChildTabViewAt(i));
		assertEquals("|Playlists|Artists|Albums|Songs", titles);
		// the selected tab stands out from the others
		TabWidget widget = tabs.tabHost.getTabWidget();
		int selected = shade(widget.getChildTabViewAt(0));
		assertNotEquals(selected, shade(widget.getChildTabViewAt(1)));

		// A leftward swipe on tab 0's list moves the selection to tab 1, and tab 1 then takes the
		// selected colour.
		swipe(tabs.tabHost.getCurrentView().findViewById(android.R.id.list), 300, 20);
		assertEquals(1, tabs.tabHost.getCurrentTab());
		assertEquals(selected, shade(widget.getChildTabViewAt(1)));
		// Two rightward swipes from tab 1 go to tab 0 and then wrap round to the last tab, 3.
		swipe(tabs.tabHost.getCurrentView().findViewById(android.R.id.list), 20, 300);
		swipe(tabs.tabHost.getCurrentView().findViewById(android.R.id.list), 20, 300);
		assertEquals(3, tabs.tabHost.getCurrentTab());
		// A leftward swipe from the last tab wraps round to tab 0.
		swipe(tabs.tabHost.getCurrentView().findViewById(android.R.id.list), 300, 20);
		assertEquals(0, tabs.tabHost.getCurrentTab());
	}

	@Test
	public void playlistsWithSongCounts() {
		playlist(cr, "Work", zulu, echo, bravo);
		long road = playlist(cr, "Road", delta);
		Playlists a = Robolectric.buildActivity(Playlists.class).setup().get();
		ListView list = a.getListView();
		// The create row comes first, so two playlists give a count of 3, and the expected rows
		// put Road before Work.
		assertEquals(3, list.getCount());
		assertEquals("|CREATE NEW PLAYLIST", row(list, 0));
		assertEquals("|Road|1 song", row(list, 1));
		assertEquals("|Work|3 songs", row(list, 2));

		// Clicking Road is expected to open SongList with caller 3, the playlist name in "param"
		// and its id in "extra", the same extras that songsOfAllAnArtistAnAlbumAndAPlaylist passes
		// for a playlist.
		Intent open = click(a, list, 1);
		assertEquals(SongList.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("caller", -1));
		assertEquals("Road", open.getStringExtra("param"));
		assertEquals(road, open.getLongExtra("extra", -1));
	}

	@Test
	public void artistsWithCountsOpenTheirAlbumsAndSongs() throws Exception {
		BrowseArtistList a = Robolectric.buildActivity(BrowseArtistList.class).setup().get();
		// The artist list is only set some time after setup, so the test waits for the adapter
		// before reading any rows.
		await(() -> a.getListAdapter() != null);
		ListView list = a.getListView();
		// Alpha has two albums, Bright and Calm, and three songs; Beta has only Dawn and Bravo,
		// which checks the singular forms.
		assertEquals("|Alpha|2 albums|3 songs", row(list, 0));
		assertEquals("|Beta|1 album|1 song", row(list, 1));
		// The fast-scroll sections are expected to be the initial letters of the artist names.
		assertArrayEquals(new Object[] { "A", "B" }, ((android.widget.SectionIndexer) list.getAdapter()).getSections());
		Intent open = click(a, list, 0);
		assertEquals("Alpha", open.getStringExtra("param"));
		long alpha = idOf(cr, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Alpha");
		assertEquals(alpha, open.getLongExtra("extra", -1));

		// Albums first (the default), then the toggle shows the songs.
		ArtistAlbumAndSongList artist = startArtist(open);
		ListView albums = artist.findViewById(R.id.albumlist), songs = artist.findViewById(R.id.songlist);
		ViewSwitcher lists = artist.findViewById(R.id.vg_artist_list_switcher);
		assertSame(albums, lists.getCurrentView());
		assertEquals("Artist", ((TextView) artist.findViewById(R.id.tv_header)).getText());
		assertEquals("Alpha", ((TextView) artist.findViewById(R.id.tv_subhead)).getText());
		assertEquals("|Bright|Alpha|2 songs", row(albums, 0));
		assertEquals("|Calm|Alpha|1 song", row(albums, 1));
		// An album goes to a new playlist before the playlists tab was ever opened.
		Playlists.smHandler = null;
		// The long press on Calm opens the add-to-playlist menu and creates "Night", and the
		// member count then shows that Calm's single song, Delta, went in.
		PlaylistEditingTest.longPress(albums, 1, "Add to playlist", "Create playlist");
		PlaylistEditingTest.createPlaylist("Night");
		long night = idOf(cr, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "Night");
		assertEquals(1, cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", night), null, null, null, null).getCount());
		artist.findViewById(R.id.btn_toggle_list_albums).performClick();
		// Idling runs the work the toggle button posted before the switcher is checked.
		ShadowLooper.idleMainLooper();
		assertSame(songs, lists.getCurrentView());
		assertEquals("All songs", ((TextView) artist.findViewById(R.id.tv_header)).getText());
		// Row 0 is the shuffle entry and the three Alpha songs follow in title order (Delta, Echo,
		// Zulu), so the list holds 4 rows.
		assertEquals("|SHUFFLE ALL SONGS", row(songs, 0));
		assertEquals("|Delta|Alpha|3:05", row(songs, 1));
		assertEquals(4, songs.getCount());
		Intent play = click(artist, songs, 3);
		// Row 3 is Zulu; the shuffle row shifts rows by one, so the queue position is 3 - 1 = 2,
		// and the queue itself holds no shuffle entry.
		assertEquals(2, play.getIntExtra("position", -1));
		ArrayList<Song> queue = play.getParcelableArrayListExtra("songs");
		assertEquals("Zulu", queue.get(2).title);
		// A long press on a song row builds no album menu.
		ShadowLooper.idleMainLooper();
		// The preceding idle lets the list lay out its children, because getChildAt returns only
		// views that have been laid out.
		assertFalse(songs.getChildAt(3).performLongClick());
		// Storage shared, then a finished scan: the shown list comes back.
		artist.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, Uri.parse("file:///sdcard")));
		artist.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, songs.getVisibility());
		assertEquals(View.GONE, albums.getVisibility());

		// Songs first when the artist-browsing setting says so.
		ZimlyApp.mPrefs.edit().putString("browsing_artist", "songs").commit();
		// The artist screen is started again with the same intent, so only the preference changed
		// between the two starts.
		artist = startArtist(open);
		assertSame(artist.findViewById(R.id.songlist), ((ViewSwitcher) artist.findViewById(R.id.vg_artist_list_switcher)).getCurrentView());

		// A nameless artist gets no fast-scroll letter, in either artist adapter.
		song(cr, "Foxtrot", "", "Eve", 1, "/sdcard/c/foxtrot.mp3");
		// The refresh message reloads the list; the nameless artist adds a row but is expected to
		// add no section letter.
		BrowseArtistList.smHandler.sendEmptyMessage(BrowseArtistList.MSG_REFRESH);
		ShadowLooper.idleMainLooper();
		assertEquals(3, list.getCount());
		assertArrayEquals(new Object[] { "A", "B" }, ((android.widget.SectionIndexer) list.getAdapter()).getSections());
		// Built directly from two artists, one with an empty name and one named "Air", this
		// adapter is expected to give only the section "A".
		ArtistListAdapter plain = new ArtistListAdapter(a, R.layout.row, new ArrayList<Artist>(java.util.List.of(new Artist(1, "", 0, 1), new Artist(2, "Air", 1, 1))));
		plain.notifyDataSetChanged();
		assertArrayEquals(new Object[] { "A" }, plain.getSections());
	}

	/** Created first and shown once the run() it posts has hidden the progress bar. */
	static ArtistAlbumAndSongList startArtist(Intent intent) throws Exception {
		// The activity is only created at first; the test then waits until the posted work has
		// hidden the progress bar, and only after that is the activity started, resumed and shown.
		ActivityController<ArtistAlbumAndSongList> c = Robolectric.buildActivity(ArtistAlbumAndSongList.class, intent).create();
		await(() -> c.get().findViewById(android.R.id.progress).getVisibility() == View.GONE);
		return c.start().resume().visible().get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void albumsWithArtOrPlaceholderOpenTheirSongs() throws Exception {
		ContentValues art = new ContentValues();
		// The path is relative to the working directory, so this test needs to run from the
		// module's root to find the image.
		art.put("album_art", new File("src/main/res/drawable/img_zimly.png").getAbsolutePath());
		long bright = albumId(cr, "Bright");
		cr.update(ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, bright), art, null, null);

		AlbumList a = Robolectric.buildActivity(AlbumList.class).setup().get();
		await(() -> a.getListAdapter() != null);
		ListView list = a.getListView();
		assertEquals("|Bright|Alpha|2 songs", row(list, 0));
		assertEquals("|Calm|Alpha|1 song", row(list, 1));
		assertEquals("|Dawn|Beta|1 song", row(list, 2));
		// img_zimly is 37474f, the placeholder 607d8b.
		assertEquals(0xff37474f, thumbColour(list, 0));
		// The second album, Calm, has no art, so its thumbnail is expected to be the placeholder.
		assertEquals(0xff607d8b, thumbColour(list, 1));

		Intent open = click(a, list, 0);
		assertEquals(SongList.class.getName(), open.getComponent().getClassName());
		// Opening an album is expected to pass caller 2, the album name and the album id.
		assertEquals(2, open.getIntExtra("caller", -1));
		assertEquals("Bright", open.getStringExtra("param"));
		assertEquals(bright, open.getLongExtra("extra", -1));

		// An album without a title, then one gone: the fast-scroll letters follow the list.
		song(cr, "Foxtrot", "Beta", "", 2, "/sdcard/b/foxtrot.mp3");
		// After the refresh, the album with an empty title is expected to come first and Bright
		// second.
		AlbumList.smHandler.sendEmptyMessage(AlbumList.MSG_REFRESH);
		ShadowLooper.idleMainLooper();
		AlbumListAdapter adapter = (AlbumListAdapter) list.getAdapter();
		assertEquals("||Beta|1 song|Bright|Alpha|2 songs", row(list, 0) + row(list, 1));
		// Removing Bright leaves the untitled album, Calm and Dawn, and the sections are expected
		// to be just C and D, so an empty title adds no letter.
		adapter.remove(adapter.getItem(1));
		assertArrayEquals(new Object[] { "C", "D" }, adapter.getSections());
	}

	static int thumbColour(ListView list, int position) {
		ImageView thumb = list.getAdapter().getView(position, null, list).findViewById(R.id.iv_thumb);
		Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// The pixel sampled is at the centre horizontally and a tenth of the height down; a 100 by
		// 100 bitmap gives the pixel at (50, 10).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 10);
	}

	@Test
	public void songsOfAllAnArtistAnAlbumAndAPlaylist() throws Exception {
		// A song stored with is_music 0 is expected to stay out of every list: there are still
		// five rows, the shuffle row and four songs.
		ContentValues ring = new ContentValues();
		ring.put("title", "Ring");
		ring.put("artist", "Beta");
		ring.put("album", "Tones");
		ring.put("is_music", 0);
		cr.insert(AUDIO, ring);

		SongList all = startSongs(new Intent());
		ListView list = all.getListView();
		assertEquals("|SHUFFLE ALL SONGS", row(list, 0));
		assertEquals("|Bravo|Beta|3:05|Delta|Alpha|3:05|Echo|Alpha|3:05|Zulu|Alpha|3:05",
				row(list, 1) + row(list, 2) + row(list, 3) + row(list, 4));
		assertEquals(5, list.getCount());
		// Row 2 is Delta, which is queue position 1 because of the shuffle row, and the queue that
		// goes with it holds all four songs.
		Intent play = click(all, list, 2);
		assertEquals(AudioPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("position", -1));
		assertEquals(4, play.getParcelableArrayListExtra("songs").size());
		// The shuffle row is expected to start play at some position from 0 to 3 and to set
		// shuffle mode in the playback preferences.
		play = click(all, list, 0);
		assertTrue(play.getIntExtra("position", -1) >= 0 && play.getIntExtra("position", -1) < 4);
		assertTrue(ZimlyApp.mPlaybackPrefs.getBoolean("mode_shuffle", false));

		long alpha = idOf(cr, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Alpha");
		// Caller 1 with an artist id is expected to list only that artist's songs, in title order.
		list = startSongs(new Intent().putExtra("caller", 1).putExtra("extra", alpha)).getListView();
		assertEquals("|Delta|Alpha|3:05|Echo|Alpha|3:05|Zulu|Alpha|3:05", row(list, 1) + row(list, 2) + row(list, 3));

		ContentValues art = new ContentValues();
		art.put("album_art", new File("src/main/res/drawable/img_zimly.png").getAbsolutePath());
		long bright = albumId(cr, "Bright");
		cr.update(ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, bright), art, null, null);
		SongList album = startSongs(new Intent().putExtra("caller", 2).putExtra("param", "Bright").putExtra("extra", bright));
		list = album.getListView();
		// The album list is expected in track order: Zulu is track 1 and Echo track 2, which is
		// the reverse of title order.
		assertEquals("|Zulu|Alpha|3:05|Echo|Alpha|3:05", row(list, 1) + row(list, 2));
		assertEquals("|Album|Bright", texts(album.findViewById(R.id.vg_titlebar)));
		assertNotNull(((ImageView) album.findViewById(R.id.iv_albumart)).getDrawable());

		long road = playlist(cr, "Road", delta);
		SongList one = startSongs(new Intent().putExtra("caller", 3).putExtra("param", "Road").putExtra("extra", road));
		assertEquals("|Playlist|Road", texts(one.findViewById(R.id.vg_titlebar)));
		// A playlist list has no shuffle row, so its single song sits at row 0 and plays from
		// position 0.
		assertEquals(1, one.getListView().getCount());
		assertEquals("|Delta|Alpha|3:05", row(one.getListView(), 0));
		assertEquals(0, click(one, one.getListView(), 0).getIntExtra("position", -1));
	}

	static SongList startSongs(Intent intent) {
		SongList a = Robolectric.buildActivity(SongList.class, intent).setup().get();
		// Idling after setup lets the song list finish the loading it posted before the test reads
		// the rows.
		ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void storageMessageWhenUnmountedAndNowPlayingBar() throws Exception {
		// Removed storage should make every screen show the storage message and hide both its list
		// and its button bar.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (Class<? extends Activity> c : java.util.List.of(Playlists.class, BrowseArtistList.class, AlbumList.class, SongList.class)) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			assertEquals(c.getSimpleName(), View.VISIBLE, a.findViewById(R.id.tv_mountmsg).getVisibility());
			assertEquals(c.getSimpleName(), View.GONE, a.findViewById(android.R.id.list).getVisibility());
			assertEquals(c.getSimpleName(), View.GONE, a.findViewById(R.id.vg_btnbar).getVisibility());
		}

		AudioPlayService service = Robolectric.buildService(AudioPlayService.class).get();
		// The player is an inner-class instance of the built service and is put into the static
		// field that noPlayer clears after the test.
		AudioPlayService.smMediaPlayer = service.new ExtendedMediaPlayer();
		AudioPlayService.smMediaPlayer.song = new Song(zulu, "Zulu", "Alpha", "Bright", 185, "/sdcard/a/zulu.mp3", 1, 1);
		for (Class<? extends Activity> c : java.util.List.of(Playlists.class, BrowseArtistList.class, AlbumList.class, SongList.class)) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			// With a song held by the player, each screen's button bar is expected to show the
			// now-playing text and that song's title.
			assertEquals(c.getSimpleName(), "|Now playing|Zulu", texts(a.findViewById(R.id.vg_btnbar)));
		}
	}
}
