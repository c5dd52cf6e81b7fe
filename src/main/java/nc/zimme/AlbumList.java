/*
 * Lists audio albums from the device media store, either all of them or only those of one artist
 * when started from an artist screen. onCreate registers the broadcast receivers and, when
 * external storage is mounted, starts run() on a background thread. run() queries the albums,
 * builds a new adapter and posts MSG_INIT so that mHandler attaches it on the UI thread, or posts
 * MSG_ERROR so that the storage message is shown instead. A long press opens a context menu that
 * either deletes the album's songs and files or adds them to a new or existing playlist, and both
 * work on the album at mSelected. After a change the activity posts refresh messages to the static
 * handlers of the other list screens, and it publishes its own handler in smHandler so those
 * screens can reach it.
 */
package nc.zimme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements Runnable so that the activity itself serves as the background loading task, and
 * OnTouchListener so that list touches reach the gesture detector.
 */
public class AlbumList extends ListActivity implements Runnable,
												   View.OnTouchListener {

	// Actual Views being used
	private ListView mList;
	private ProgressBar mProgressBar;
	private TextView tvMountMSG, tvSongPlaying;
	private ViewGroup vgBtnBar;
	
	// Used for mProgressBar
	private Handler mHandler = new Handler(){
		// Runs on the UI thread that created the handler, which is why the loader thread passes
		// its results here instead of touching views itself.
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				// Posted by run() after mAlbumList and mAlbumListAdapter have been replaced, so
				// the views switch from the progress bar to the freshly built list here.
				case MSG_INIT:{
					ViewGroup vgTitlebar = (ViewGroup)findViewById(R.id.vg_titlebar);
					TextView txHeader = (TextView)findViewById(R.id.tv_header);
					TextView txSubHead = (TextView)findViewById(R.id.tv_subhead);
					TextView txNowPlaying = (TextView)findViewById(R.id.tv_nowplaying);
					Button btnListToggle = (Button)findViewById(R.id.btn_list_toggle);
					txNowPlaying.setTypeface(face);
					txHeader.setTypeface(face);
					txSubHead.setTypeface(face);
					
					// Started from an artist: show the artist title bar and the toggle to its songs
					if(mCaller == Constants.CALL_FROM_ARTIST){
						vgTitlebar.setVisibility(View.VISIBLE);
						btnListToggle.setVisibility(View.VISIBLE);
						txHeader.setText(R.string.header_artist_albums);
						txSubHead.setText(mArtistName);
						// The toggle opens SongList with the artist caller code, the artist name
						// and the artist id as its extras.
						btnListToggle.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(AlbumList.this, SongList.class);
								intent.putExtra("caller", Constants.CALL_FROM_ARTIST);
								intent.putExtra("param", mArtistName);
								intent.putExtra("extra", mArtistId);
								startActivity(intent);
							}
						});
					}
					
					tvMountMSG.setVisibility(View.GONE);
					mList.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					setListAdapter(mAlbumListAdapter);
					// This call also builds the adapter's first-letter index for fast scrolling,
					// so without it the adapter's sections stay unset.
					mAlbumListAdapter.notifyDataSetChanged();
				}
				break;
				// Posted when run() throws, and it shows the storage message in place of the list.
				case MSG_ERROR:
					mediaShared();
					break;
				// Here run() is called on this UI thread rather than on a new one, and it ends by
				// posting MSG_INIT or MSG_ERROR, which attaches the newly built adapter.
				case MSG_REFRESH:
					Log.d("tag", "Something changed. Need to refresh the list");
					mAlbumListAdapter.notifyDataSetChanged();
					run();
					break;
			}
		}
	};
	/**
	 * Static so that other screens can post refresh messages here. It holds the handler of the
	 * most recently created AlbumList still open.
	 */
	public static Handler smHandler;
	// What smHandler held before this instance; it gets it back when this one is destroyed.
	private Handler mPrevHandler;
	/**
	 * Message codes for mHandler: MSG_INIT attaches the loaded list, MSG_ERROR shows the storage
	 * message and MSG_REFRESH reloads the albums.
	 */
	public static final int MSG_INIT=0;
	public static final int MSG_ERROR=1;
	public static final int MSG_REFRESH=2;
	
	// For database query
	private ContentResolver mContentResolver;
	private ArrayList<Album> mAlbumList;
	private AlbumListAdapter mAlbumListAdapter;
	/**
	 * Position of the album the context menu was opened on. buildSongPaths, deleteAlbum and
	 * addAlbumToPlaylist all read it, so onCreateContextMenu must have set it first.
	 */
	private int mSelected;
	/**
	 * Caller code taken from the launching intent. Only CALL_FROM_ARTIST narrows the query to
	 * mArtistId and shows the artist title bar.
	 */
	private int mCaller;
	Toast mToast;
	SubMenu addToPlaylist;
	/**
	 * Title of the long-pressed album, which is put into the delete confirmation text.
	 */
	private String header;
	/**
	 * Dialog ids for showDialog. Each dialog is removed before it is shown, so onCreateDialog
	 * builds it again every time.
	 */
	private final int DIALOG_TEXTENTRY=0;
	private final int DIALOG_CONFIRM_DELETE=1;
	
	// For artist querying
	private String mArtistName;
	/**
	 * Holds -1 when the intent carries no artist id.
	 */
	private long mArtistId;
	/**
	 * These serve as menu group ids. onContextItemSelected switches on the group rather than the
	 * item id, because playlist entries use the playlist id as their item id.
	 */
	private static final int MENU_DELETE = 0;
	private static final int MENU_INSERT = 1;
	private static final int MENU_ADDLIST = 2;
	private EditText etListName; 
	private GestureDetector gd;
	private MediaBrowseFlingListener mFlingListener;
	private final Uri mPlaylistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	/**
	 * Column 0 is the playlist id and column 1 is its name, which matches the indexes read in
	 * onCreateContextMenu.
	 */
	private final String[] mPlaylistProjection = new String[]{MediaStore.Audio.Playlists._ID,
			                                               MediaStore.Audio.Playlists.NAME};
	
	Uri mAlbumSongsUri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Column order matters here, because buildSongPaths reads the audio id at index 0 and the file
	 * path at index 1.
	 */
	private final String[] mAlbumProjection = new String[]{MediaStore.Audio.Media._ID,
			                                             MediaStore.Audio.Media.DATA};
	private Typeface face;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	((ZimlyApp)getApplication()).addWindow(getWindow());
        
		setContentView(R.layout.listactivity);
		
		// Set the font for text views
		face = Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
		
		// Set before loading starts, so other screens can post to this instance from the start.
		mPrevHandler = smHandler;
		smHandler = mHandler;
		
		mFlingListener = new MediaBrowseFlingListener();
        // The listener's isTabChanged flag decides whether a long press builds a context menu, and
        // onResume clears it.
        gd = new GestureDetector(this, mFlingListener);
        
        TextView tvNowPlaying = (TextView)findViewById(R.id.tv_nowplaying);
        vgBtnBar = (ViewGroup)findViewById(R.id.vg_btnbar);
        tvSongPlaying = (TextView)findViewById(R.id.tv_songPlaying);
        tvNowPlaying.setTypeface(face);
        
        mAlbumList = new ArrayList<Album>();
        mProgressBar =( ProgressBar )findViewById( android.R.id.progress );
    	mList = (ListView)this.findViewById(android.R.id.list);
    	// Touches go to the gesture detector first, and onTouch returns its result, so a fling it
    	// consumes does not reach the list.
    	mList.setOnTouchListener(this);
        mList.setFastScrollEnabled(true);
        // One toast is reused for every message, and its text is replaced before each show.
        mToast = Toast.makeText(getBaseContext(),"",Toast.LENGTH_LONG);
        registerForContextMenu(mList);
        mContentResolver = getContentResolver();
        tvMountMSG = (TextView)findViewById(R.id.tv_mountmsg);
        
        // Get caller info (NowPlaying or ArtistList)
        Intent intent = getIntent();
        // Defaults to CALL_FROM_AUDIOLIST when the extra is absent. Any value other than
        // CALL_FROM_ARTIST queries every album.
        mCaller = intent.getIntExtra("caller", Constants.CALL_FROM_AUDIOLIST);
        mArtistName = intent.getStringExtra("param");
        mArtistId = intent.getLongExtra("extra", -1);

        IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(AudioPlayService.ACTION_PLAYER);
    	registerReceiver(mReceiver, intentFilter);
    	
        // The filter already holds the player action, and it gains the media actions and the file
        // data scheme before mMediaReceiver is registered with it. That receiver acts only on
        // media shared and scanner finished.
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        registerReceiver(mMediaReceiver, intentFilter);
        
        // Tapping the now-playing bar opens the player screen.
        vgBtnBar.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			Intent intent = new Intent(AlbumList.this, AudioPlayer.class);
				startActivity(intent);				
			}
    	});
        
        // Albums are loaded off the UI thread only when external storage is mounted. Otherwise the
        // storage message is shown at once.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Thread background = new Thread(this);
            background.start();
        } else
        {
            mediaShared();
        }
    }
    

    @Override
    public void onResume(){

    	super.onResume();
    	// Clears the tab-change flag, so a long press opens the context menu again after returning
    	// to this screen.
    	mFlingListener.isTabChanged = false;
        // Reads the service's static player directly, and the bar is shown only while a song is
        // loaded.
        if(AudioPlayService.smMediaPlayer != null && 
        		AudioPlayService.smMediaPlayer.song != null){
        			tvSongPlaying.setText(AudioPlayService.smMediaPlayer.song.title);
        			vgBtnBar.setVisibility(View.VISIBLE);
        } else
        	vgBtnBar.setVisibility(View.GONE);
    }

	@Override
    public void onDestroy(){
    	// Undoes both registrations made in onCreate.
    	unregisterReceiver(mMediaReceiver);
    	unregisterReceiver(mReceiver);
    	// Restores the earlier handler only when no newer AlbumList has taken smHandler in the
    	// meantime.
    	if(smHandler == mHandler)
    		smHandler = mPrevHandler;
    	
       	((ZimlyApp)getApplication()).removeWindow(getWindow());
    	
    	super.onDestroy();
    }
	
	
    /**
     * Keeps the now-playing bar in step with the player service. The bar is shown on play or a
     * song change and hidden on pause, completion or finish, while any other command, including
     * the -1 default, changes nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent){
    		if(intent.getAction().equals(AudioPlayService.ACTION_PLAYER)){
    			int cmd = intent.getIntExtra("command", -1);
    			switch(cmd){
    				case AudioPlayService.COMMAND_PLAY:
    					vgBtnBar.setVisibility(View.VISIBLE);
    					break;
    					
    				case AudioPlayService.COMMAND_PAUSE:
    					vgBtnBar.setVisibility(View.GONE);
    					break;
    					
    				case AudioPlayService.COMMAND_CHANGE:
    					// The new song arrives as a parcelable in the param extra, and its title
    					// replaces the text in the bar.
    					Song song = intent.getParcelableExtra("param");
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
	
	/**
	 * Media shared means the storage is unavailable to the device, so the list is hidden. Scanner
	 * finished means the store may have changed, so the albums are reloaded on this thread.
	 */
	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if(action.equals(Intent.ACTION_MEDIA_SHARED)){
        		mediaShared();
        	} else if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
        		AlbumList.this.run();
        	}
        }
    };

    /**
     * Returns whether the gesture detector consumed the event, and false lets the list handle the
     * event as usual.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        return gd.onTouchEvent(event);
    }
    
	  /**
	   * Opens SongList for the tapped album, passing its title and album id. artist_param carries
	   * mArtistId, which stays -1 unless this screen was started for an artist.
	   */
	  @Override
	    public void onListItemClick(ListView l, View v, int position, long id)
	    {
	    	Intent intent = new Intent(this, SongList.class);

	    	// These are the album songs
        	intent.putExtra("caller", Constants.CALL_FROM_ALBUM);
        	intent.putExtra("param", mAlbumList.get(position).album);
        	intent.putExtra("extra", mAlbumList.get(position)._id);
        	
        	// And this is its artist
        	intent.putExtra("artist_param", mArtistId);
        	
	    	startActivity(intent);
	    }
    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.options_browse_list, menu);
			return true;
	    }
	    
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            // Quit starts the Finalizing screen, stops the playback service and closes this
	            // screen.
	            case R.id.quit: {
	            	startActivity(new Intent(this, Finalizing.class));
	            	stopService(new Intent(this, AudioPlayService.class));
	            	finish();
	                return true;
	            }
	        }
	        return super.onOptionsItemSelected(item);
	    }
		
	    /**
	     * The menu is built anew on every long press. mSelected and header are set here, and the
	     * menu handlers and dialogs use them later.
	     */
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        // While the tab-change flag is set, no items are added to the menu.
	        if(!mFlingListener.isTabChanged) {
	        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        	mSelected = info.position;
	        	header = mAlbumList.get(mSelected).album;
	            menu.setHeaderTitle(header);
	            // 100 is a custom groupId
	            addToPlaylist = menu.addSubMenu(100, 0, Menu.NONE, R.string.add_to_playlist); 
	            // The submenu itself uses group 100, which no case in onContextItemSelected
	            // handles.
	            addToPlaylist.setHeaderTitle(R.string.add_to_playlist);
	            // The create entry uses group MENU_ADDLIST with item id 0, and the existing
	            // playlists follow under group MENU_INSERT.
	            addToPlaylist.add(MENU_ADDLIST, 0, Menu.NONE, R.string.create_playlist);
	            Cursor cursor = mContentResolver.query(mPlaylistUri, mPlaylistProjection, null, null, null);
	            
	            // On an empty cursor moveToFirst leaves the position after the last row, so the
	            // loop runs zero times.
	            cursor.moveToFirst();
	            while(!cursor.isAfterLast()){
	            	// The playlist id is later cast to int and used as the item id, and
	            	// addAlbumToPlaylist receives it back from onContextItemSelected.
	            	long _id = cursor.getLong(0);
	            	String name = cursor.getString(1);;
	            	// Make sure the IDs are unique
	            	addToPlaylist.add(MENU_INSERT, (int)_id, Menu.NONE, name);
	            	Log.d("tag", _id + " " + name);
	            	cursor.moveToNext();
	            }
	            cursor.close();
	            // Delete goes in group 0 with item id 0.
	            menu.add(MENU_DELETE, MENU_DELETE, Menu.NONE, R.string.delete);
	        }
	    }

	    /**
	     * Dispatches on the group id, and every path returns true.
	     */
	    @Override
	    public boolean onContextItemSelected(final MenuItem item) {
	        super.onContextItemSelected(item);
	        switch (item.getGroupId()) {
	            case MENU_DELETE:{
	            	// Removing the dialog first forces onCreateDialog to run again, so the text
	            	// names the album that was just pressed.
	            	removeDialog(DIALOG_CONFIRM_DELETE);
	            	showDialog(DIALOG_CONFIRM_DELETE);	
	            }
	            break;
	            case MENU_INSERT:{
	            	// The item id here is the playlist id that onCreateContextMenu assigned.
	            	addAlbumToPlaylist(item.getItemId());
	            	String msg = getString(ZimlyApp.randomPhrase(new int[]{R.string.alert_album_added_01,
	            			R.string.alert_album_added_02, R.string.alert_album_added_03,
	            			R.string.alert_album_added_04, R.string.alert_album_added_05,
	            			R.string.alert_album_added_06}));
	        		mToast.setText(msg);
	        		mToast.show();
	        		// Playlists.smHandler is null until that screen exists. Calling through it
	        		// then throws, and the exception is caught and logged.
	        		try{
	            		Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
	        		}catch(Exception e){
	        			Log.d("tag", "Playlists not loaded yet");
	        		}
	            }
	            break;
	            case MENU_ADDLIST:{
	            	removeDialog(DIALOG_TEXTENTRY);
	            	showDialog(DIALOG_TEXTENTRY);
	            	
	            	// This refresh is posted as the dialog opens, before any playlist exists. The
	            	// dialog's create button adds the songs later, and addAlbumToPlaylist posts
	            	// another refresh after that.
	            	try{
	            		Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
	        		}catch(Exception e){
	        			Log.d("tag", "Playlists not loaded yet");
	        		}
	            }
	            break;
	        }
	        return true;
	    }
	    
	    /**
	     * showDialog calls this only when no dialog with that id exists, which is why the callers
	     * remove the dialog first. An unknown id returns null.
	     */
	    @Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog=null;
	        switch(id) {
		        case DIALOG_TEXTENTRY:
		            // This example shows how to add a custom layout to an AlertDialog
		            LayoutInflater factory = LayoutInflater.from(this);
		            final View textEntryView = factory.inflate(R.layout.dialogtext, null);
		            etListName = (EditText) textEntryView.findViewById(R.id.et_name);
		            // The dialog is removed before each showing, so this runs every time and the
		            // name field starts empty.
		            etListName.setText("");
		            dialog = new AlertDialog.Builder(this)
		                .setView(textEntryView)
		                .setPositiveButton(getString(R.string.dialog_create_playlist_yes),
		                	new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	
		                		ContentValues cv = new ContentValues();						
		    	        		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		    	        		cv.clear();
		    	        		cv.put(MediaStore.Audio.Playlists.NAME, etListName.getText().toString());
		    	        		uri = mContentResolver.insert(uri, cv);
		    	        		// insert returns the URI of the new playlist row, and its last
		    	        		// path segment is the new id. For example, a URI ending in /7
		    	        		// gives playlistId 7.
		    	        		int start = uri.toString().lastIndexOf("/"); 
		    	        		int playlistId = Integer.parseInt(uri.toString().substring(start + 1));
		    	        		
		    	        		// The new playlist then receives every song of the selected album.
		    	        		addAlbumToPlaylist(playlistId);
		    	        		
		    	        		String msg = getString(ZimlyApp.randomPhrase(new int[]{R.string.alert_playlist_and_music_added_01,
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

		                        /* User clicked cancel so do some stuff */
		                    	dialog.cancel();
		                    }
		                })
		                .create();
		        break;
		            
	        case DIALOG_CONFIRM_DELETE: {
        	// {name} in the resource text is replaced by the header set in onCreateContextMenu.
        	String message = 
        		getString(R.string.dialog_confirm_delete).replace("{name}", header);

	        // The dialog cannot be cancelled with the back key, so the user must pick one of the
	        // two buttons.
	        dialog = new AlertDialog.Builder(this)
	           .setMessage(message)
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.dialog_confirm_delete_yes), 
	           			new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	  deleteAlbum();
	            	  String msg = getString(ZimlyApp.randomPhrase(new int[]{R.string.alert_album_deleted_01,
	            			  R.string.alert_album_deleted_02, R.string.alert_album_deleted_03,
	            			  R.string.alert_album_deleted_04, R.string.alert_album_deleted_05,
	            			  R.string.alert_album_deleted_06}));
		        	  mToast.setText(msg);
		        	  mToast.show();
	               }
	           })
	           .setNegativeButton(getString(R.string.dialog_confirm_delete_no), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           }).create();
	        } 
	        break;
	        }
	        
	        return dialog;
	    }    
	       
	    /**
	     * Collects the album's songs and deletes each file. After a file is gone, it deletes every
	     * media store row of the album in one statement. Only the first such call finds rows, so
	     * the list entry at mSelected is removed at most once, and later files only trigger the
	     * folder check.
	     */
	    private void deleteAlbum(){
	    	
	    	HashMap<Long, String> songPaths = buildSongPaths();
			ContentResolver cr = getContentResolver();
			// Taken before the loop: the list entry is removed after the first deleted song
			long albumId = mAlbumList.get(mSelected)._id;
			for(long id : songPaths.keySet()){
				String path = songPaths.get(id);
				File file = new File(path);
				if(file.delete()){
					Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					if(cr.delete(uri, MediaStore.Audio.Media.ALBUM_ID + " = " + albumId, null) > 0){
						mAlbumList.remove(mSelected);
					}
					// Checked after each deleted file, so the last one removes a folder left empty.
					deleteDirectory(file);
				}
			}

	    	// A screen not created yet has no handler; it is skipped and the others still refresh.
	    	try{
	    		// The message is handled after this method returns, and the list is then rebuilt
	    		// from a fresh query.
	    		mHandler.sendEmptyMessage(MSG_REFRESH);	
	    		if(SongList.smHandler != null)
	    			SongList.smHandler.sendEmptyMessage(SongList.MSG_REFRESH);	
	    		if(BrowseArtistList.smHandler != null)
	    			BrowseArtistList.smHandler.sendEmptyMessage(BrowseArtistList.MSG_REFRESH);
	    		Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
			}
			catch(Exception e){
				Log.d("tag", "lists not loaded");
			}
	           
	    }
	    
	    /**
	     * Walks up from a deleted file. If the file's folder is now empty, the folder is deleted
	     * and the check repeats on its parent, stopping at the first folder that still has
	     * entries. For example, deleting the last file in Music/X/Y removes Y, and removes X too
	     * if Y was its only entry.
	     */
	    private void deleteDirectory(File file){
        	
        	File  parent = new File(file.getParent());
        	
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
	     * Adds each song of the album at mSelected to the given playlist by inserting one member
	     * row per audio id.
	     */
	    private void addAlbumToPlaylist(int playlistId){
			HashMap<Long, String> songPaths = buildSongPaths();
			
			ContentResolver cr = getContentResolver();
    		ContentValues cv = new ContentValues();
    		
	  		// Songs are inserted in the map's iteration order, which need not follow the album's
	  		// track order.
	  		for(long id : songPaths.keySet()){
	  			
	    		// The members URI is specific to each playlist, and "external" selects the
	    		// external storage volume.
	    		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
	    		cv.clear();
	    		cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
	    		cv.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
	    		// Every inserted member gets play order 0.
	    		cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
	    		cr.insert(uri, cv);
	  		}
	  		
	  	//Update the lists lists
	  	if(Playlists.smHandler != null)
	  		Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
	    
	    }
	    
	    /**
	     * Maps each audio id of the album at mSelected to its file path. managedQuery leaves
	     * closing the cursor to the activity, and an album with no songs gives an empty map.
	     */
	    private HashMap<Long, String> buildSongPaths(){
	    	
			HashMap<Long, String> songPaths = new HashMap<Long, String>();
			
			String where = MediaStore.Audio.Media.ALBUM_ID + " = " + mAlbumList.get(mSelected)._id;
			
			Cursor cursor = managedQuery(mAlbumSongsUri, mAlbumProjection, where, null, null);
			cursor.moveToFirst();

			while(!cursor.isAfterLast()){
				
				long _id = cursor.getLong(0);
				String data = cursor.getString(1);
				songPaths.put(_id, data);
				cursor.moveToNext();
			}
	    	return songPaths;
	    }
	    
	    
    /**
     * Runs on the background thread started in onCreate. It also runs directly on the caller's
     * thread when the scanner finishes or MSG_REFRESH arrives. It swaps in a new list and a new
     * adapter before posting MSG_INIT, so the handler attaches whatever the latest call built.
     */
    public void run(){

        try
        { 	
        	Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        	//If the caller is an artist then only that artist's albums are queried.
        	
        	switch(mCaller){
    		case Constants.CALL_FROM_ARTIST:
    			// The artist albums URI limits the results to mArtistId, and every other caller
    			// code keeps the all-albums URI.
    			uri = MediaStore.Audio.Artists.Albums.getContentUri("external", 
	            		               mArtistId);
    		break;
    		default:
    		break;
    		}

        	// Requests id, title, artist, cover art path and song count, the same data an Album
        	// holds.
        	String projection[] = new String[]{MediaStore.Audio.Albums._ID, 
	        		                	  MediaStore.Audio.Albums.ALBUM,
	        		                	  MediaStore.Audio.Albums.ARTIST,
	        		                	  MediaStore.Audio.Albums.ALBUM_ART,
	        		                	  MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        	mAlbumList = ListUtil.getAlbumList(this, uri, projection, null);

        	mAlbumListAdapter= new AlbumListAdapter(this, R.layout.row_thumb, mAlbumList);

        	mHandler.sendEmptyMessage(MSG_INIT);
        } 
        catch(Exception e) 
        {
        	// Any failure during the query or the adapter setup is reported as MSG_ERROR, which
        	// shows the storage message instead of a partial list.
        	mHandler.sendEmptyMessage(MSG_ERROR);
        }
    }
    
    /**
     * Shows the storage message in place of both the list and the progress bar.
     */
    private void mediaShared()
    {
        tvMountMSG.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

}
