/*
 * Shared constant values: caller codes, slide directions, next and previous command strings, pause
 * reasons, MediaStore playlist query pieces, a preferences name, and the broadcast action names
 * and play-state codes for scrobbling apps. Each is a fixed value with no behaviour of its own.
 */
package nc.zimme;

import android.net.Uri;
import android.provider.MediaStore;

public class Constants {
	
    /**
     * Caller codes go in the caller extra; for example, BrowseArtistList sends CALL_FROM_ARTIST
     * when it opens an artist's list.
     */
    public static final int CALL_FROM_AUDIOLIST = 0;
    public static final int CALL_FROM_ARTIST = 1;
    public static final int CALL_FROM_ALBUM = 2;
    public static final int CALL_FROM_PLAYLIST = 3;
    public static final int CALL_FROM_PLAYER = 4;
    
    public static final int SLIDE_IN_FROM_LEFT = 0;
    public static final int SLIDE_IN_FROM_RIGHT = 1;
    
    public static final String COMMAND_NEXT = "next";
    public static final String COMMAND_PREV = "prev";
    
    //SONG PAUSED REQUEST(s).
    public static final String PAUSE_BY_USER = "by_user";
    public static final String PAUSE_BY_PHONE = "by_phone";
    public static final String PAUSE_BY_HEADSET_REMOVED = "by_headset_removed";
    
    //DATA BASE INVOLVED(s)
    public static final Uri PLAYLIST_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    public static final String[] PLAYLIST_PROJECTION = new String[]{ MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
    /**
     * A single-column projection that makes a query return the row count instead of the rows.
     */
    public static final String[] MEMBER_PROJECTION = new String[]{ "COUNT(*)" };
    public static final String PREFS_PLAYINFO = "play_information";
    
    //Constants for Scrobblers.
    public static final String SCROBBLE_SIMPLE_LASTFM_SCROBBLER_API = "com.adam.aslfms.notify.playstatechanged";
    public static final String SCROBBLE_SCROBBLEDROID_API = "net.jjc1138.android.scrobbler.action.MUSIC_STATUS";
    
    public static final int SCROBBLE_PLAYSTATE_START = 0;
    public static final int SCROBBLE_PLAYSTATE_RESUME = 1;
    public static final int SCROBBLE_PLAYSTATE_PAUSE = 2;
    public static final int SCROBBLE_PLAYSTATE_COMPLETE = 3;

}
