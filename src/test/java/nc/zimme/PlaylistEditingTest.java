/*
 * Tests editing playlists and deleting songs and albums, with each song backed by a real empty
 * file in a temporary folder. Before each test, the media store gets four songs: Zulu and Echo on
 * album Bright, Delta on Calm, all by Alpha, and Bravo on Dawn by Beta. It also gets a playlist
 * Road holding Delta, and a Playlists screen is left open. Tests work through long presses,
 * dialogs and row clicks on the list screens, then check the files, the media store and every open
 * list. The static helpers here for long presses, naming a playlist and confirming a delete are
 * also used by the audio player tests.
 */
package nc.zimme;

import static nc.zimme.AudioListsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import nc.zimme.mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Editing playlists and deleting songs and albums, with songs in real temporary files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistEditingTest {
	/**
	 * Holds the song files. Folders follow artist/album, so deletes can be checked to remove
	 * emptied folders.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	ContentResolver cr;
	File zulu, echo, delta, bravo;
	/**
	 * road is a playlist id, not a song id.
	 */
	long zuluId, bravoId, road;
	/**
	 * The open playlists screen, whose rows are checked after changes made from other lists.
	 */
	Playlists playlists;

	@Before
	public void library() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		zulu = file("Alpha/Bright/zulu.mp3");
		echo = file("Alpha/Bright/echo.mp3");
		delta = file("Alpha/Calm/delta.mp3");
		bravo = file("Beta/Dawn/bravo.mp3");
		zuluId = song(cr, "Zulu", "Alpha", "Bright", 1, zulu.getPath());
		song(cr, "Echo", "Alpha", "Bright", 2, echo.getPath());
		long deltaId = song(cr, "Delta", "Alpha", "Calm", 1, delta.getPath());
		bravoId = song(cr, "Bravo", "Beta", "Dawn", 1, bravo.getPath());
		// Road starts with Delta as its only member.
		road = playlist(cr, "Road", deltaId);
		// Clears static handlers that screens from earlier tests may have left, so only screens
		// opened here get change messages.
		AlbumList.smHandler = BrowseArtistList.smHandler = SongList.smHandler = null;
		// The playlists tab is always open in the app: the lists send it their changes.
		playlists = Robolectric.buildActivity(Playlists.class).setup().get();
	}

	/**
	 * Creates an empty file, and any missing parent folders, under the temporary root.
	 */
	File file(String path) throws Exception {
		File f = new File(sd.getRoot(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/** Long-presses a shown row and picks context menu entries by title (a submenu, then its item). */
	static void longPress(ListView list, int position, String... choices) {
		// Runs the main looper first so rows are laid out. The position minus the first visible
		// position gives the child index, since only visible rows are children.
		ShadowLooper.idleMainLooper();
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		for (String choice : choices) {
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			int i = 0;
			// Matches each choice by the item's text. A missing title runs past the end of the
			// adapter and throws.
			while (!menu.getListView().getAdapter().getItem(i).toString().equals(choice))
				i++;
			shadowOf(menu).clickOnItem(i);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Types a name into the open playlist-name dialog and presses Create. */
	static void createPlaylist(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Checks the open confirm dialog names the item, then presses Yes. */
	static void confirmDelete(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message must be exactly "Delete <name>?".
		assertEquals("Delete " + name + "?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Joins the text of every adapter row, including rows not laid out, for example "|CREATE NEW
	 * PLAYLIST|Night|0 songs".
	 */
	String rows(ListView list) {
		ShadowLooper.idleMainLooper();
		String s = "";
		for (int i = 0; i < list.getCount(); i++)
			s += row(list, i);
		return s;
	}

	/**
	 * Member titles sorted alphabetically, each after a "|". An empty playlist gives "".
	 */
	String members(long playlist) {
		Cursor c = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
				new String[] { "title" }, null, null, "title");
		String s = "";
		while (c.moveToNext())
			s += "|" + c.getString(0);
		c.close();
		return s;
	}

	long playlistId(String name) {
		return idOf(cr, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", name);
	}

	/**
	 * Number of audio rows matching the SQL selection.
	 */
	int count(String selection) {
		Cursor c = cr.query(AUDIO, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void playlistCreatedFromRowZeroAndDeletedByLongPress() {
		ListView list = playlists.getListView();
		// Row 0 is the create entry. It opens the dialog that names the new playlist.
		shadowOf(list).performItemClick(0);
		createPlaylist("Night");
		assertEquals("|CREATE NEW PLAYLIST|Night|0 songs|Road|1 song", rows(list));

		// Row 2 is Road, after the create row and Night.
		longPress(list, 2, "Delete");
		confirmDelete("Road");
		assertEquals("|CREATE NEW PLAYLIST|Night|0 songs", rows(list));
		Cursor c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name = 'Road'", null, null);
		assertEquals(0, c.getCount());
		c.close();
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast may be any one of the six playlist-deleted messages.
		assertTrue(toast, Arrays.asList(R.string.alert_playlist_deleted_01, R.string.alert_playlist_deleted_02,
				R.string.alert_playlist_deleted_03, R.string.alert_playlist_deleted_04, R.string.alert_playlist_deleted_05,
				R.string.alert_playlist_deleted_06).stream().anyMatch(id -> playlists.getString(id).equals(toast)));
	}

	@Test
	public void songAddedToPlaylistsThenDeletedWithItsEmptyFolders() {
		// The albums and artists screens are opened so the test can check that the delete reaches
		// them too.
		AlbumList albums = Robolectric.buildActivity(AlbumList.class).setup().get();
		BrowseArtistList artists = Robolectric.buildActivity(BrowseArtistList.class).setup().get();
		SongList songs = startSongs(new Intent());
		ListView list = songs.getListView();
		// Rows: shuffle, Bravo, Delta, Echo, Zulu.
		addBeforePlaylistsScreen(list, 1, "Road");
		assertEquals("|Bravo|Delta", members(road));
		// Row 4 is Zulu, added to a new playlist.
		longPress(list, 4, "Add to playlist", "Create playlist");
		createPlaylist("Night");
		assertEquals("|Zulu", members(playlistId("Night")));
		// Row counts reflect both adds, including the one made while the screen was unregistered.
		assertEquals("|CREATE NEW PLAYLIST|Night|1 song|Road|2 songs", rows(playlists.getListView()));

		longPress(list, 1, "Delete");
		confirmDelete("Bravo");
		assertFalse(bravo.exists());
		// Deleting Bravo removes its file and the emptied Beta folder, while Delta's file stays.
		assertFalse(new File(sd.getRoot(), "Beta").exists());
		assertTrue(delta.exists());
		assertEquals(0, count("title = 'Bravo'"));
		// The shuffle row is cut from the text so that only the song rows are compared.
		assertEquals("|Delta|Alpha|3:05|Echo|Alpha|3:05|Zulu|Alpha|3:05", rows(list).replace("|SHUFFLE ALL SONGS", ""));
		assertEquals("|Bright|Alpha|2 songs|Calm|Alpha|1 song", rows(albums.getListView()));
		assertEquals("|Alpha|2 albums|3 songs", rows(artists.getListView()));
		// Road is down to one song because the deleted Bravo also left the playlist.
		assertEquals("|CREATE NEW PLAYLIST|Night|1 song|Road|1 song", rows(playlists.getListView()));
	}

	/** Adds a row to a playlist by long press as before the playlists screen is opened. */
	private static void addBeforePlaylistsScreen(ListView list, int row, String playlist) {
		// Hides the open playlists screen's handler for the duration of the add, then puts it
		// back.
		Handler shown = Playlists.smHandler;
		Playlists.smHandler = null;
		longPress(list, row, "Add to playlist", playlist);
		Playlists.smHandler = shown;
	}

	@Test
	public void songRemovedFromPlaylistKeepsItsFile() {
		// Opens Road's song list: "caller" 3 with the playlist's name and id.
		SongList songs = startSongs(new Intent().putExtra("caller", 3).putExtra("param", "Road").putExtra("extra", road));
		// Removing Delta from the playlist empties it and leaves the file in place.
		longPress(songs.getListView(), 0, "Remove");
		assertEquals("", members(road));
		assertTrue(delta.exists());
		assertEquals(0, songs.getListView().getCount());
		assertEquals("|CREATE NEW PLAYLIST|Road|0 songs", rows(playlists.getListView()));
	}

	@Test
	public void albumAddedToPlaylistsThenDeletedWithItsFolder() throws Exception {
		BrowseArtistList artists = Robolectric.buildActivity(BrowseArtistList.class).setup().get();
		SongList songs = startSongs(new Intent());
		AlbumList albums = Robolectric.buildActivity(AlbumList.class).setup().get();
		// The album list loads off the main thread. This waits for its adapter.
		await(() -> albums.getListAdapter() != null);
		ListView list = albums.getListView();
		addBeforePlaylistsScreen(list, 0, "Road");
		// Row 0 is album Bright, so Echo and Zulu join Road's Delta.
		assertEquals("|Delta|Echo|Zulu", members(road));
		longPress(list, 0, "Add to playlist", "Create playlist");
		createPlaylist("Night");
		assertEquals("|Echo|Zulu", members(playlistId("Night")));

		longPress(list, 0, "Delete");
		confirmDelete("Bright");
		// Both songs of Bright, and their folder, are gone.
		assertFalse(zulu.exists() || echo.exists() || zulu.getParentFile().exists());
		assertTrue(delta.exists());
		assertEquals(0, count("album = 'Bright'"));
		assertEquals("|Calm|Alpha|1 song|Dawn|Beta|1 song", rows(list));
		// Alpha keeps only Calm with Delta, and Beta is unchanged.
		assertEquals("|Alpha|1 album|1 song|Beta|1 album|1 song", rows(artists.getListView()));
		assertEquals("|Bravo|Beta|3:05|Delta|Alpha|3:05", rows(songs.getListView()).replace("|SHUFFLE ALL SONGS", ""));
	}

	@Test
	public void artistAlbumDeletedLeavesItsOtherAlbums() throws Exception {
		// The albums tab is not opened yet.
		Robolectric.buildActivity(BrowseArtistList.class).setup();
		SongList songs = startSongs(new Intent());
		// The artist screen takes the artist's name as "param" and id as "extra".
		long alpha = idOf(cr, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Alpha");
		ArtistAlbumAndSongList artist = startArtist(new Intent().putExtra("param", "Alpha").putExtra("extra", alpha));
		ListView list = artist.findViewById(R.id.albumlist);
		longPress(list, 0, "Add to playlist", "Create playlist");
		createPlaylist("Night");
		assertEquals("|Echo|Zulu", members(playlistId("Night")));

		longPress(list, 0, "Delete");
		confirmDelete("Bright");
		assertFalse(zulu.exists() || echo.exists() || zulu.getParentFile().exists());
		assertEquals(0, count("album = 'Bright'"));
		assertEquals(1, count("album = 'Calm'"));
		assertEquals("|Calm|Alpha|1 song", rows(list));
		assertEquals("|Bravo|Beta|3:05|Delta|Alpha|3:05", rows(songs.getListView()).replace("|SHUFFLE ALL SONGS", ""));
		// One song left: the shuffle row goes, and the song's row plays it.
		artist.findViewById(R.id.btn_toggle_list_albums).performClick();
		ListView artistSongs = artist.findViewById(R.id.songlist);
		assertEquals("|Delta|Alpha|3:05", rows(artistSongs));
		// With the shuffle row gone, the lone song is row 0 and the player gets position 0.
		assertEquals(0, click(artist, artistSongs, 0).getIntExtra("position", -1));
		artist.findViewById(R.id.btn_toggle_list_songs).performClick();
		// The reloaded list is the one shown: deleting the next album empties it.
		longPress(list, 0, "Delete");
		confirmDelete("Calm");
		// Deleting Calm, the artist's last album, leaves the list empty.
		assertEquals("", rows(list));
	}
}
