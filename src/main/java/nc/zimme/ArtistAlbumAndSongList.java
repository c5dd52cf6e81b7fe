/*
 * Shows one artist's albums and songs from the device media store as two lists in a view switcher,
 * toggled by buttons, and lets the user play songs, open an album, add an album to a playlist or
 * delete an album's files. onCreate reads the artist name and id from the launching intent, loads
 * both lists through ListUtil, and picks the first list from a preference. The lists get their
 * adapters through mHandler messages, and the same handler serves refresh requests posted by other
 * screens through the static smHandler. Album actions start in a context menu, which stores the
 * chosen album in mSelected and header; the dialogs, buildSongPaths, addAlbumToPlaylist and
 * deleteAlbum then act on that album. Two broadcast receivers keep the now-playing bar in step
 * with AudioPlayService and switch between the lists and a mount message as external storage is
 * shared or rescanned.
 */
package nc.zimme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.PlaylistsColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * This class shows the albums and songs of one artist.
 *
 * @see AudioPlayer
 * @see AudioPlayService
 */
public class ArtistAlbumAndSongList extends Activity implements Runnable,
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Dialog ids for showDialog and onCreateDialog: the text entry names a new playlist, and the
	 * other confirms deleting an album.
	 */
	private final int DIALOG_TEXTENTRY = 0;
	private final int DIALOG_CONFIRM_DELETE = 1;

	/**
	 * Message codes handled by mHandler; they are public so other screens can post MSG_REFRESH
	 * through smHandler.
	 */
	public static final int MSG_INIT_ALBUMS = 0;
	public static final int MSG_ERROR = 1;
	public static final int MSG_REFRESH = 2;
	public static final int MSG_INIT_SONGS = 3;

	/**
	 * These are group ids, not item ids, in the album context menu; onContextItemSelected switches
	 * on the group because MENU_INSERT items use a playlist id as their item id.
	 */
	private static final int MENU_DELETE = 0;
	private static final int MENU_INSERT = 1;
	private static final int MENU_ADDLIST = 2;

	private ContentResolver mContentResolver;
	private final Uri mPlaylistUri = Audio.Playlists.EXTERNAL_CONTENT_URI;

	/**
	 * True while the album list is shown and false for the song list; setFirstVisibleList sets it
	 * and toggleList flips it.
	 */
	private Boolean isAlbumList;

	/**
	 * Column order matters: onCreateContextMenu reads the id at index 0 and the name at index 1.
	 */
	private final String[] mPlaylistProjection=new String[] {
		BaseColumns._ID, PlaylistsColumns.NAME};

	Uri mAlbumSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	/**
	 * buildSongPaths reads the song id at index 0 and the file path at index 1.
	 */
	private final String[] mAlbumProjection=new String[] {
		MediaStore.Audio.Media._ID,
				    MediaStore.Audio.Media.DATA
				};

	private ProgressBar mProgressBar;
	/**
	 * Shuffle header on the song list, or null while none is placed.
	 */
	private LinearLayout vgShuffle;
	private TextView txNowPlaying;
	private TextView tvMountMSG;
	private TextView tvSongPlaying;
	private TextView tvNowPlaying;
	private TextView txSubHead;
	private TextView txHeader;
	private Button btnToggleSongList;
	private Button btnToggleAlbumList;
	private EditText etListName;
	private ListView albumList;
	private ListView songList;
    private ViewGroup vgBtnBar;
	private ViewSwitcher vSwitcherList;
	private ViewSwitcher vSwitcherListToggleBtn;

	/**
	 * Album rows in adapter order; positions from the album list and from the context menu index
	 * into this list.
	 */
	private ArrayList<Album> mAlbumList;
	private ArrayList<Song> mSongs;
	private AlbumListAdapter mAlbumListAdapter;
	private ArrayAdapter<Song> mSongListAdapter;
	/**
	 * Name of the album from the last context menu, used as the menu title and in the delete
	 * prompt.
	 */
	private String header;
	/**
	 * Album list position from the last context menu; the dialogs, buildSongPaths and deleteAlbum
	 * read it later.
	 */
	private int mSelected;

	/**
	 * Artist id from the launching intent's extra, or -1 when the extra is absent; it filters both
	 * the album and the song queries.
	 */
	private long mArtistId;

	private String mArtistName;
	private SubMenu addToPlaylist;
	public static Handler smHandler;
	private MediaBrowseFlingListener mFlingListener;

	private Typeface face;

	/**
	 * One toast is reused for every message; each action sets its text and shows it again.
	 */
	private Toast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ((ZimlyApp)getApplication()).addWindow(getWindow());
		
        // Must run before setFirstVisibleList, because it also reads the artist name and id that
        // the list queries use.
        registerReceivers();
		
        setContentView(R.layout.artist_album_song_list);
		face=Typeface.createFromAsset(this.getAssets(), "fonts/CenturyGothic.ttf");
    	mToast=Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
		
        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        vgBtnBar = (ViewGroup) findViewById(R.id.vg_btnbar);        
        tvSongPlaying = (TextView) findViewById(R.id.tv_songPlaying);
        txHeader = (TextView) findViewById(R.id.tv_header);
		txSubHead = (TextView) findViewById(R.id.tv_subhead);
        txNowPlaying=(TextView) findViewById(R.id.tv_nowplaying);
        tvNowPlaying = (TextView) findViewById(R.id.tv_nowplaying);
        btnToggleAlbumList = (Button) findViewById(R.id.btn_toggle_list_albums);
		btnToggleSongList = (Button) findViewById(R.id.btn_toggle_list_songs);
        vSwitcherList = (ViewSwitcher)findViewById(R.id.vg_artist_list_switcher);
        vSwitcherListToggleBtn = (ViewSwitcher)findViewById(R.id.vg_artist_toggle_list_switcher);
        mFlingListener=new MediaBrowseFlingListener();
        // Published statically so other screens can post MSG_REFRESH here; every onCreate
        // overwrites it with the newest instance's handler, and onDestroy clears its own.
        smHandler=mHandler;
        
        // Both lists are looked up before setFirstVisibleList, which places the shuffle header and
        // queues the adapters for them.
        songList = (ListView) findViewById(R.id.songlist);
        albumList = (ListView) findViewById(R.id.albumlist);

        tvNowPlaying.setTypeface(face);
        mAlbumList = new  ArrayList<Album>();
        txNowPlaying.setTypeface(face);
        txHeader.setTypeface(face);
        txSubHead.setTypeface(face);
        // Loads both lists now and queues the message that attaches the preferred list's adapter;
        // the handler processes it after onCreate returns.
        setFirstVisibleList();
        
        registerForContextMenu(songList);
        registerForContextMenu(albumList);
        mContentResolver = this.getContentResolver();
        
        tvMountMSG=(TextView)findViewById(R.id.tv_mountmsg);
        
		vgBtnBar.setOnClickListener(this);
        btnToggleAlbumList.setOnClickListener(this);
        btnToggleSongList.setOnClickListener(this);
        songList.setOnItemClickListener(this);
        albumList.setOnItemClickListener(this);
        
        // With storage mounted, run shows the current list; otherwise the mount message takes the
        // place of both lists.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // run() touches views, so it runs on the main thread.
            mHandler.post(this);
        }
        else
        {
        	mediaShared();
        }
	}

	@Override
	public void onResume(){
		super.onResume();
		
        mFlingListener.isTabChanged=false;
          
        // The now-playing bar shows only while the player service has a current song, and the
        // bar's title comes from that song.
        if(AudioPlayService.smMediaPlayer != null
        		&&	AudioPlayService.smMediaPlayer.song != null)
        {
        		tvSongPlaying.setText(AudioPlayService.smMediaPlayer.song.title);
        		vgBtnBar.setVisibility(View.VISIBLE);
        }
        else
        {
        	vgBtnBar.setVisibility(View.GONE);
        }
	}

	@Override
	public void onClick(View v) {
		// Tapping the now-playing bar opens the player screen; either toggle button switches
		// between the lists.
		if(v==vgBtnBar)
		{
			Intent intent=new Intent(this,AudioPlayer.class);
            startActivity(intent);
		}
		if(v == btnToggleAlbumList || v == btnToggleSongList){
			toggleList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		Log.d("tag","v: "+v);
		if(list==songList)
		{
			// With more than one song, the list has a shuffle header at row 0, so rows run one
			// ahead of mSongs indexes: row 3 plays mSongs[2]. With a single song there is no
			// header, so the position is used as is.
			if (mSongs.size() > 1) {
				if (position == 0) {
					int size = mSongs.size();
					
					// Math.random is below 1, so the cast gives 0 to size-1; with 4 songs, 4 * 0.9
					// = 3.6 becomes 3.
					position = (int) (size * Math.random());

					// Set shuffle mode
					SharedPreferences.Editor editor = ZimlyApp.mPlaybackPrefs.edit();
					editor.putBoolean("mode_shuffle", true);
					editor.commit();
				} else
					position--;
			}

			Intent intent=new Intent(this,AudioPlayer.class);
			// The player receives the whole song list together with the start index.
			intent.putExtra("songs",mSongs);
			intent.putExtra("position",position);
			startActivity  (intent);
		}
		else if(list==albumList)
		{
			Intent intent=new Intent(this,SongList.class);
		    // Passes the album name, album id and artist id; caller is CALL_FROM_ALBUM from this screen.
		    intent.putExtra("caller",Constants.CALL_FROM_ALBUM);
		    intent.putExtra("param", mAlbumList.get(position).album);					    
		    intent.putExtra("extra", mAlbumList.get(position)._id);
		    intent.putExtra("artist_param", mArtistId);					    
		    startActivity(intent);
		}
	}

    @Override
    public void onDestroy(){
      unregisterReceiver(mMediaReceiver);
      unregisterReceiver(mReceiver);
      if (smHandler == mHandler)
        smHandler = null;
      ((ZimlyApp)getApplication()).removeWindow(getWindow());
      super.onDestroy();
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_browse_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.quit:
				// Quit opens the Finalizing screen, stops the playback service and closes this
				// screen.
				startActivity(new Intent(this,Finalizing.class));
				
				stopService(new Intent(this,AudioPlayService.class));
				
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// No menu is built while the fling listener reports a long press; onResume resets the
		// flag. The menu is the album's, so only the album list gets one.
		if (mFlingListener.isTabChanged == false && v == albumList) {
			// The position is stored so that later menu actions and dialogs act on this album.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			mSelected = info.position;
			header = mAlbumList.get(mSelected).album;
			menu.setHeaderTitle(header);
	
			// Group 100 matches no case in onContextItemSelected, so choosing the submenu itself
			// does nothing there.
			addToPlaylist=menu.addSubMenu(100,0,0,R.string.add_to_playlist);
			
			addToPlaylist.setHeaderTitle(R.string.add_to_playlist);
			// The first entry creates a new playlist; each existing playlist follows under
			// MENU_INSERT, with its id cast to int as the item id.
			addToPlaylist.add(MENU_ADDLIST, 0, 0, R.string.create_playlist);
			
			// Lists every playlist on external storage; moveToFirst on an empty cursor leaves it
			// after the last row, so the loop then adds none.
			Cursor cursor=mContentResolver.query(mPlaylistUri,mPlaylistProjection,null,null,null);
			cursor.moveToFirst();
	
			while(!cursor.isAfterLast()){
				long _id=cursor.getLong(0);
				String name=cursor.getString(1);
				addToPlaylist.add(MENU_INSERT,(int)_id,0,name);
				Log.d("tag",_id+" "+name);
				cursor.moveToNext();
			}

			menu.add(MENU_DELETE, 0, 0, R.string.delete);
	
			cursor.close();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
	  	String msg;
			
		// The group id selects the action; for MENU_INSERT the item id is the chosen playlist's
		// id.
		switch(item.getGroupId())
		{
			case MENU_DELETE:
				// removeDialog drops the cached dialog, so onCreateDialog builds it again with the
				// current album name in the prompt.
				removeDialog(DIALOG_CONFIRM_DELETE);
				showDialog(DIALOG_CONFIRM_DELETE);
				break;
			case MENU_INSERT: // Playlists
				// Add album to existing playlist
				addAlbumToPlaylist(item.getItemId());
				
				msg = getString(ZimlyApp.randomPhrase(new int[]{R.string.alert_album_added_01, 
																R.string.alert_album_added_02, 
																R.string.alert_album_added_03, 
																R.string.alert_album_added_04, 
																R.string.alert_album_added_05, 
																R.string.alert_album_added_06}));
				mToast.setText(msg);
				mToast.show();
				
				try{
					// If the Playlists screen has no handler yet, the call throws a
					// NullPointerException and the catch only logs it.
					Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
				}
				catch(Exception e){Log.d("tag","Playlists not loaded yet");};
				break;
			case MENU_ADDLIST:
				// Create new playlist and add album to it
				showDialog(DIALOG_TEXTENTRY);
				try{
					Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
				}
				catch(Exception e){Log.d("tag","Playlists not loaded yet");};
				break;
		}		
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TEXTENTRY:
				LayoutInflater factory = LayoutInflater.from(this);
			    // The etListName field holds the text box so the create button's handler can read
			    // it later.
			    final View textEntryView = factory.inflate(R.layout.dialogtext, null);
			    this.etListName=(EditText)textEntryView.findViewById(R.id.et_name);
			    
			    etListName.setText("");
		
			    dialog = new AlertDialog.Builder(this)
			        .setView(textEntryView)
			        .setPositiveButton(getString(R.string.dialog_create_playlist_yes), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
							String msg;
			            	ContentValues cv = new ContentValues();
							Uri newUri;
			  		    	Uri uri = Audio.Playlists.EXTERNAL_CONTENT_URI;
			  				cv.clear();
			  				// The new playlist takes the typed name as is.
			  				cv.put(Audio.Playlists.NAME, etListName.getText().toString());
			  				newUri=mContentResolver.insert(uri, cv);
			  				
			  				// The provider returns the new row's uri, whose last path segment is
			  				// the id: a uri ending in /42 gives 42.
			  				int index=newUri.toString().lastIndexOf("/");
			  				int playlist_id=Integer.parseInt(newUri.toString().substring(index+1));
			  				
			  				// mSelected still points at the album chosen in the context menu.
			  				addAlbumToPlaylist(playlist_id);
			  				
			  				msg = getString(ZimlyApp.randomPhrase(new int[]{R.string.alert_playlist_and_music_added_01,
		    																R.string.alert_playlist_and_music_added_02,
		    																R.string.alert_playlist_and_music_added_03,
		    																R.string.alert_playlist_and_music_added_04,
		    																R.string.alert_playlist_and_music_added_05,
		    																R.string.alert_playlist_and_music_added_06}));
			    					mToast.setText(msg);
			    					mToast.show();
			            	}
			        })
			        .setNegativeButton(getString(R.string.dialog_create_playlist_cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			                    dialog.cancel();
			            }
			        })
			        .create();
		        break;

			case DIALOG_CONFIRM_DELETE:
				// The {name} placeholder in the prompt becomes the album name; the text is fixed
				// when the dialog is created, which is why removeDialog runs before each show.
				String msg = getString(R.string.dialog_confirm_delete).replace("{name}", header);
				dialog = new AlertDialog.Builder(this)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.dialog_confirm_delete_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String message;
							// Deletes the files and media rows before the other lists are told to
							// refresh.
							deleteAlbum();
							message = getString(ZimlyApp.randomPhrase(new int[]{
									R.string.alert_album_deleted_01,
									R.string.alert_album_deleted_02,
									R.string.alert_album_deleted_03,
									R.string.alert_album_deleted_04,
									R.string.alert_album_deleted_05,
									R.string.alert_album_deleted_06}));
							// A screen not created yet has no handler; it is skipped and the
							// others, this screen's own MSG_REFRESH included, still refresh.
							try{
								if(AlbumList.smHandler != null)
									AlbumList.smHandler.sendEmptyMessage(AlbumList.MSG_REFRESH);
								if(BrowseArtistList.smHandler != null)
									BrowseArtistList.smHandler.sendEmptyMessage(BrowseArtistList.MSG_REFRESH);
								if(Playlists.smHandler != null)
									Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
								if(SongList.smHandler != null)
									SongList.smHandler.sendEmptyMessage(SongList.MSG_REFRESH);
								mHandler.sendEmptyMessage(MSG_REFRESH);
							} catch(Exception e){
								Log.d("tag", "Lists not loaded");
							};
	    					mToast.setText(message);
	    					mToast.show();
						}
					})
					.setNegativeButton(getString(R.string.dialog_confirm_delete_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();
				break;
		}

		return dialog;
	}

	private void deleteAlbum(){
		
		// Song ids and paths are collected before anything is deleted, because the album's media
		// rows go as soon as the first file is deleted.
		HashMap<Long, String> songPaths = buildSongPaths();
		ContentResolver cr = getContentResolver();
		// Taken before the loop: the list entry is removed after the first deleted song
		long albumId = mAlbumList.get(mSelected)._id;

		//Removes all songs from album by id
		for(long id : songPaths.keySet()){
			String path = songPaths.get(id);
			File file = new File(path);
			
			// Only a file actually removed from storage leads to row deletion and folder cleanup.
			if(file.delete()){
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Deletes every media row of the album in one call. The first call removes rows
				// and the album entry; later calls match no rows, so the entry is removed only
				// once.
				if(cr.delete(uri, MediaStore.Audio.Media.ALBUM_ID + " = " + albumId, null) > 0){
					mAlbumList.remove(mSelected);
				}
				// Checked after each deleted file, so the last one removes a folder left empty.
				deleteDirectory(file);
			}
		}
		// Reloads both lists once all the deletes are done.
		mHandler.sendEmptyMessage(MSG_REFRESH);
	}

	private void deleteDirectory(File file){
			
		// The recursion climbs the folder tree: an emptied album folder is deleted, then its
		// parent is checked the same way, stopping at the first folder that still holds files.
		File parent = new File(file.getParent());

		//If there are no more files in directory delete directory
		if(parent.listFiles().length == 0){
			Log.d("tag", "Delete this folder");
			parent.delete();
			deleteDirectory(parent);
		}
		else{
			Log.d("tag", "Do not delete this folder");
		}
		
	}
	
	/**
	 * 
	 * Adds all songs of the selected album to the given playlist.
	 * 
	 * @param playlist_id
	 * 
	 */
	private void addAlbumToPlaylist(int playlist_id){
		HashMap<Long,String> songPaths = buildSongPaths();
    	ContentResolver cr=getContentResolver();
		ContentValues cv = new ContentValues();
		
		//Adds all songs from albums to playlist by id
		for(long id : songPaths.keySet()){
	    	// Members uri of the target playlist; each song becomes one row carrying that playlist
	    	// id.
	    	Uri uri=Audio.Playlists.Members.getContentUri("external",playlist_id);				
			cv.clear();
			cv.put(Audio.Playlists.Members.AUDIO_ID, id);
			cv.put(Audio.Playlists.Members.PLAYLIST_ID, playlist_id);
			// Every added row gets play order 0.
			cv.put(Audio.Playlists.Members.PLAY_ORDER, 0);
			cr.insert(uri, cv);
		}
    	if (Playlists.smHandler != null)
    		Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
	}
	
	/**
	 * 
	 * Returns the songs of the selected album, keyed by id with the file path as value.
	 * 
	 */
	private HashMap<Long,String> buildSongPaths(){
		HashMap<Long,String> songPaths = new HashMap<Long,String>();
		// Selects the media rows whose album id matches the selected album; the id is a number, so
		// it is written straight into the clause.
		String where = MediaStore.Audio.Media.ALBUM_ID + " = " + mAlbumList.get(mSelected)._id;
		Cursor cursor = mContentResolver.query(mAlbumSongsUri, mAlbumProjection, where, null, null);
		
		// An empty result leaves the cursor after the last row, so the map comes back empty.
		cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		long _id = cursor.getLong(0);
    		String data = cursor.getString(1);
    		songPaths.put(_id,data);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	
    	return songPaths;
    	
    }
    
	/**
	 * Hides the mount message and progress bar and shows the current list again. Any exception
	 * becomes MSG_ERROR, which shows the mount message instead.
	 */
	@Override
	public void run() {
		try{
			tvMountMSG.setVisibility(View.GONE);
	        mProgressBar.setVisibility(View.GONE);
	        vSwitcherList.getCurrentView().setVisibility(View.VISIBLE);
		}catch(Exception e){
			Log.d("tag",e.toString());
			e.printStackTrace();
			
			//if any error occur display error message
			Message msg =mHandler.obtainMessage(MSG_ERROR);
	 		mHandler.sendMessage(msg);
		}
	}

	private void getArtistAlbumsList() {
		// Albums that the media store links to this artist id.
		Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", mArtistId);
		String[] projection = {
				BaseColumns._ID, 
				AudioColumns.ALBUM, 
				AudioColumns.ARTIST, 
				AlbumColumns.ALBUM_ART, 
				AlbumColumns.NUMBER_OF_SONGS
				};
		// A new list and a new adapter replace the old ones; the views pick them up only on their
		// next setAdapter call.
		mAlbumList = ListUtil.getAlbumList(this, uri, projection, null);
		mAlbumListAdapter = new AlbumListAdapter(this, R.layout.row_thumb, mAlbumList);
	}

	private void getArtistSongsList() {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection={
		   	  	BaseColumns._ID, 
		        AudioColumns.TITLE, 
		        AudioColumns.ARTIST, 
		        AudioColumns.ALBUM, 
		        AudioColumns.DURATION, 
		        AudioColumns.DATA,
		        AudioColumns.ALBUM_ID,
		        AudioColumns.TRACK
			};		
		// The leading " and " joins this condition to the filter before it.
		String byArtist = " and " + MediaStore.Audio.Media.ARTIST_ID + " = " + mArtistId;
		// Keeps music files only, drops Ogg files of 30 seconds or less (duration is in
		// milliseconds, so 30000 is 30 s), and limits the result to this artist.
		mSongs = ListUtil.getSongList(this, uri, projection, 
					AudioColumns.IS_MUSIC + " > 0 " + " and " + "(mime_type  != 'application/ogg' or duration > 30000 )" + byArtist, 
					1);
		
		// Shuffle button; dropped after a reload leaves fewer than two songs, as onItemClick then
		// takes no shuffle row.
		if (mSongs.size() > 1 && vgShuffle == null) {
			// ListUtil adds the header only when there are two or more songs and no header is
			// placed yet; an existing header stays in place.
			vgShuffle = ListUtil.placeShuffleButton(this, songList, vgShuffle);
		} else if (mSongs.size() < 2 && vgShuffle != null) {
			songList.removeHeaderView(vgShuffle);
			vgShuffle = null;
		}
		
		mSongListAdapter = new SongListAdapter(this, R.layout.row, mSongs);
	}

	private void setFirstVisibleList(){
		// The browse preference picks which list opens first, and albums is the default when the
		// preference is unset.
		String key = getString(R.string.prefs_browsing_key_artist);
		String albumsValue = getString(R.string.prefs_browsing_artist_value_albums);
		String songsValue = getString(R.string.prefs_browsing_artist_value_songs);
		String defValue = albumsValue;
		// Both lists are loaded whatever the preference says, so toggling needs no new query.
		getArtistSongsList();
		getArtistAlbumsList();
		String settingVal = ZimlyApp.mPrefs.getString(key, defValue);
		
		if(settingVal.equals(albumsValue)){
			isAlbumList = true;
			// Child 0 is the album list and child 1 the song list in both switchers; the queued
			// message attaches the matching adapter.
			vSwitcherList.setDisplayedChild(0);
			vSwitcherListToggleBtn.setDisplayedChild(0);
			mHandler.sendEmptyMessage(MSG_INIT_ALBUMS);
		}
		else if(settingVal.equals(songsValue)){
			isAlbumList = false;
			vSwitcherList.setDisplayedChild(1);
			vSwitcherListToggleBtn.setDisplayedChild(1);
			mHandler.sendEmptyMessage(MSG_INIT_SONGS);
		}
	}

	private void toggleList(){
		// From albums, both switchers slide in from the right to the songs and the song adapter is
		// attached; otherwise they slide in from the left back to the albums.
		if(isAlbumList){
			Util.slideTransition(vSwitcherListToggleBtn, Constants.SLIDE_IN_FROM_RIGHT);
			Util.slideTransition(vSwitcherList, Constants.SLIDE_IN_FROM_RIGHT);
			isAlbumList = !isAlbumList;
			mHandler.sendEmptyMessage(MSG_INIT_SONGS);
		}
		else{
			Util.slideTransition(vSwitcherListToggleBtn, Constants.SLIDE_IN_FROM_LEFT);
			Util.slideTransition(vSwitcherList, Constants.SLIDE_IN_FROM_LEFT);
			isAlbumList = !isAlbumList;
			mHandler.sendEmptyMessage(MSG_INIT_ALBUMS);
		}
	}
	
	
	/**
	 * Runs on the thread that created the activity, so every view change it makes happens on the
	 * main thread; messages come from onCreate, toggleList, deletes, refresh requests and run's
	 * errors.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INIT_ALBUMS:
				txHeader.setText(R.string.header_artist_albums);
				txSubHead.setText(mArtistName);
				// Setting the adapter is what fills the list; the header names the list and the
				// subheader shows the artist.
				albumList.setAdapter(mAlbumListAdapter);
				break;
			case MSG_INIT_SONGS:
				txHeader.setText(R.string.header_all_songs);
				txSubHead.setText(mArtistName);
				songList.setAdapter(mSongListAdapter);
				break;
			case MSG_ERROR:
				mediaShared();
				break;
			case MSG_REFRESH:
				// The old adapters are notified first, then both lists are queried again with new
				// adapters.
				mAlbumListAdapter.notifyDataSetChanged();
				mSongListAdapter.notifyDataSetChanged();
				getArtistAlbumsList();
				getArtistSongsList();
				// The reload made new adapters; the lists show them from now on.
				albumList.setAdapter(mAlbumListAdapter);
				songList.setAdapter(mSongListAdapter);
				break;
			}
		}
	};
	
	private void registerReceivers() {
		
        Intent intent = getIntent();
        mArtistName = intent.getStringExtra("param");
        mArtistId = intent.getLongExtra("extra", -1);
        
		//To receive info from AudioPlayerService
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioPlayService.ACTION_PLAYER);
		// At this point the filter holds only the player action.
		registerReceiver(mReceiver, intentFilter);

		// To receive info from Media Mount Service
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");
		registerReceiver(mMediaReceiver, intentFilter);
	}
	
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Play and change show the now-playing bar, while pause, complete and finish hide it;
			// change also shows the new song's title.
			if(intent.getAction().equals(AudioPlayService.ACTION_PLAYER))
			{
				// A missing command gives -1, which matches no case.
				int cmd=intent.getIntExtra("command", -1);
					
				switch (cmd) {
					case AudioPlayService.COMMAND_PLAY:
						vgBtnBar.setVisibility(View.VISIBLE);
						break;
					case AudioPlayService.COMMAND_PAUSE:
						vgBtnBar.setVisibility(View.GONE);
						break;
					case AudioPlayService.COMMAND_CHANGE:
						Song song=intent.getParcelableExtra("param");
						tvSongPlaying.setText(song.title);
						vgBtnBar.setVisibility(View.VISIBLE);
						break;
					case AudioPlayService.COMMAND_COMPLETE:
						vgBtnBar.setVisibility(View.GONE);
						break;
					case AudioPlayService.COMMAND_FINISH:
						vgBtnBar.setVisibility(View.GONE);
						break;
					}
			}
		}
	};
	
	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				mediaShared();
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				// Here run() executes on the main thread, as it does when posted from onCreate.
				ArtistAlbumAndSongList.this.run();
			}
		}
	};

	/**
	 * Also runs for MSG_ERROR from run; the lists stay hidden until run shows the current one
	 * again.
	 */
	private void mediaShared() {
		tvMountMSG.setVisibility(View.VISIBLE);
		songList.setVisibility(View.GONE);
		albumList.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}
}
