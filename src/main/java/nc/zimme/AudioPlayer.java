/*
 * Runs the full-screen player screen: it binds to AudioPlayService, shows the current song's tags,
 * position and album art, and turns button, key, touch and gesture input into calls on the service
 * and its media player. onCreate builds the views, then starts and binds the service on a worker
 * thread. Once onServiceConnected stores mService and registers mReceiver, the service's
 * broadcasts drive viewUpdate and the once-a-second seek bar loop. mHandler is the shared timer
 * for the seek bar refresh, hold-to-scan and the delayed seek after a drag. In landscape a flip
 * panel also lists the album's tracks, and the options menu adds the playing song to a new or
 * existing MediaStore playlist. Many handlers read mService.mMediaPlayer without a null check, so
 * they need the service to have connected first.
 */
package nc.zimme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

/**
 *MediaPlayer states：
 *            release() and reset()
 *                 --------
 *                |        |
 *                |        v
 *             -------   ------------
 *            | Idle  |->|Initialized |--
 *             -------   ------------    |
 *              ^  ^       |              |
 *             |    --------              |
 *             | setDataSource()          |
 *             |                          |
 *             |                          | prepare()
 *  ---------  |   reset()                | prepareAsync()
 * |Started  |-|   --------               |
 * |         |  |  |        |              |
 *  ---------   |  |        v              |
 *     ^       ---------   ---------      |
 * start | pause |Playback |  |Prepared |<--
 *     | seekTo  | Completed| ---------                         
 *      --------  ---------            
 */

