/*
 * Shows the device's audio playlists, where row 0 opens a dialog to create a playlist and any
 * other row opens SongList for that playlist. Loading happens in run(), which is called directly
 * on the calling thread from onCreate, from the MSG_REFRESH case and when the media scanner
 * finishes. It fills mPlaylist and a new adapter, then posts MSG_INIT or MSG_ERROR to mHandler,
 * which switches between the list, the progress bar and the mount message. Creating or deleting a
 * playlist goes through MediaStore via the ContentResolver and then posts MSG_REFRESH. Two
 * receivers react to player broadcasts, which show or hide the now-playing bar, and to
 * media-shared or scanner-finished events, which hide or reload the list.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Playlists extends ListActivity implements Runnable, View.OnTouchListener {

		// These messages numbers will be used in the handler
		public final static int MSG_INIT = 0;
		/**
		 * Sent when loading the playlists throws; the handler then shows the mount message instead
		 * of the list.
		 */
		public final static int MSG_ERROR = 1;	
		/**
		 * Sent after a playlist is created or deleted; the handler notifies the old adapter and
		 * reruns run(), which posts MSG_INIT with a fresh adapter.
		 */
		public final static int MSG_REFRESH = 2;

		
		private TextView tvMountMSG;
		
		// Private members
		private ArrayList<Playlist> mPlaylist;
		private PlaylistAdapter mPlaylistAdapter;
		private ProgressBar mProgressBar;
		private ListView mList;
		private ContentResolver mContentResolver;
		/**
		 * List position chosen by long-press in onCreateContextMenu; deletePlaylist uses it as an
		 * index into mPlaylist.
		 */
		private int playlistSelected;
		private Typeface face;
		private EditText etListName;
		private ViewGroup vgBtnBar;
	    private MediaBrowseFlingListener mFlingListener;
	    private GestureDetector gd;
	    private TextView txSongPlaying;
	    /**
	     * Name of the long-pressed playlist, used as the context menu title and substituted for
	     * "{name}" in the delete confirmation text.
	     */
	    private String header;
	    private final int MENU_DELETE = 0;
	    /**
	     * Dialog ids live apart from menu item ids, so sharing the value 0 with MENU_DELETE does
	     * not clash.
	     */
	    private final int DIALOG_TEXTENTRY = 0;
	    private final int DIALOG_CONFIRM_DELETE = 1;
	    Toast mToast;
	    
		/**
		 * Points at the handler of the most recently created instance; each onCreate overwrites
		 * it.
		 */
		public static Handler smHandler;	    
	    
		/*
		 * Called when the Activity is created
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((ZimlyApp) getApplication()).addWindow(getWindow());
			setContentView(R.layout.listactivity);

			// mHandler is a field initializer, so it already exists when onCreate runs.
			smHandler = mHandler;
			
			// Load the fonts
			face = Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
			
			vgBtnBar = (ViewGroup) findViewById(R.id.vg_btnbar);
			txSongPlaying = (TextView) findViewById(R.id.tv_songPlaying);
			mPlaylist = new ArrayList<Playlist>();
			mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
			mList = (ListView) findViewById(android.R.id.list);
			mList.setOnTouchListener(this);
			tvMountMSG = (TextView) findViewById(R.id.tv_mountmsg);
			mContentResolver = this.getContentResolver();
			registerForContextMenu(mList);
			mFlingListener = new MediaBrowseFlingListener();
			gd = new GestureDetector(this, mFlingListener);
			mToast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(AudioPlayService.ACTION_PLAYER);
	        // At this point the filter holds only the player action; the same object is then
	        // extended for the media receiver.
	        registerReceiver(mReceiver, intentFilter);
	        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
	        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	        // Media broadcasts carry a file: data URI, so without this scheme the filter would not
	        // match them.
	        intentFilter.addDataScheme("file");
	        registerReceiver(mMediaReceiver, intentFilter);
			
			
			// Set the button bar to show the currently playing Song when
			// clicked
			vgBtnBar.setOnClickListener(new View.OnClickListener(){
		    	public void onClick(View v) {
		    		Intent intent = new Intent(Playlists.this, AudioPlayer.class);
		    		startActivity(intent);
		    	}
		    });
			
			// Media should be share so we alert the user
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)){
				// Alert the user if external storage is no longer available
				mediaShared();
			}else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// Only a mounted card is read; run() loads on the UI thread here.
				run();
			}else{
				// Any state other than shared or mounted gets the same mount message as shared
				// storage.
				mediaShared();
			}
		}
		
		
		@Override
		public void onResume(){
			super.onResume();
			
			// onCreateContextMenu builds no menu while this flag is true, so it is cleared each
			// time the screen comes back.
			mFlingListener.isTabChanged = false;
			
			// Check if audio is playing
			if (AudioPlayService.smMediaPlayer != null
					&& AudioPlayService.smMediaPlayer.song != null) {
				// Reads the current song straight from the service's static player; both it and
				// its song are checked for null first.
				txSongPlaying.setText(AudioPlayService.smMediaPlayer.song.title);
				vgBtnBar.setVisibility(View.VISIBLE);
			} else {
				vgBtnBar.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onDestroy(){
			unregisterReceiver(mReceiver);
			unregisterReceiver(mMediaReceiver);
			((ZimlyApp) getApplication()).removeWindow(getWindow());
			super.onDestroy();
		}
		
		
		public boolean onTouch(View v, MotionEvent event) {
			// All list touches go to the gesture detector, and its result decides whether the
			// touch is consumed.
			return gd.onTouchEvent(event);
		}
		
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Row 0 is the create-playlist entry; every other position indexes mPlaylist directly,
			// so rows and list indices must stay aligned.
			if(position == 0){
				showDialog(DIALOG_TEXTENTRY);
			} else {
				Intent intent = new Intent(Playlists.this, SongList.class);
				// SongList receives the caller type, the playlist name as "param" and its
				// MediaStore id as "extra".
				intent.putExtra("caller",Constants.CALL_FROM_PLAYLIST);
				intent.putExtra("param",mPlaylist.get(position).name);
				intent.putExtra("extra",mPlaylist.get(position)._id);
				startActivity(intent);
			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.options_browse_list, menu);
			return true;
		}
		

		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = true;
			switch (item.getItemId()) {
			case R.id.quit:
				// Quitting starts Finalizing, stops the playback service and then closes this
				// screen.
				Intent intent = new Intent(this,Finalizing.class);
		    	startActivity(intent);
				stopService(new Intent(this,AudioPlayService.class));
				this.finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}

			return result;
		}

		
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
			super.onCreateContextMenu(menu, v, menuInfo);
			// Skipped when the fling listener has marked a tab change, so a swipe does not also
			// raise a menu.
			if(!mFlingListener.isTabChanged){
				Log.d("tag","onCreateContextMenu");
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				// Row 0 gets no menu, so the create entry can never be deleted.
				if(info.position != 0){
					playlistSelected = info.position;
					header = mPlaylist.get(playlistSelected).name;
					menu.setHeaderTitle(header);
					menu.add(0, MENU_DELETE, 0, R.string.delete);
				}
			}
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item){
			super.onContextItemSelected(item);
			switch (item.getItemId())
			{
			case MENU_DELETE:
				// showDialog caches dialogs by id and the message embeds header at build time;
				// removing it first makes the text show the currently selected name.
				removeDialog(DIALOG_CONFIRM_DELETE);
				showDialog(DIALOG_CONFIRM_DELETE);
				break;
			default:
				break;
			}
			return true;
		}
		
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch (id) {
			case DIALOG_TEXTENTRY:
				
				// Dialog with a text field for the new playlist name
		        LayoutInflater factory = LayoutInflater.from(this);
		        // This dialog is built once and then cached, so clearing the field happens only on
		        // first creation.
		        final View textEntryView = factory.inflate(R.layout.dialogtext, null);
		        etListName = (EditText) textEntryView.findViewById(R.id.et_name);
		        etListName.setText("");
		        
		        
		        dialog = new AlertDialog.Builder(this)
		            .setView(textEntryView)
		            .setPositiveButton(R.string.dialog_create_playlist_yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	ContentValues cv = new ContentValues();
		                	Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		                	cv.clear();
		                	// Only the name is stored, taken as typed, with no check for an empty
		                	// name.
		                	cv.put(MediaStore.Audio.Playlists.NAME, etListName.getText().toString());
		                	mContentResolver.insert(uri, cv);
		                	mHandler.sendEmptyMessage(MSG_REFRESH);
		                }
		            })
		            .setNegativeButton(R.string.dialog_create_playlist_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    dialog.cancel();
		                }
		            })
		            .create();
			break;
			case DIALOG_CONFIRM_DELETE:
				String msg = getString(R.string.dialog_confirm_delete);
				// For example, with header "Road" the placeholder "{name}" becomes "Road" wherever
				// it appears.
				msg = msg.replace("{name}",header);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.dialog_confirm_delete_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deletePlaylist();
							// Notify with one of several random phrases
							String msg = getString(ZimlyApp.randomPhrase(new int[] {
									R.string.alert_playlist_deleted_01,
									R.string.alert_playlist_deleted_02,
									R.string.alert_playlist_deleted_03,
									R.string.alert_playlist_deleted_04,
									R.string.alert_playlist_deleted_05,
									R.string.alert_playlist_deleted_06}));
							mToast.setDuration(Toast.LENGTH_LONG);
							mToast.setText(msg);
							mToast.show();
						}
					})
			       .setNegativeButton(R.string.dialog_confirm_delete_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			           }
			       });
				dialog = builder.create();
				break;
			default:
				break;
			}
			return dialog;
		}
		
		
		/**
		 * This method deletes the selected playlist
		 */
		private void deletePlaylist(){
			// Deletes by MediaStore _id taken from the selected entry; the local list changes only
			// if the provider reports at least one removed row.
			int removed = mContentResolver.delete(Constants.PLAYLIST_URI, MediaStore.Audio.Playlists._ID + " = " + mPlaylist.get(playlistSelected)._id, null);
			if(removed > 0){
				// Removing locally keeps positions in step until the refresh reloads mPlaylist
				// anyway.
				mPlaylist.remove(playlistSelected);
				mHandler.sendEmptyMessage(MSG_REFRESH);
			}
		}
		
		/*
		 * Loads the playlists and builds the adapter
		 */
		public void run() {
			
			try{
				// Both the list and the adapter are replaced on every load; any exception,
				// including from the adapter, leads to MSG_ERROR.
				mPlaylist = ListUtil.getPlaylist(this);
				mPlaylistAdapter = new PlaylistAdapter(this, R.layout.row, mPlaylist);
				mHandler.sendEmptyMessage(MSG_INIT);
			} catch (Exception e){
				mHandler.sendEmptyMessage(MSG_ERROR);
			}
		}

		
		/**
		 * Update the PlaylistAdapter and call it to update the UI
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
					case MSG_INIT:
						
						TextView txNowPlaying = (TextView) findViewById(R.id.tv_nowplaying);
						txNowPlaying.setTypeface(face);
						tvMountMSG.setVisibility(View.GONE);
						mList.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
						// Set on every init because each load builds a new adapter that must be
						// attached to the list.
						setListAdapter(mPlaylistAdapter);
						mPlaylistAdapter.notifyDataSetChanged();
						break;
						
					case MSG_ERROR:
						mediaShared();
						break;
						
					case MSG_REFRESH:
						Log.d("tag","Something changed. Need to refresh the list");
						// The old adapter is notified first; run() then builds a new one, and its
						// MSG_INIT attaches it.
						mPlaylistAdapter.notifyDataSetChanged();
						run();
						break;						

					default:
						break;
				}
			}
		};
		
		
		private void mediaShared(){
			// Shows the mount message and hides both the list and the spinner, leaving nothing to
			// interact with.
			tvMountMSG.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		}

		
	    /**
	     * This class will receive updates from the service
	     */
	    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    	
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		if (intent.getAction().equals(AudioPlayService.ACTION_PLAYER)){
	    			// A missing command gives -1, which matches no case and is ignored.
	    			int cmd = intent.getIntExtra("command", -1);

	    			switch (cmd){
	    			case AudioPlayService.COMMAND_PLAY:
	    				vgBtnBar.setVisibility(View.VISIBLE);
	    				break;
	    			case AudioPlayService.COMMAND_PAUSE:
	    				vgBtnBar.setVisibility(View.GONE);
	    				break;
	    			case AudioPlayService.COMMAND_CHANGE:
	    				// A change broadcast carries the new Song as a parcelable under "param",
	    				// and its title fills the bar.
	    				Song song = intent.getParcelableExtra("param");
	    				txSongPlaying.setText(song.title);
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
				// Shared storage hides the list; a finished scan reloads it via run().
				if (action.equals(Intent.ACTION_MEDIA_SHARED)){
					mediaShared();
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
					run();
				}
			 }
	    };
	    
}
