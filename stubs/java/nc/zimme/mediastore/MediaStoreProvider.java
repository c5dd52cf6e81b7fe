/*
 * Stand-in for Android's media provider (authority "media"), which a device has and Robolectric
 * lacks. A small SQLite-backed ContentProvider serving the external-volume URIs and columns the
 * app uses: audio media, albums, artists, an artist's albums, playlists and their members, and
 * video media. Rows get in by inserts, as the device's media scanner puts them there; an audio
 * insert files the song under the album and artist of its names. Registered by the start
 * (AppHost) and by the tests with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package nc.zimme.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {

	private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
			ARTIST_ALBUMS = 6, PLAYLISTS = 7, PLAYLIST_ID = 8, MEMBERS = 9, VIDEO = 10, VIDEO_ID = 11;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only "external" paths are matched here, so any "internal" media URI falls to the default
		// branch and throws IllegalArgumentException, whereas Android's MediaStore also serves the
		// internal volume.
		MATCHER.addURI("media", "external/audio/media", AUDIO);
		MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
		MATCHER.addURI("media", "external/audio/albums/#", ALBUM_ID);
		MATCHER.addURI("media", "external/audio/artists", ARTISTS);
		MATCHER.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
		MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
		MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
		MATCHER.addURI("media", "external/video/media", VIDEO);
		MATCHER.addURI("media", "external/video/media/#", VIDEO_ID);
	}

	/** Albums and artists are listed while they still have songs, with their counts. */
	private static final String ALBUM_VIEW = "(SELECT * FROM (SELECT a._id AS _id, a.album AS album, a.artist AS artist,"
			+ " a.album_art AS album_art, (SELECT COUNT(*) FROM audio WHERE album_id = a._id) AS numsongs"
			+ " FROM albums a) WHERE numsongs > 0)";
	private static final String ARTIST_VIEW = "(SELECT * FROM (SELECT r._id AS _id, r.artist AS artist,"
			+ " (SELECT COUNT(DISTINCT album_id) FROM audio WHERE artist_id = r._id) AS number_of_albums,"
			+ " (SELECT COUNT(*) FROM audio WHERE artist_id = r._id) AS number_of_tracks"
			+ " FROM artists r) WHERE number_of_tracks > 0)";
	private static final String MEMBER_VIEW = "(SELECT p._id AS _id, p.playlist_id AS playlist_id, p.audio_id AS audio_id,"
			+ " p.play_order AS play_order, m.title AS title, m.artist AS artist, m.album AS album,"
			+ " m.duration AS duration, m._data AS _data, m.album_id AS album_id, m.artist_id AS artist_id,"
			+ " m.track AS track, m.is_music AS is_music, m.mime_type AS mime_type"
			+ " FROM playlist_members p JOIN audio m ON m._id = p.audio_id)";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// The helper gets a null name, so the tables live in memory and start empty with each
		// provider instance, whereas a device's media provider keeps its database on storage.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
						+ " album TEXT, duration INTEGER, _data TEXT, album_id INTEGER, artist_id INTEGER,"
						+ " track INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, mime_type TEXT DEFAULT 'audio/mpeg')");
				db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, album_art TEXT)");
				db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT)");
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
				db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, category TEXT,"
						+ " _data TEXT, duration INTEGER, bookmark INTEGER DEFAULT 0, mime_type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table or view a URI reads, and the condition its path adds (values as parameters). */
	private static final class Target {
		String table;
		String where;
		String arg;

		Target(String table, String where, String arg) {
			this.table = table;
			this.where = where;
			this.arg = arg;
		}

		String selection(String selection) {
			if (where == null)
				return selection;
			return selection == null ? where : where + " AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			if (arg == null)
				return selectionArgs;
			int n = selectionArgs == null ? 0 : selectionArgs.length;
			String[] all = new String[n + 1];
			all[0] = arg;
			for (int i = 0; i < n; i++)
				all[i + 1] = selectionArgs[i];
			return all;
		}
	}

	private static Target target(Uri uri, boolean forWrite) {
		String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
		switch (MATCHER.match(uri)) {
		case AUDIO: return new Target("audio", null, null);
		case AUDIO_ID: return new Target("audio", "_id = ?", id);
		case ALBUMS: return new Target(forWrite ? "albums" : ALBUM_VIEW, null, null);
		case ALBUM_ID: return new Target(forWrite ? "albums" : ALBUM_VIEW, "_id = ?", id);
		case ARTISTS: return new Target(ARTIST_VIEW, null, null);
		case ARTIST_ALBUMS: return new Target(ALBUM_VIEW, "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)", id);
		case PLAYLISTS: return new Target("playlists", null, null);
		case PLAYLIST_ID: return new Target("playlists", "_id = ?", id);
		case MEMBERS: return new Target(forWrite ? "playlist_members" : MEMBER_VIEW, "playlist_id = ?", id);
		case VIDEO: return new Target("video", null, null);
		case VIDEO_ID: return new Target("video", "_id = ?", id);
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri, false);
		Cursor c = mHelper.getReadableDatabase().query(t.table, projection, t.selection(selection),
				t.args(selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues cv = new ContentValues(values);
		int match = MATCHER.match(uri);
		Target t = target(uri, true);
		if (match == AUDIO) {
			cv.put("artist_id", idOf(db, "artists", "artist", cv.getAsString("artist"), null));
			cv.put("album_id", idOf(db, "albums", "album", cv.getAsString("album"), cv.getAsString("artist")));
		} else if (match == MEMBERS) {
			cv.put("playlist_id", Long.parseLong(t.arg));
		} else if (match != PLAYLISTS && match != VIDEO) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = db.insert(t.table, null, cv);
		if (id < 0)
			return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** The row id for a name in artists or albums, made when it is new (an album keeps its first artist). */
	private static long idOf(SQLiteDatabase db, String table, String column, String name, String artist) {
		Cursor c = db.query(table, new String[] { "_id" }, column + " IS ?", new String[] { name }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues cv = new ContentValues();
		cv.put(column, name);
		if (artist != null)
			cv.put("artist", artist);
		return db.insert(table, null, cv);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Target t = target(uri, true);
		int match = MATCHER.match(uri);
		String where = t.selection(selection);
		String[] args = t.args(selectionArgs);
		// Members of deleted songs and of deleted playlists go with them, as on a device.
		if (match == AUDIO || match == AUDIO_ID)
			db.delete("playlist_members", "audio_id IN (SELECT _id FROM audio" + (where == null ? "" : " WHERE " + where) + ")", args);
		else if (match == PLAYLISTS || match == PLAYLIST_ID)
			db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists" + (where == null ? "" : " WHERE " + where) + ")", args);
		int count = db.delete(t.table, where, args);
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri, true);
		int count = mHelper.getWritableDatabase().update(t.table, values, t.selection(selection), t.args(selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Always gives null in this stub, whereas Android's media provider answers media URIs with
		// their MIME types.
		return null;
	}
}
