/*
 * Shows the device's music artists in a list, loaded from the media store on a worker thread and
 * handed to the main thread through mHandler. onCreate builds the views and registers two
 * receivers. It starts the query only if external storage is mounted; otherwise, or when the query
 * throws, the mount message replaces the list. run() builds a fresh list and adapter, then posts
 * MSG_INIT so the adapter is attached on the main thread. Player broadcasts show or hide the
 * now-playing bar, and a finished media scan reruns the query.
 */
package nc.zimme;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ArtistList extends ListActivity implements Runnable, View.OnTouchListener {

	/**
	 * Written by run() on a worker thread and read by the handler only after MSG_INIT arrives.
	 */
	private ArrayList<Artist> mArtistList;
	private ArrayAdapter<Artist> mArtistListAdapter;
	
	private MediaBrowseFlingListener mFlingListener;
	private GestureDetector gd;
	private ListView mList;
	private TextView tvMountMSG;
	private ProgressBar mProgressBar;
	
	private TextView txSongPlaying;
	private ViewGroup vgBtnBar;
	private Typeface face;
	
	public static final int MSG_INIT = 0;
	public static final int MSG_ERROR = 1;
	public static final int MSG_REFRESH = 2;
	
	public static Handler smHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ZimlyApp zimlyApp = (ZimlyApp)getApplication(); 
		zimlyApp.addWindow(getWindow());
		
		setContentView(R.layout.expandablelist);
		
		// Exposes this activity's handler through a static field. Each new instance overwrites it,
		// so it points at the most recently created list until onDestroy clears it.
		smHandler = mHandler;	//Static reference to handler
		mFlingListener = new MediaBrowseFlingListener();
		gd = new GestureDetector(this, mFlingListener);
		
		TextView txNowPlaying = (TextView) findViewById(R.id.tv_nowplaying);
		txSongPlaying = (TextView) findViewById(R.id.tv_songPlaying);
		vgBtnBar = (ViewGroup) findViewById(R.id.vg_btnbar);
		face = Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
		txNowPlaying.setTypeface(face);
		
		mArtistList = new ArrayList<Artist>();
		
		mProgressBar = (ProgressBar)findViewById(android.R.id.progress);;
		mList = (ListView) findViewById(android.R.id.list);
		// Touches on the list go to the gesture detector first, through onTouch.
		mList.setOnTouchListener(this);
		mList.setFastScrollEnabled(true);
		
		tvMountMSG = (TextView)findViewById(R.id.tv_mountmsg);
		
		registerReceiver();
		
		vgBtnBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            Intent intent = new Intent(ArtistList.this, AudioPlayer.class);
	            startActivity(intent);
			}
		});
		
		// The artist query needs mounted storage; without it the mount message is shown at once
		// and no thread starts.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Thread t = new Thread(this);
            t.start();
		} else {
			mediaShared();
		}
	}
	
	private void registerReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		// mReceiver is registered while the filter holds only the player action, before the media
		// actions are added.
		intentFilter.addAction(AudioPlayService.ACTION_PLAYER);
		registerReceiver(mReceiver, intentFilter);
		
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file URI for the volume, so without this scheme the filter
		// would not match them.
		intentFilter.addDataScheme("file");
		registerReceiver(mMediaReceiver, intentFilter);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Re-reads the service's static player on each resume: the bar shows only when a current
		// song exists.
		if (AudioPlayService.smMediaPlayer != null &&
			AudioPlayService.smMediaPlayer.song != null) {
			txSongPlaying.setText(AudioPlayService.smMediaPlayer.song.title);
			vgBtnBar.setVisibility(ViewGroup.VISIBLE);
		} else {
			vgBtnBar.setVisibility(ViewGroup.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Both receivers come from registerReceiver() in onCreate, so they are unregistered here
		// as a pair.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mMediaReceiver);
		// Clears the static reference only if it still belongs to this instance, so a newer list's
		// handler is kept.
		if (smHandler == mHandler)
			smHandler = null;
		
		ZimlyApp zimlyApp = (ZimlyApp)getApplication(); 
		zimlyApp.removeWindow(getWindow());
		
		super.onDestroy();
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// When the detector reports the event as consumed, the ListView does not handle it.
		return gd.onTouchEvent(event);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_browse_list, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean rc = true;
	    
	    switch (item.getItemId()) {
	    	case R.id.quit:
			    // Quit starts the Finalizing screen, stops the playback service, then closes this
			    // list.
			    startActivity(new Intent(this, Finalizing.class));
	    		stopService(new Intent(this, AudioPlayService.class));
			    finish();
	    		break;
	    	default:
	    		rc = super.onOptionsItemSelected(item);
	    		break;
	    }
	    return rc;
    }	
	
	/**
	 * Runs on a worker thread and touches no views. Any exception posts MSG_ERROR, which shows the
	 * mount message instead of the list.
	 */
	public void run() {
		try {
			Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			String[] projection = { BaseColumns._ID, MediaStore.Audio.Artists.ARTIST, 
								   MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
	
			// A null selection asks for every artist, with its id, name, album count and track
			// count.
			mArtistList = ListUtil.getArtistList(this, uri, projection, null);
			mArtistListAdapter = new ArtistListAdapter(this, R.layout.row, mArtistList);

			mHandler.sendEmptyMessage(MSG_INIT);
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MSG_ERROR);	
		}
    }

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioPlayService.ACTION_PLAYER)) {
				// A missing command gives -1, which matches no case and is ignored.
				int command = intent.getIntExtra("command", -1);
				
				switch(command){
				case AudioPlayService.COMMAND_PLAY:
					vgBtnBar.setVisibility(ViewGroup.VISIBLE);
					break;
					
				case AudioPlayService.COMMAND_PAUSE:
					vgBtnBar.setVisibility(ViewGroup.GONE);
					break;
					
				case AudioPlayService.COMMAND_CHANGE:
					// COMMAND_CHANGE carries the new Song in the "param" extra; its title replaces
					// the bar text.
					Song song = intent.getParcelableExtra("param");
					txSongPlaying.setText(song.title);
					vgBtnBar.setVisibility(ViewGroup.VISIBLE);
					break;
					
				case AudioPlayService.COMMAND_COMPLETE:
					vgBtnBar.setVisibility(ViewGroup.GONE);
					break;
					
				case AudioPlayService.COMMAND_FINISH:
					vgBtnBar.setVisibility(ViewGroup.GONE);
					break;
				}
			}
		}
	};
	
	/**
	 * Broadcast Receiver to handle shared media and finished media scans
	 **/
	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				// Shared media means the storage is unavailable, so the list is hidden.
				mediaShared();
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				// The query runs off the main thread, as in onCreate.
				new Thread(ArtistList.this).start();
			}
		}
	};
	
	/**
	 * Media not available. Show the mount message.
	 */
	private void mediaShared(){
		tvMountMSG.setVisibility(View.VISIBLE);
		mList.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Handler for updating the view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INIT:	//Handle update from my thread
				// Runs on the main thread after run() finishes; it swaps the progress bar for the
				// list.
				tvMountMSG.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				setListAdapter(mArtistListAdapter);
				// Calling this also rebuilds the adapter's letter index used by fast scroll.
				mArtistListAdapter.notifyDataSetChanged();
				break;
				
			// Needs mArtistListAdapter to exist already. run() then replaces it on a worker
			// thread and posts MSG_INIT.
			case MSG_REFRESH:
				Log.d("tag", "Something changed. Need to refresh the list");
				mArtistListAdapter.notifyDataSetChanged();
				new Thread(ArtistList.this).start();
				break;
				
			case MSG_ERROR:
				mediaShared();
				break;
			}				
		}
	};
}