public class AudioPlayer extends Activity implements
				View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnKeyListener{		
	
	/**
	 * Message codes for mHandler's what field, each handled by a case in handleMessage below
	 * except MSG_FINISH.
	 */
	public static final int MSG_CONFIG_CHANGE = 0;
	public static final int MSG_SEEKBARUPDATE = 1;	
	public static final int MSG_FINISH = 2;
	public static final int MSG_SEEKINGTIMER = 3;
	public static final int MSG_PRESS_HOLD = 4;	
	public static final int MSG_FFWD = 5;
	public static final int MSG_RWD = 6;
	public static final int MSG_SCAN = 7;	
	/**
	 * Set by changeSong to SONG_NEXT or SONG_PREV and read by viewUpdate to pick the slide
	 * direction. In this class it is only assigned these constants, so the == comparisons in
	 * viewUpdate and changeSong match by reference.
	 */
	public static String prevNextCommand;
	public static final String SONG_RESTART = "goto_restart_song";
	private static final String SONG_NEXT = "goto_next_song";
	private static final String SONG_PREV = "goto_prev_song";
	/**
	 * onFling counts a fling as a song change only if the vertical drift is at most 100 px, the
	 * horizontal travel is over 250 px and the horizontal speed is over 400 px per second.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 100;
	private static final int SWIPE_MIN_DISTANCE = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 400;
	/**
	 * Milliseconds of seek per pixel of horizontal drag in onScroll, so a 30 px drag to the right
	 * asks for a position 30000 ms (30 s) later.
	 */
	private static final int SCRUB_MULTIPLIER = 1000;

	/**
	 * Becomes true once a delayed MSG_FFWD or MSG_RWD has fired, so on release the key and touch
	 * handlers can tell a hold (stop scanning) from a tap (change song).
	 */
	private boolean isPressHold;
	/**
	 * mPosition comes from the launching intent and is -1 when it had no position extra, which
	 * onCreateOptionsMenu checks. mDuration is the song length in ms, used as the seek bar maximum
	 * and for the remaining time. mNewPosition is the scrub target set by onScroll.
	 */
	private int mPosition, mDuration;
	private int mNewPosition;

	/**
	 * Album of the current song, set in songInfoUpdate and used to look up the art and the album's
	 * track list.
	 */
	private long albumid;
	
	private AudioPlayService mService;
	/**
	 * Tracks of the current album in track order. Each buildAlbumTrackList task replaces it while
	 * holding the lock on the activity.
	 */
	private ArrayList<Song> mSongs;	
	private ImageButton btnPrev,btnPlay,btnNext,btnRepeat,btnShuffle;
	private TextView tvArtist,tvSong,tvAlbum;
	private TextView tvPlayedTime, tvRemainingTime, tvSeekChange;
	private ImageView ivAlbumArt, ivReflection;
	private ViewSwitcher vSwitcherAlbumArt;
	private SeekBar sbSeek;
	/**
	 * Last album bitmap shown. viewUpdate treats null as the first display and draws without a
	 * slide.
	 */
	private Bitmap bm;
	private GestureDetector gd;	
	// album art reflection
	private ViewGroup vgControlbar;
	
	// ========================
	// For LandscapeView only
	// ========================
	private boolean isAlbumFront = true;
	private ImageButton btnRotate,btnRotateAlbum;
	private ViewGroup vgAlbumInfoFront,vgAlbumInfoBack;
	private LinearLayout vgAlbumlist;
	
	/**
	 * Rows of the add-to-playlist dialog, with the create-new entry at index 0. The adapter holds
	 * this same list object, so refilling it and calling notifyDataSetChanged updates the dialog.
	 */
	private ArrayList<Playlist> mPlaylists;
	private DialogAdapter mDialogAdapter;
	private static final int DIALOG_LIST = 0;
	private static final int DIALOG_TEXTENTRY = 1;
	private EditText mEditText;
	private ContentResolver mContentResolver;
	/**
	 * The column order in PROJECTION matches the reads in onOptionsItemSelected: index 0 is the
	 * playlist id and index 1 is its name.
	 */
	private final Uri URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	private final String[] PROJECTION = {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME
	};
		
	// if media player is PLAYING, update the seekbar every second
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);				
			// Runs on the main thread. Sending MSG_SEEKBARUPDATE while one is already pending
			// starts a second one-second chain, which is why the receiver removes pending copies
			// before the state changes.
			switch(msg.what) {
				case MSG_CONFIG_CHANGE:
					{
						boolean isConfigChange = true;
						viewUpdate(isConfigChange);		
					}break;
				case MSG_SEEKBARUPDATE:
					// The loop reposts itself only while the player is playing, so a pause or the
					// end of a song stops it on the next tick.
					if(mService != null && mService.mMediaPlayer != null && mService.mMediaPlayer.isPlaying()) {
						seekbarUpdate();
						sendEmptyMessageDelayed(MSG_SEEKBARUPDATE, 1000);
					}
					break;
				case MSG_SEEKINGTIMER:
					{
						// Fires 200 ms after the last onScroll, because each scroll removes and
						// reposts it, so one drag seeks only once after the finger stops. It seeks
						// to mNewPosition, resumes the playback that onScroll paused, restarts the
						// seek bar loop and hides the overlay.
						mService.mMediaPlayer.seekTo(mNewPosition);
						mService.mMediaPlayer.start();
						btnPlay.setImageResource(R.drawable.btn_pause);
						mHandler.sendEmptyMessage(MSG_SEEKBARUPDATE);
						tvSeekChange.setVisibility(View.GONE);
					}
					break;
				case MSG_PRESS_HOLD:
					isPressHold = true;
					break;
				case MSG_FFWD:
					// Each tick jumps 1000 ms and reposts itself every 100 ms, so holding scans
					// about 10 s of audio per real second until release removes the message.
					isPressHold = true;
					fastforward();
					seekbarUpdate();
					mHandler.sendEmptyMessageDelayed(MSG_FFWD,100);
					break;
				case MSG_RWD:
					isPressHold = true;
					rewind();
					seekbarUpdate();
					mHandler.sendEmptyMessageDelayed(MSG_RWD,100);
					break;
				case MSG_SCAN:
					changeSong(SONG_NEXT);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Copies the service's current song tags and duration into the views. It sets the play icon,
	 * and the COMMAND_PLAY broadcast or seekbarUpdate later switches it to pause. It needs
	 * mService and its song to be set.
	 */
	private void songInfoUpdate() {
		String artist 	= mService.mMediaPlayer.song.artist;
		String title 	= mService.mMediaPlayer.song.title;
		String album 	= mService.mMediaPlayer.song.album;
		albumid 		= mService.mMediaPlayer.song.albumId;
		mDuration 		= mService.mMediaPlayer.getDuration();
			
		// The seek bar maximum is the duration in ms, so progress values can go straight to
		// seekTo.
		sbSeek.setMax(mDuration);
		tvArtist.setText(artist);
		tvSong.setText(title);
		tvAlbum.setText(album);
		setShuffleImage(mService.mIsShuffle);
		setRepeatImage(mService.mRepeatMode);	
		btnPlay.setImageResource(R.drawable.btn_play);	
	}
	
	// ======================
	// Create the album art
	// ======================
	private void createAlbumBitmap(final ImageView ivAlbumArt, final ImageView ivReflection) {
		// ========================
		// Create the album image
		// ========================
		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		// Looks up the album art file path for albumid. managedQuery ties the cursor to the
		// activity's lifecycle. The path is null when the album has no art, and the posted
		// runnable then uses the bundled image.
		String[] projection = {MediaStore.Audio.Albums.ALBUM_ART};
		uri = ContentUris.withAppendedId(uri, albumid);
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		cursor.moveToFirst();
		String albumArt = cursor.getString(0);
		
		// ----------------------------------------
		// Decode and scale the bitmap on the view
		// ----------------------------------------
		ivAlbumArt.post(new ExtendedRunnable(albumArt, ivAlbumArt, ivReflection){
			@Override
			public void run() {
				// params is read as the constructor arguments in order: the art path, the target
				// image view and the reflection view. The decode runs on the main thread through
				// the view's message queue.
				ImageView ivAlbumArt 	= (ImageView)params[1];
				ImageView ivReflection 	= (ImageView)params[2];
				
				if(params[0] == null) {
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_zimly);					
					ivAlbumArt.setImageBitmap(bm);						
					ivReflection.setImageBitmap(createReflectedImage(bm));
				}
				else {				
					String albumArt = params[0].toString();
					BitmapFactory.Options option = new BitmapFactory.Options();
					// The first decode only reads the dimensions. inSampleSize is the shorter side
					// divided by 800, so a 1600x2000 image decodes at half size. Images under 800
					// px on the short side give 0, which BitmapFactory treats as 1 (full size).
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(albumArt, option);
					option.inSampleSize = Math.min(option.outHeight, option.outWidth) / 800;
					option.inJustDecodeBounds = false;
					bm = BitmapFactory.decodeFile(albumArt, option);
					// After the second decode, outWidth and outHeight hold the sampled bitmap's
					// size, matching bm. The crop origin, size and scale returned here feed
					// createBitmap below.
					Rect rect = Rect.getRect(option.outWidth, option.outHeight, ivAlbumArt.getWidth(), ivAlbumArt.getHeight());
					// With no crop or an empty one, the bundled image is used instead.
					if(rect == null || rect.width*rect.height==0) {
						bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_zimly);
					}
					else {
						Matrix matrix = new Matrix();
						matrix.preScale(rect.scale, rect.scale);
						bm = Bitmap.createBitmap(bm, rect.x, rect.y, rect.width, rect.height, matrix, true);
					}
					ivAlbumArt.setImageBitmap(bm);
					// The reflection is only drawn in portrait for decoded art, while the
					// default-image branch above always sets it.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						ivReflection.setImageBitmap(createReflectedImage(bm));				
				}				
			}						
		});
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the player action is handled. The "command" extra picks the case, and -1, when
			// it is missing, matches none.
			String action = intent.getAction();
			if(action.equals(AudioPlayService.ACTION_PLAYER)) {
				int cmd = intent.getIntExtra("command", -1);
				switch(cmd) {
					case AudioPlayService.COMMAND_PLAY:
						// mediaplayer is ready to play
						mHandler.sendEmptyMessage(MSG_SEEKBARUPDATE);			
						btnPlay.setImageResource(R.drawable.btn_pause);
						break;
					case AudioPlayService.COMMAND_CHANGE:
						// a new song was started
						mHandler.removeMessages(MSG_SEEKBARUPDATE);	
						// viewUpdate reads the service's player, so it is skipped while the player
						// is null.
						if(mService.mMediaPlayer != null)
							viewUpdate();
						break;
					case AudioPlayService.COMMAND_PAUSE:
						// playback paused
						btnPlay.setImageResource(R.drawable.btn_play);
						mHandler.removeMessages(MSG_SEEKBARUPDATE);
						break;
					case AudioPlayService.COMMAND_COMPLETE:
						// the song has completed
						mHandler.removeMessages(MSG_SEEKBARUPDATE);	
						break;
					case AudioPlayService.COMMAND_FINISH:
						// to close activity from notification in statusbar
						finish();
						break;
				}
			}
		}
	};
	
	/**
	 * Used after a configuration change. init() has just rebuilt the views, so the song is redrawn
	 * into the current view without a slide. When isConfigChange is false it does nothing unless
	 * storage is unmounted. Both overloads finish the screen when external storage is unavailable,
	 * because the art and tracks come from the external MediaStore.
	 */
	private void viewUpdate(boolean isConfigChange) {
		String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.mounted_msg, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			if(isConfigChange) {
				ImageView currentView = (ImageView)vSwitcherAlbumArt.getCurrentView();			
				songInfoUpdate();	
				createAlbumBitmap(currentView, ivReflection);	
				if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					buildAlbumTrackList(bm);
			}
		}
	}
	
	/**
	 * Called on connect and on each song change. The first time (bm null) the art is drawn into
	 * the current view. Later it is loaded into the switcher's other view and slid in from the
	 * side that matches prevNextCommand, and no transition starts when prevNextCommand is neither
	 * constant.
	 */
	private void viewUpdate() {
		String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.mounted_msg, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			ImageView currentView = (ImageView)vSwitcherAlbumArt.getCurrentView();			
			songInfoUpdate();	
			if(bm == null) {
				createAlbumBitmap(currentView, ivReflection);
			}
			else {
				ImageView nextView = (ImageView) vSwitcherAlbumArt.getNextView();
				createAlbumBitmap(nextView, ivReflection);

				if(prevNextCommand == SONG_NEXT)
					Util.slideTransition(vSwitcherAlbumArt, Constants.SLIDE_IN_FROM_RIGHT);
				else if(prevNextCommand == SONG_PREV)
					Util.slideTransition(vSwitcherAlbumArt, Constants.SLIDE_IN_FROM_LEFT);
			}				
			
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				buildAlbumTrackList(bm);
				Log.d("tag","Switched to landscape");
			}
		}
	}
	
	/**
	 * Sets the small album thumbnail, then queries the album's tracks in the background and
	 * rebuilds vgAlbumlist with one row per track. Clicking a row restarts playback through
	 * connectService with the whole list and that row's index.
	 */
	private void buildAlbumTrackList(Bitmap bm) {
		try {
			vgAlbumlist = (LinearLayout)findViewById(R.id.vg_albumlist);
			
			// the landscape views may not be loaded yet; failures are caught below
			if(bm != null)
				btnRotateAlbum.setImageBitmap(Bitmap.createScaledBitmap(bm, 57, 57, false));
			
			// query all tracks within the same album
			new AsyncTask<Object, Object, Object>(){
				@Override
				protected Object doInBackground(Object... params) {
					// execute(albumid) boxes the field into a Long, which is unboxed here.
					if(params[0] != null) {
						long albumid = (Long)params[0];
						Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						String where = MediaStore.Audio.Media.ALBUM_ID + " = " + albumid;
						// Both doInBackground and onPostExecute of every such task lock the
						// activity, so the list is not read while another run replaces and fills it.
						synchronized(AudioPlayer.this) {
							mSongs = new ArrayList<Song>();
							String[] projection = {
									MediaStore.Audio.Media._ID,					// 0
									MediaStore.Audio.Media.TITLE,				// 1
									MediaStore.Audio.Media.ARTIST,				// 2
									MediaStore.Audio.Media.ALBUM,				// 3
									MediaStore.Audio.Media.DURATION,			// 4
									MediaStore.Audio.Media.DATA,				// 5
									MediaStore.Audio.Media.ALBUM_ID,			// 6
									MediaStore.Audio.Media.TRACK				// 7
							};
							Cursor cursor = getContentResolver().query(uri, projection, where, null, MediaStore.Audio.Media.TRACK+" asc");
							cursor.moveToFirst();
							while(!cursor.isAfterLast()) {
							    long		_id = cursor.getLong(0);
							    String 		title = cursor.getString(1);
								String 		artist = cursor.getString(2);
							    String 		album = cursor.getString(3);
								// duration is stored in seconds, for example 215000 ms becomes
								// 215.
								int 		duration = cursor.getInt(4)/1000;		// seconds
								String 		data = cursor.getString(5);
								long 		albumId = cursor.getLong(6);
								int			track = cursor.getInt(7);
							    // formatTrackNumber takes out a leading thousands part, so 1003
							    // becomes 3 and 2012 becomes 12.
							    track = formatTrackNumber(track);
								mSongs.add(new Song(_id, title, artist, album, duration, data, albumId, track));
								cursor.moveToNext();
							}
							cursor.close();
						} // end of synchronized
					} // end of params[0]
					return null;
				}
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					Log.d("tag","track list is built... now show it");
					if(vgAlbumlist != null) vgAlbumlist.removeAllViews();
					
					synchronized(AudioPlayer.this) {
						int i = 0;
						for(Song song:mSongs) {
							View row = LayoutInflater.from(AudioPlayer.this).inflate(R.layout.row_album_song, null);
							TextView track = (TextView)row.findViewById(R.id.album_track_number);
							TextView title = (TextView)row.findViewById(R.id.album_track_name);
							track.setText(String.valueOf(song.track));
							title.setText(song.title);
							// The tag holds the row's index into mSongs, so the one click listener
							// knows which song was chosen.
							row.setTag(i++);
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int position = (Integer) v.getTag();
									Intent intent = new Intent();
									intent.putExtra("songs", mSongs);
									intent.putExtra("position", position);
									// The intent carries its own songs and position, so
									// connectService uses it instead of the launching intent.
									connectService(intent);
								}
							});
							vgAlbumlist.addView(row);
						}
					}
				}
			}.execute(albumid);
		} catch (Exception e) {
			Log.d("tag","Landscape View hasn't loaded yet");
		}
	}
	
	/**
	 * The player reports ms, and the labels show seconds. At position 65000 with mDuration 200000,
	 * the played label gets time2String(65) and the remaining label gets "-" plus
	 * time2String(135). It also forces the pause icon.
	 */
	private void seekbarUpdate() {
		int position = mService.mMediaPlayer.getCurrentPosition();
		sbSeek.setProgress(position);
		tvPlayedTime.setText(Song.time2String(position/1000));
		tvRemainingTime.setText("-"+Song.time2String((mDuration-position)/1000));	
		btnPlay.setImageResource(R.drawable.btn_pause);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ZimlyApp)getApplication()).addWindow(getWindow());
		// init has to run before connectService, because the connection callback writes into the
		// views it finds.
		init();
		// null makes connectService read the songs from the intent that launched this activity.
		connectService(null);	
	}
	
	// start and bind the service with the songs of the given intent, or of the launching intent if null
	private void connectService(Intent intent) {
		// Reads the intent and starts and binds the service on a new thread. The ServiceConnection
		// callbacks are still delivered on the main thread. mPosition is written from this thread.
		new Thread(new ExtendedRunnable(intent) {
		@Override
		public void run() {
			Intent intent;
			if(params[0] == null)
				intent = getIntent();
			else
				intent = (Intent)params[0];
			ArrayList<Song> songs = intent.getParcelableArrayListExtra("songs");
			mPosition = intent.getIntExtra("position", -1);			
			int caller = intent.getIntExtra("caller", -1);
			int from = AudioPlayService.FROM_PLAYER;
			// With no song list in the intent, the service is told the launch came from a widget
			// or another activity instead of from the player.
			if(songs == null)
				from = AudioPlayService.FROM_WIDGET_ACTIVITY;

			Intent intentService = new Intent(AudioPlayer.this, AudioPlayService.class);
			intentService.putExtra("from", from);
			intentService.putExtra("songs", songs);
			intentService.putExtra("position", mPosition);
			intentService.putExtra("caller", caller);
			startService(intentService);
			// Because the service is also started, unbinding in onDestroy does not stop it. Only
			// the quit menu item calls stopService.
			bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
		} // end run
		}).start();
	}
	
	/**
	 * Once connected, the receiver is registered, and the screen either fills its views or leaves
	 * for the song list when nothing is loaded.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // mReceiver is registered only here, so no service broadcasts are handled before the
	        // connection exists.
	        mService = ((AudioPlayService.LocalBinder)service).getService();
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AudioPlayService.ACTION_PLAYER);
			registerReceiver(mReceiver, intentFilter);
			
			// With no current song there is nothing to show, so the song list screen opens
			// instead.
			if(mService.mMediaPlayer.song == null) {
				startActivity(new Intent(AudioPlayer.this, TabListAudio.class));
				finish();
			}	       
	        else { 
		        viewUpdate();
		        // The saved position in ms fills the labels and bar right away. If the player is
		        // paused, these values stay, because the loop started below ends on its first
		        // tick.
		        int current = ZimlyApp.mPlaybackPrefs.getInt("playing_current",0);
				tvRemainingTime.setText("-"+Song.time2String((mDuration-current)/1000));
				tvPlayedTime.setText(Song.time2String(current/1000));
				sbSeek.setProgress(current);
				mHandler.sendEmptyMessage(MSG_SEEKBARUPDATE);
	        }
	     }

	    // Losing the service ends the screen, since every control depends on it.
	    public void onServiceDisconnected(ComponentName className) { 
	        mService = null;
	        finish();
	    }
	};
	
	@Override 
	protected void onResume() {
		super.onResume();
		
	}
	

	// ---------------
	// INITIALIZATION
	// ---------------
	private void init() {
		// init is also called from onConfigurationChanged, which is only delivered when the
		// activity handles the change itself. It re-inflates the layout and reassigns every view
		// field to the new views.
		gd = new GestureDetector(gestureListener);
		setContentView(R.layout.audioplayer);
		vSwitcherAlbumArt = (ViewSwitcher)findViewById(R.id.vf_albumart);
		ivAlbumArt 		= (ImageView)findViewById(R.id.iv_albumart);
		ivReflection = (ImageView)findViewById(R.id.iv_reflection);
		tvPlayedTime	= (TextView)findViewById(R.id.tv_playedtime);
		tvRemainingTime	= (TextView)findViewById(R.id.tv_remainingtime);
		btnPrev 		= (ImageButton)findViewById(R.id.btn_prev);
		btnPlay 		= (ImageButton)findViewById(R.id.btn_play);
		btnNext 		= (ImageButton)findViewById(R.id.btn_next);
		btnRepeat		= (ImageButton)findViewById(R.id.btn_repeat);
		btnShuffle		= (ImageButton)findViewById(R.id.btn_shuffle);
		tvArtist 		= (TextView)findViewById(R.id.tv_artist);
		tvSong 			= (TextView)findViewById(R.id.tv_song);
		tvAlbum 		= (TextView)findViewById(R.id.tv_album);
		sbSeek 			= (SeekBar)findViewById(R.id.sb_seek);
		sbSeek.setThumbOffset(2);
		
		// register listeners
		sbSeek.setOnSeekBarChangeListener(this);
		// Prev and next use touch and key listeners instead of click listeners, so press and
		// release can be handled apart for hold-to-scan.
		btnPrev.setOnTouchListener(this);
		btnNext.setOnTouchListener(this);
		btnPrev.setOnKeyListener(this);
		btnNext.setOnKeyListener(this);
		btnPlay.setOnClickListener(this);
		btnRepeat.setOnClickListener(this);
		btnShuffle.setOnClickListener(this);
		
		ivAlbumArt.setAdjustViewBounds(false);
			
		tvSeekChange = (TextView)findViewById(R.id.tv_seekChange);
		vgControlbar = (ViewGroup)findViewById(R.id.vg_controlbar);
		ViewGroup vgSeekbar = (ViewGroup)findViewById(R.id.vg_seekbar);
		// Touches on the control bar and seek bar area go to onTouch, which only acts on the prev
		// and next buttons and returns false for these views.
		vgControlbar.setOnTouchListener(this);
		vgSeekbar.setOnTouchListener(this);
		
		// The font is loaded from assets on each init but only applied in landscape.
		Typeface face = Typeface.createFromAsset(AudioPlayer.this.getAssets(), "fonts/CenturyGothic.ttf"); 
		
		// These fields are assigned only here. In portrait they stay null or keep views from an
		// earlier landscape layout.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {		
			TextView tvLabelAlbum = (TextView)findViewById(R.id.tv_label_album);
			TextView tvLabelSong = (TextView)findViewById(R.id.tv_label_song);
			tvSong.setTypeface(face);
			tvAlbum.setTypeface(face);
			tvPlayedTime.setTypeface(face);
			tvRemainingTime.setTypeface(face);
			tvLabelAlbum.setTypeface(face);
			tvLabelSong.setTypeface(face);
			
		
			btnRotate = (ImageButton)findViewById(R.id.btn_rotate);
			btnRotateAlbum = (ImageButton)findViewById(R.id.btn_rotate_album);
			vgAlbumInfoFront = (ViewGroup)findViewById(R.id.vg_album_info_front);
			vgAlbumInfoBack = (ViewGroup)findViewById(R.id.vg_album_info_back);		
			vgAlbumInfoBack.setVisibility(View.GONE);
			btnRotateAlbum.setOnClickListener(this);
			btnRotate.setOnClickListener(this);
			
		}
		
		// A new list and adapter are made on each init. An already created dialog keeps the
		// adapter it was built with.
		mPlaylists = new ArrayList<Playlist>();
		mDialogAdapter = new DialogAdapter(this, mPlaylists); 
		mContentResolver = getContentResolver();
	}
	
	/**
	 * Track numbers of 2000 and above lose 2000, and those from 1000 to 1999 lose 1000. Anything
	 * lower is returned unchanged.
	 */
	private int formatTrackNumber(int track) {
		if(track >= 2000)
			track -= 2000;
		else if(track >= 1000)
			track -= 1000;
		return track;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Views must be rebuilt before the message below refreshes them.
		init();
		// if a song is playing, get song info from the running service
		if(mService != null && mService.mMediaPlayer.song != null)
			mHandler.sendEmptyMessage(MSG_CONFIG_CHANGE);
	}
		
	/**
	 * Unbinds and unregisters the receiver, then detaches the window from the application object,
	 * matching what onCreate and onServiceConnected set up.
	 */
	public void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
		// The receiver is registered only once the service has connected.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}
		((ZimlyApp)getApplication()).removeWindow(getWindow());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_audio_player, menu);
		// The menu item is shown only when the screen was opened without a position extra.
		if(mPosition == -1)
			menu.findItem(R.id.menu).setVisible(true);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.add:
            	{
            		// Refills the dialog rows each time: first the create-new entry with id -1,
            		// then every existing playlist with its MediaStore id and name.
            		Cursor cursor = managedQuery(URI, PROJECTION, null, null, null);
            		cursor.moveToFirst();
            		mPlaylists.clear();
            		mPlaylists.add(new Playlist(-1, getString(R.string.create_playlist)));
	    			while(!cursor.isAfterLast()) {
					long _id = cursor.getLong(0);
					String name = cursor.getString(1);
					mPlaylists.add(new Playlist(_id, name));
					cursor.moveToNext();
				}
				mDialogAdapter.notifyDataSetChanged();
				showDialog(DIALOG_LIST);
                handled = true;
            	}break;
    		// Opens the main menu and closes the player, while the service keeps playing.
    		case R.id.menu:
    			startActivity(new Intent(this, MainMenu.class));    				
                finish();
                handled = true;
                break;        
            case R.id.quit:
            	{
            		// Opens the finalizing screen, stops the playback service and closes the
            		// player.
            		Intent intentFinalize = new Intent(this, Finalizing.class);
    				startActivity(intentFinalize);
    				stopService(new Intent(this, AudioPlayService.class));
    				finish();
                    handled = true;   
            	}break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
    /**
     * showDialog builds each dialog once per id and then reuses it, so later calls rely on the
     * shared adapter and mEditText from that first build.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;		
        switch (id) {
		case DIALOG_LIST:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setAdapter(mDialogAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Row 0 is the create-new entry and opens the name dialog. Any other row adds
					// the current song to that playlist with play_order 0.
					if(which == 0) {
						showDialog(DIALOG_TEXTENTRY);
					}
					else {
						ContentValues cv = new ContentValues();
						Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mPlaylists.get(which)._id);
						cv.clear();
						cv.put("audio_id", mService.mMediaPlayer.song.id);
						cv.put("playlist_id", mPlaylists.get(which)._id);
						cv.put("play_order", 0);
						mContentResolver.insert(uri, cv);
					}
				}
			}).create();
		}break;
		case DIALOG_TEXTENTRY:
		{
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialogtext, null);
			mEditText = (EditText)textEntryView.findViewById(R.id.et_name);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog =  builder.setView(textEntryView)
			.setPositiveButton(R.string.dialog_create_playlist_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ContentValues cv = new ContentValues();
					Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
					cv.clear();
					cv.put(MediaStore.Audio.Playlists.NAME, mEditText.getText().toString());
					// insert returns the new playlist's row URI, and its id is parsed from the
					// last path segment, so a URI ending in /17 gives 17.
					uri = mContentResolver.insert(uri, cv);
					int start = uri.toString().lastIndexOf("/");
					int playlistId = Integer.parseInt(uri.toString().substring(start+1));
					/* ========================
					 * Insert to the new list
					 * ======================== */
					uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
					cv.clear();
					cv.put("audio_id", mService.mMediaPlayer.song.id);
					cv.put("playlist_id", playlistId);
					cv.put("play_order", 0);
					mContentResolver.insert(uri, cv);
					try{
						// Tells the playlists screen to reload. If that screen has no handler, the
						// exception is logged and ignored.
						Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);						
					}catch (Exception e){
						Log.d("tag", "Playlists not loaded");
					}
					
				}
			})
			.setNegativeButton(R.string.dialog_create_playlist_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
		}
		break;
        }
        return dialog;
    }
    
    /**
     * One dialog row: a MediaStore playlist id and name, or -1 for the create-new entry.
     */
    private class Playlist {
    	public long _id;
    	public String name;
    	public Playlist(long _id, String name) {
			this._id = _id;
			this.name = name;
    	}
    }
    /**
     * Builds the playlist dialog rows from the shared list. Each getView makes a new row and
     * ignores convertView.
     */
    public class DialogAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Playlist> items;
 
        public DialogAdapter(Context c, ArrayList<Playlist> items){
            mContext = c;
            this.items = items;
        }
 
        @Override
        public int getCount(){
            return items.size();
        }
 
        @Override
        public Object getItem(int position){
            // Returns the position, not the Playlist. The click handler uses the index into
            // mPlaylists instead.
            return position;
        }
 
        @Override
        public long getItemId(int position){
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
        	LinearLayout layout = new LinearLayout(mContext);
        	layout.setOrientation(LinearLayout.HORIZONTAL);
        	
        	TextView tv = new TextView(mContext);
            tv.setTextSize(16);
            tv.setTextColor(Color.BLACK);
            tv.setPadding(10, 10, 10, 10);
            Playlist playlist = items.get(position);
            tv.setText(playlist.name);
            
            // the first row creates a new playlist and gets an icon
            if(position == 0) {
            	tv.setTextSize(18);
            	tv.setTextColor(Color.GRAY);
            	tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            	ImageView icon = new ImageView(mContext);
                icon.setImageResource(R.drawable.ic_menu_add);
                icon.setPadding(10, 10, 0, 10);
                layout.addView(icon);
            }
            layout.addView(tv);
            return layout;
        }
    }
	// -------------
	// ACTION EVENT
	// -------------
	public void onClick(View v) {
		// Only asks the service to play or pause. The icon follows from the COMMAND_PLAY or
		// COMMAND_PAUSE broadcast.
		if(v.equals(btnPlay)) {
			if(mService.mMediaPlayer.isPlaying())
				mService.pause(Constants.PAUSE_BY_USER);
			else
				mService.play();
		}
		else if(v.equals(btnRepeat)) {
			// setRepeatMode returns the new mode, which picks the icon.
			setRepeatImage(mService.setRepeatMode());
		}
		else if(v.equals(btnShuffle)) {
			setShuffleImage(mService.setShuffleMode());
		}
		else if(v.equals(btnRotate) || v.equals(btnRotateAlbum)) {
			// Both rotate buttons flip the panel. The buttons always turn 0 to 90, the panel turns
			// +90 from the front and -90 from the back, and isAlbumFront is passed before it is
			// toggled.
			if(isAlbumFront) {
				Util.applyRotation(btnRotate, btnRotateAlbum, 0, 90, isAlbumFront);
				Util.applyRotation(vgAlbumInfoFront, vgAlbumInfoBack, 0, 90, isAlbumFront);
				isAlbumFront = !isAlbumFront;
			}
			else {
				Util.applyRotation(btnRotate, btnRotateAlbum, 0, 90, isAlbumFront);
				Util.applyRotation(vgAlbumInfoFront, vgAlbumInfoBack, 0, -90, isAlbumFront);
				isAlbumFront = !isAlbumFront;
			}
		}
	}
	
	/**
	 * A DPAD center press on prev or next schedules the first scan tick 200 ms later. Releasing at
	 * 150 ms finds isPressHold false, cancels the pending tick and changes song. Releasing at 500
	 * ms comes after ticks at 200, 300 and 400 ms, so scanning just stops.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
		    if((v.equals(btnNext)||v.equals(btnPrev)) && (event.getAction()==KeyEvent.ACTION_DOWN)) {	    	
		    	if(v.equals(btnNext)) {
			    	mHandler.sendEmptyMessageDelayed(MSG_FFWD,200);
		    	}
				else if(v.equals(btnPrev)) {
					mHandler.sendEmptyMessageDelayed(MSG_RWD,200);
				}
				return true;
		    }
		    else if((v.equals(btnNext)||v.equals(btnPrev)) && (event.getAction()==KeyEvent.ACTION_UP) && isPressHold) {	    	
		    	// The hold already moved the position, so release only ends the scan and does not
		    	// change song.
		    	isPressHold = false;
		    	if(v.equals(btnNext)) {
					mHandler.removeMessages(MSG_FFWD);
					return true;
				}
				else if(v.equals(btnPrev)) {
					mHandler.removeMessages(MSG_RWD);
					return true;
				}
		    }
		    else if((v.equals(btnNext)||v.equals(btnPrev))&&(event.getAction()==KeyEvent.ACTION_UP)) {   	
		    	// A tap: the pending first tick is cancelled before it can set isPressHold.
		    	isPressHold = false;
				if(v.equals(btnNext)) {
					mHandler.removeMessages(MSG_FFWD);
					changeSong(SONG_NEXT);
					return true;					
				}
				else if(v.equals(btnPrev)) {
					mHandler.removeMessages(MSG_RWD);
					changeSong(SONG_PREV);
					return true;
				}
				
				seekbarUpdate();			
			}
		}
		return false;
	}
	
	// ---------------
	// TOUCH EVENTS
	// ---------------
	public boolean onTouch(View v, MotionEvent event) {
		// Same press, hold and release logic as onKey, plus the pressed and released button
		// images. It returns false, so the buttons still get their own touch handling.
		if((v.equals(btnNext)||v.equals(btnPrev)) && (event.getAction()==MotionEvent.ACTION_DOWN)) {	    	
	    	if(v.equals(btnNext)) {
		    	btnNext.setImageResource(R.drawable.btn_next_on);
		    	mHandler.sendEmptyMessageDelayed(MSG_FFWD,200);
	    	}
			else if(v.equals(btnPrev)) {
				btnPrev.setImageResource(R.drawable.btn_prev_on);
				mHandler.sendEmptyMessageDelayed(MSG_RWD,200);
			}
	    }
	    else if((v.equals(btnNext)||v.equals(btnPrev)) && (event.getAction()==MotionEvent.ACTION_UP) && isPressHold) {	    	
	    	// End of a hold: the scan stops and the song stays.
	    	isPressHold = false;
	    	if(v.equals(btnNext)) {
		    	btnNext.setImageResource(R.drawable.btn_next_off);
				mHandler.removeMessages(MSG_FFWD);
			}
			else if(v.equals(btnPrev)) {
				btnPrev.setImageResource(R.drawable.btn_prev_off);
				mHandler.removeMessages(MSG_RWD);
			}
	    }
	    else if((v.equals(btnNext)||v.equals(btnPrev)) && (event.getAction()==MotionEvent.ACTION_UP)) {   	
	    	// A tap on prev or next changes song immediately.
	    	isPressHold = false;
			if(v.equals(btnNext)) {
				btnNext.setImageResource(R.drawable.btn_next_off);
				mHandler.removeMessages(MSG_FFWD);
				changeSong(SONG_NEXT);
			}
			else if(v.equals(btnPrev)) {
				btnPrev.setImageResource(R.drawable.btn_prev_off);
				mHandler.removeMessages(MSG_RWD);
				changeSong(SONG_PREV);
			}
			
			// Refreshes the bar and labels from the player after the release.
			seekbarUpdate();
			
		}
		return false;
	}
	
	/**
	 * Only touches that no view consumed reach the activity, and they are passed to the gesture
	 * detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		gd.onTouchEvent(event);
		return false;
	}
	
	// gesture listener for scrubbing and for swiping between songs
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap in landscape flips the panel only from the front to the back.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isAlbumFront) {
				Util.applyRotation(btnRotate, btnRotateAlbum, 0, 90, isAlbumFront);
				Util.applyRotation(vgAlbumInfoFront, vgAlbumInfoBack, 0, 90, isAlbumFront);
				isAlbumFront = !isAlbumFront;
			}
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d("tag","onScroll");
			// Pausing first keeps getCurrentPosition fixed during the drag. e1 is the down event,
			// so each call measures the total drag from the start against the same base.
			mService.mMediaPlayer.pause();
			btnPlay.setImageResource(R.drawable.btn_play);
			tvSeekChange.setVisibility(View.VISIBLE);
			int position = mService.mMediaPlayer.getCurrentPosition();
			float x1 = e1.getX();
			float x2 = e2.getX();
			// At position 60000 a 45 px drag to the right gives changeX 45000 and mNewPosition
			// 105000. The label then shows time2String(105) and "+" time2String(45).
			float changeX = ((x2-x1)*SCRUB_MULTIPLIER);
			mNewPosition = (int) changeX+position;		
			// keep the new position within the song
			if(mNewPosition<0) mNewPosition=0;
			else if(mNewPosition>mDuration) mNewPosition=mDuration;
			if(changeX > 0) {
				tvSeekChange.setText(getString(R.string.seeking)+
						" "+Song.time2String(mNewPosition/1000)+" (+"+Song.time2String((int)changeX/1000)+")");
				// When the drag passes the end, the shown offset is the time left in the song
				// instead of the raw drag.
				if(position+changeX>mDuration)
					tvSeekChange.setText(getString(R.string.seeking)+" "+Song.time2String(mNewPosition/1000)+" (+"+Song.time2String((mDuration-position)/1000)+")");
			}
			else if(changeX < 0) {
				tvSeekChange.setText(getString(R.string.seeking)+
						" "+Song.time2String(mNewPosition/1000)+" ("+Song.time2String((int)changeX/1000)+")");
				if(position+changeX<0)
					tvSeekChange.setText(getString(R.string.seeking)+" "+Song.time2String(mNewPosition)+" ("+Song.time2String(position*-1/1000)+")");
			}
			// Pushes the seek back another 200 ms while the finger keeps moving.
			mHandler.removeMessages(MSG_SEEKINGTIMER);
			mHandler.sendEmptyMessageDelayed(MSG_SEEKINGTIMER, 200);
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d("tag", "onFling e1: "+e1+" e2: "+e2);
			// The detector delivers onScroll before a fling, so a scrub is already pending. Too
			// much vertical drift cancels it and resumes without seeking.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				tvSeekChange.setVisibility(View.GONE);
				mHandler.removeMessages(MSG_SEEKINGTIMER);
				mService.mMediaPlayer.start();
				return false;
			}			
			// A fast fling to the left of over 250 px goes to the next song and one to the right
			// goes to the previous song. Both drop the pending scrub.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				mHandler.removeMessages(MSG_SEEKINGTIMER);
				tvSeekChange.setVisibility(View.GONE);
				changeSong(SONG_NEXT);
				return true;
			}
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				mHandler.removeMessages(MSG_SEEKINGTIMER);
				tvSeekChange.setVisibility(View.GONE);
				changeSong(SONG_PREV);
				return true;
			}
			else {
				// A fling that is neither applies the scrub at once instead of waiting 200 ms.
				mHandler.removeMessages(MSG_SEEKINGTIMER);
				mHandler.sendEmptyMessage(MSG_SEEKINGTIMER);
			}
		return true;
		}
	};
	
	/**
	 * Returns the bottom strip of the image, as tall as the control bar, flipped upside down. For
	 * a 480x480 bitmap and an 80 px bar, rows 400 to 479 are mirrored.
	 */
	private Bitmap createReflectedImage(Bitmap originalImage) {
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		return Bitmap.createBitmap(originalImage, 0, height-vgControlbar.getHeight(), width, vgControlbar.getHeight(), matrix, false);
	}
	
	// -------------------
	// WIDGET EVENT LOGIC
	// -------------------
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {		
		// Only user drags seek. The setProgress calls from seekbarUpdate also land here with
		// fromUser false, and seeking on them would feed back into the player.
		if(fromUser) {
			mService.mMediaPlayer.seekTo(progress);
			mHandler.sendEmptyMessage(MSG_SEEKBARUPDATE);
		}
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	// ---------------
	// MEDIA PLAYER
	// ---------------
	private void fastforward() {
		// Moves forward only when at least 1000 ms are left, so with mDuration 180000 a position
		// of 179500 stays put. Otherwise it jumps 1000 ms.
		int position = mService.mMediaPlayer.getCurrentPosition();		
		if(position < mDuration-1000) {
			position += 1000;
			if(position>mDuration)
				position=mDuration-1000;
			mService.mMediaPlayer.seekTo(position);
		}
	}
	private void rewind() {
		int position = mService.mMediaPlayer.getCurrentPosition();		
		// Moves back only past the first second, so a position of 800 stays put while 5000 becomes
		// 4000.
		if(position > 1000) {
			position -= 1000;
			if(position < 0)
				position=0;
			mService.mMediaPlayer.seekTo(position);
		}
	}
	private void setShuffleImage(boolean mode) {
		if(mode)
			btnShuffle.setImageResource(R.drawable.btn_shuffle_on);
		else
			btnShuffle.setImageResource(R.drawable.btn_shuffle_off);
	}
	/**
	 * Mode values other than these three leave the icon unchanged.
	 */
	private void setRepeatImage(int mode) {
		switch(mode) {
			case AudioPlayService.REPEAT_ALL:
				btnRepeat.setImageResource(R.drawable.btn_repeat_all);
				break;
			case AudioPlayService.REPEAT_ONE:
				btnRepeat.setImageResource(R.drawable.btn_repeat_one);
				break;
			case AudioPlayService.REPEAT_OFF:
				btnRepeat.setImageResource(R.drawable.btn_repeat_off);
				break;
		}
	}
	/**
	 * Records the direction that viewUpdate uses for the slide, then asks the service for the next
	 * or previous song. Callers pass the constants themselves, so the == checks match.
	 */
	private void changeSong(String s) {
		Log.d("tag","changeSong s: "+s);
		if(s == SONG_NEXT) {
			prevNextCommand = SONG_NEXT; 			
			mService.playNext();
		}
		else if(s == SONG_PREV) {
			prevNextCommand = SONG_PREV; 			
			mService.playPrev();
			Log.d("tag","prevNextCommand: "+prevNextCommand);
		}
	}
}
