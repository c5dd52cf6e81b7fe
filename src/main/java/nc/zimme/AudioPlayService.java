/*
 * Plays a queue of audio files in an Android service through one MediaPlayer subclass, and
 * announces every song change, play, pause, completion and finish by broadcasts on ACTION_PLAYER.
 * A player activity starts it with a song list and position; a widget start instead rebuilds the
 * queue from song ids saved in preferences, matched against the media store. Playback state (queue
 * step, offset in ms, repeat mode, shuffle flag and shuffle order) is written to shared
 * preferences, so a later start or prepare resumes from it. Each song goes through prepare, then
 * onPrepared seeks to the saved offset and starts only when wasPlaying is set; onCompletion moves
 * on by the repeat mode. Headset, call and SD card sharing events pause, resume or stop playback,
 * and scrobble state broadcasts go to the scrobbler chosen in preferences.
 */
package nc.zimme;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class AudioPlayService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	// Add Songs array for all songs that will manage with queue processing
	public ArrayList<Song> mSongs;
	// This int represents the current song index in the array
	public int mPosition;
	// A MediaPlayer instance
	public ExtendedMediaPlayer mMediaPlayer;
	// For an ExtendedMediaPlayer instance
	public static ExtendedMediaPlayer smMediaPlayer;
	// For binding the service
	private final IBinder mBinder = new LocalBinder();
	// For repeat
	public int mRepeatMode;
	/**
	 * setRepeatMode cycles through these in order 0, 1, 2, 0.
	 */
	public static final int REPEAT_OFF = 0;
	public static final int REPEAT_ONE = 1;
	public static final int REPEAT_ALL = 2;
	// For shuffle
	public boolean mIsShuffle;
	/**
	 * Maps a queue step to a song index; built by makeRandomList so that the step at mPosition
	 * maps to itself.
	 */
	private int[] mRandomList;
	// For notification
	private NotificationManager mNM;
	// For if queue contents are from the same songs as previous
	private String mData = "";
	// Broadcast action strings
	public static final String ACTION_PLAYER = "nc.zimme.AudioPlayService";
	// For player commands
	public static final int COMMAND_PLAY = 0;
	/**
	 * Values for the "command" extra of ACTION_PLAYER broadcasts; COMMAND_CHANGE and COMMAND_PLAY
	 * also carry the song in "param".
	 */
	public static final int COMMAND_PAUSE = 1;
	public static final int COMMAND_CHANGE = 2;
	public static final int COMMAND_COMPLETE = 3;
	public static final int COMMAND_FINISH = 4;

	
	// For same playlist when AudioPlayer started
	public static final int FROM_PLAYER = 0;
	// For knowing from where service was started
	private boolean wasPlaying;
	/**
	 * Set once a plugged-in state is seen, so an unplugged state with no earlier plug does not
	 * pause playback.
	 */
	private boolean wasPlug = false;
	/**
	 * Values of the "from" extra; every value above FROM_PLAYER takes the widget path in onStart.
	 */
	public static final int FROM_WIDGET_PLAY = 1;
	public static final int FROM_WIDGET_ACTIVITY = 2;
	public static final int FROM_WIDGET_NEXT = 3;
	public static final int FROM_WIDGET_PREV = 4;
	// For phone calls
	public static boolean isPhoneCall;
	/**
	 * Holds the tag of the last pause; resuming after a call or a headset plug-in happens only
	 * when that same source caused the pause.
	 */
	private String pauseCalledBy;

	private Reflection reflect;


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Kill other apps, that is played some media, if they are kill-able
		try {
	        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	        am.restartPackage("com.android.music");
	        am.restartPackage("com.tunewiki.lyricplayer.android");
	        am.restartPackage("org.abrantix.rockon.rockonnggl");
	        am.restartPackage("com.iloen.melon");
	        am.restartPackage("com.mixzing.basic");
	    } catch (Exception e) {}

		// Manage notification
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The static and instance fields share one player, so a broadcast or another class acts on
		// the same object.
		mMediaPlayer = new ExtendedMediaPlayer();
		smMediaPlayer = mMediaPlayer;

		// Listen for MediaPlayer events
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		// Returning true marks the error as handled, so the player does not also call onCompletion
		// for it.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("tag", "media error-" + what);
				return true;
			}
		});
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registering also delivers the current call state, which reaches the idle case of
		// mPhoneListener.
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Headset listeners
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// The headset plug broadcast is sticky, so registering here delivers the current state at
		// once; wasPlug keeps that first unplugged report from pausing.
		registerReceiver(mReceiver, intentFilter);
		// SD card shared listener
		intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addDataScheme("file");
		registerReceiver(mMediaReceiver, intentFilter);
		
		// Remote control registration is redone in play, so the service gets it back after another
		// app has taken it.
		reflect = new Reflection(this);
		reflect.registerRemoteControl();
	}

	// When service was started
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A service the system killed and restarts (sticky) gets no intent, so there is nothing to do.
		if (intent == null) return;
		
		int from = intent.getIntExtra("from", -1);
		int caller = intent.getIntExtra("caller", -1);
		if (from == FROM_PLAYER) {
			final ArrayList<Song> songs = intent.getParcelableArrayListExtra("songs");
			int position = intent.getIntExtra("position", -1);
			if (songs != null) {
				// Started from AudioPlayer
				Log.d("tag", "AudioPlayService onStart");
				// Prepare same song list - if same, do nothing
				String data = songs.get(position).data;
				// mData is the path of the last prepared song; when the requested song is that
				// one, the queue, position and player state are kept untouched.
				if (!data.equals(mData)) {
					mSongs = songs;
					mPosition = position;
					
					Editor editor = ZimlyApp.mPlaybackPrefs.edit();
					// A new queue starts its first song from 0 ms, since onPrepared seeks to this
					// saved offset.
					editor.putInt("playing_current", 0);
					editor.commit();
					makeRandomList();
					mRepeatMode = ZimlyApp.mPlaybackPrefs.getInt("mode_repeat", REPEAT_OFF);
					mIsShuffle = ZimlyApp.mPlaybackPrefs.getBoolean("mode_shuffle", false);
					wasPlaying = true;
					
					prepare(mPosition);
					
					// Saving the queue's ids runs on its own thread; the list is written unless
					// both this start and the previous one came from the player, e.g. ids 7 and 12
					// give ":7:12".
					new Thread(new ExtendedRunnable(caller) {
						public void run() {
							long start = System.currentTimeMillis();
							int caller = (Integer)params[0];
							int size = mSongs.size();
							int prevCaller = ZimlyApp.mPrefs.getInt("serviceCaller", -1);
							// Both values are read from the intent and from preferences before the
							// ids are written, so the stored caller is compared with the previous
							// one.
							if (caller != FROM_PLAYER || prevCaller != FROM_PLAYER) {
								StringBuilder serializedList = new StringBuilder();
								for (int i = 0; i < size; i++) {
									Song song = mSongs.get(i);
									serializedList.append(":").append(song.id);
								}
								SharedPreferences.Editor edit = ZimlyApp.mPrefs.edit();
								edit.putString("serializedList", serializedList.toString());
								edit.putInt("serviceCaller", caller);
								edit.commit();
							}
							Log.d("tag", "created queue string in " + (System.currentTimeMillis() - start) + " ms" + "   size:" + size);
						}
					}).start();
				}
			}
		} else if (from > FROM_PLAYER) {
			if (mSongs == null) {
				mSongs = new ArrayList<Song>();
				String serializedList = ZimlyApp.mPrefs.getString("serializedList", "");

				if (!"".equals(serializedList)) {
					// The leading ":" yields no empty token, so ":7:12" parses to ids 7 and 12.
					StringTokenizer st = new StringTokenizer(serializedList, ":");
					ArrayList<Long> ids = new ArrayList<Long>();
					while (st.hasMoreTokens()) {
						ids.add(Long.parseLong(st.nextToken()));
					}
					
					// All songs in the media store are loaded into a map, then the saved ids are
					// looked up in saved order; an id no longer present is skipped.
					HashMap<Long, Song> songsById = new HashMap<Long, Song>();
					Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					ContentResolver cr = getContentResolver();
					String cols[] = new String[] {
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.ALBUM_ID,
						MediaStore.Audio.Media.TRACK
					};
					Cursor cursor = cr.query(uri, cols, null, null, null);
					// While the card is shared or removed no media store answers: nothing to restore.
					if (cursor == null) {
						mSongs = null;
						return;
					}
					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {
						long _id = cursor.getLong(0);
						String title = cursor.getString(1);
						String artist = cursor.getString(2);
						String album = cursor.getString(3);
						// The media store gives duration in ms; Song keeps whole seconds, e.g.
						// 215900 becomes 215.
						int duration = cursor.getInt(4) / 1000;
						String data = cursor.getString(5);
						long albumId = cursor.getLong(6);
						int track = cursor.getInt(7);
						songsById.put(_id, new Song(_id, title, artist, album, duration, data, albumId, track));
						cursor.moveToNext();
					}
					cursor.close();
					for (Long id : ids) {
						Song song = songsById.get(id);
						if (song != null) {
							mSongs.add(song);
						}
					}
					if (mSongs.size() == 0) {
						// No queue is kept, so the next start tries to restore it again.
						mSongs = null;
						smMediaPlayer = null;
						return;
					}
					// setRepeatMode increments before storing, so starting from REPEAT_ONE leaves
					// every restored queue in REPEAT_ALL (1 + 1 = 2, and 2 % 3 = 2), which is also
					// saved.
					mRepeatMode = REPEAT_ONE;
					setRepeatMode();
					mPosition = ZimlyApp.mPlaybackPrefs.getInt("playing_position", 0);
					// Songs deleted since the queue was saved shorten it: a position past its end
					// starts it over, and a saved shuffle map of another size is made anew.
					if (mPosition >= mSongs.size()) {
						mPosition = 0;
					}
					mIsShuffle = ZimlyApp.mPlaybackPrefs.getBoolean("mode_shuffle", false);
					if (mIsShuffle) {
						// A null result means no order was saved and getSharedRandomList has
						// already built a new one, so only a saved order of the wrong length needs
						// rebuilding here.
						int[] list = getSharedRandomList();
						if (list != null && list.length == mSongs.size()) {
							mRandomList = list;
						} else if (list != null) {
							makeRandomList();
						}
					}
				} else {
					mSongs = null;
					return;
				}
			} else {
				// With a queue already loaded, the widget play action stops playback and the
				// service, next and previous switch songs, and any other value does nothing.
				if (from == FROM_WIDGET_PLAY) {
					stop();
				} else if (from == FROM_WIDGET_NEXT) {
					playNext();
				} else if (from == FROM_WIDGET_PREV) {
					playPrev();
				}
				return;
			}
			// After a restore, only the play action prepares with wasPlaying set; next and
			// previous move the saved position and then stop, leaving playback paused.
			if (from == FROM_WIDGET_PLAY) {
				wasPlaying = true;
				prepare(mPosition);
			} else if (from == FROM_WIDGET_NEXT) {
				wasPlaying = false;
				playNext();
				stop();
			} else if (from == FROM_WIDGET_PREV) {
				wasPlaying = false;
				playPrev();
				stop();
			} else {
				wasPlaying = false;
				prepare(mPosition);
			}
		}
	}

	// Binder class to receive access
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the service from the binder.
		 */
		AudioPlayService getService() {
			return AudioPlayService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// Stop the service when no music is playing and activity is not active
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind instead of onBind when a client binds
		// again.
		if (!mMediaPlayer.isPlaying()) {
			stopSelf();
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Listeners are told the player is finishing before it is released and the receivers are
		// unregistered.
		Intent intent = new Intent(ACTION_PLAYER);
		intent.putExtra("command", COMMAND_FINISH);
		sendBroadcast(intent);
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		smMediaPlayer = null;
		// Id 1 is the one notification this service posts, also cancelled in
		// ExtendedMediaPlayer.pause.
		mNM.cancel(1);
		reflect.unregisterRemoteControl();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(mMediaReceiver);
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The saved offset is 0 after a song change and the paused position after a restore, so a
		// widget play resumes mid-song.
		int current = ZimlyApp.mPlaybackPrefs.getInt("playing_current", 0);
		mMediaPlayer.seekTo(current);
		// If wasPlaying is true
		if (wasPlaying) {
			mMediaPlayer.start();
		}
		showNotification();
		Editor editor = ZimlyApp.mPlaybackPrefs.edit();
		// The step just prepared is stored so that a later widget start resumes at the same song.
		editor.putInt("playing_position", mPosition);
		editor.commit();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Intent intent = new Intent(ACTION_PLAYER);
		intent.putExtra("command", COMMAND_COMPLETE);
		sendBroadcast(intent);
		// REPEAT_ONE prepares the same step again; the other modes go through playNext, which
		// wraps only in REPEAT_ALL and otherwise stops.
		if (mRepeatMode == REPEAT_ONE) {
			// The saved offset is cleared, as playNext and playPrev do, so the song starts over.
			Editor editor = ZimlyApp.mPlaybackPrefs.edit();
			editor.putInt("playing_current", 0);
			editor.commit();
			prepare(mPosition);
		} else {
			playNext();
		}
	}
	
	private void prepare(int position) {
		try {
			int pos = position;
			// In shuffle mode position is a queue step and is mapped through mRandomList, e.g.
			// step 2 with order [1, 3, 2, 0] plays song 2.
			if (mIsShuffle) {
				pos = mRandomList[position];
			}
			// Recorded before preparing, so onStart can tell whether a new request names the song
			// already loaded.
			mData = mSongs.get(pos).data;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mSongs.get(pos));
			mMediaPlayer.prepare();
		} catch (Exception e){}
	}

	public void play() {
		wasPlaying = true;
		reflect.registerRemoteControl();
		mMediaPlayer.start();
	}

	public void pause(String pausedBy) {
		// Only a user pause clears wasPlaying; headset and call pauses leave it set so those
		// sources can resume playback.
		if (pausedBy == Constants.PAUSE_BY_USER) wasPlaying = false;
		mMediaPlayer.pause();
		pauseCalledBy = pausedBy;
	}

	public void stop() {
		wasPlaying = false;
		// The pause stores the current offset and cancels the notification before the service
		// stops and broadcasts COMMAND_FINISH.
		mMediaPlayer.pause();
		stopSelf();
		sendScrobbleBroadcast(Constants.SCROBBLE_PLAYSTATE_COMPLETE);
		Intent intent = new Intent(ACTION_PLAYER);
		intent.putExtra("command", COMMAND_FINISH);
		sendBroadcast(intent);
	}

	public void playNext() {
		// Example: with 5 songs and mPosition 4, the queue wraps to 0 only in REPEAT_ALL;
		// otherwise playback stops and mPosition stays at 4.
		if (mPosition < mSongs.size() - 1) {
			// There is more songs in the queue
			mPosition++;
			prepare(mPosition);
			Log.d("tag", "1");
		} else {
			if (mRepeatMode == REPEAT_ALL) {
				// Repeat - Start playing the queue from the start
				mPosition = 0;
				prepare(mPosition);
				Log.d("tag", "2");
			} else {
				// There is no more songs in the queue - stop playing
				stop();
				Log.d("tag", "3");
			}
		}
		Log.d("tag", "mPosition: " + mPosition);
		// Reset after stop, whose pause has just saved the old song's offset, so the next prepare
		// starts from 0 ms.
		Editor editor = ZimlyApp.mPlaybackPrefs.edit();
		editor.putInt("playing_current", 0);
		editor.commit();
	}

	public void playPrev() {
		// Past 5000 ms the song restarts; otherwise the step moves back one, wraps from 0 to the
		// last step in REPEAT_ALL, or stays at 0.
		if (mMediaPlayer.getCurrentPosition() > 5000) {
			// If more than 5 seconds played, start the same song over
			mMediaPlayer.seekTo(0);
			AudioPlayer.prevNextCommand = AudioPlayer.SONG_RESTART;
			Log.d ("tag", "service: " + AudioPlayer.prevNextCommand);
		} else if ( mPosition > 0 ) {
			mPosition--;
		} else if (mRepeatMode == REPEAT_ALL) {
			mPosition = mSongs.size() - 1;
		}
		prepare(mPosition);
		Editor editor = ZimlyApp.mPlaybackPrefs.edit();
		editor.putInt("playing_current", 0);
		editor.commit();
	}

	private void showNotification() {
		// Get info from MediaPlayer
		String title = mMediaPlayer.song.title;
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.ic_stat_notify, title, System.currentTimeMillis());
		// An ongoing notification cannot be cleared by the user while a song is loaded.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// The PendingIntent to launch our activity if the user selects this notification
		Intent intent = new Intent(this, AudioPlayer.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, getString(R.string.app_name), title, contentIntent);
		// Send the notification.
		mNM.notify(1, notification);
	}

	public class ExtendedMediaPlayer extends MediaPlayer {

		public Song song;

		/**
		 * Every song change goes through here, so COMMAND_CHANGE is broadcast with the new song
		 * before it is prepared.
		 */
		public void setDataSource(Song song) throws IOException {
			super.setDataSource(song.data);
			this.song = song;
			Intent intent = new Intent(ACTION_PLAYER);
			intent.putExtra("command", COMMAND_CHANGE);
			intent.putExtra("param", song);
			sendBroadcast(intent);
		}

		@Override
		public void start() throws IllegalStateException {
			// This method is also called with resume.
			Intent intent = new Intent(ACTION_PLAYER);
			intent.putExtra("command", COMMAND_PLAY);
			intent.putExtra("param", song);
			sendBroadcast(intent);
			// An offset of 0 counts as a fresh start for scrobbling and any later offset as a
			// resume.
			if (getCurrentPosition() == 0) {
				sendScrobbleBroadcast(Constants.SCROBBLE_PLAYSTATE_START);
			} else {
				sendScrobbleBroadcast(Constants.SCROBBLE_PLAYSTATE_RESUME);
			}
			showNotification();
			super.start();
		}

		@Override
		public void pause() throws IllegalStateException {
			super.pause();
			Intent intent = new Intent(ACTION_PLAYER);
			intent.putExtra("command", COMMAND_PAUSE);
			sendBroadcast(intent);
			sendScrobbleBroadcast(Constants.SCROBBLE_PLAYSTATE_PAUSE);
			Editor editor = ZimlyApp.mPlaybackPrefs.edit();
			// The paused offset is saved so a later prepare can seek back to it through
			// onPrepared.
			editor.putInt("playing_current", getCurrentPosition());
			editor.commit();
			mNM.cancel(1);
		}

		@Override
		public void seekTo(int msec) throws IllegalStateException {
			super.seekTo(msec);
			// Every seek is saved as the offset, including the seek in onPrepared and the restart
			// in playPrev.
			Editor editor = ZimlyApp.mPlaybackPrefs.edit();
			editor.putInt("playing_current", msec);
			editor.commit();
		}
	}

	private void makeRandomList() {
		int size = mSongs.size();
		mRandomList = new int[size];
		// Get a list of songs randomized
		for (int i = 0; i < size; i++) {
			mRandomList[i] = i;
		}
		// The current step is swapped into slot 0 so the shuffle of slots 1 to size-1 never moves
		// it; with one song the loop does not run.
		mRandomList[mPosition] = 0;
		mRandomList[0] = mPosition;
		for (int i = 1; i < size; i++) {
			// targetIdx ranges over 1 to size-1, so slot 0 keeps the current song.
			int targetIdx = (int)(Math.random() * (size - 1)) + 1;
			int tmp = mRandomList[i];
			mRandomList[i] = mRandomList[targetIdx];
			mRandomList[targetIdx] = tmp;
		}
		// Puts the current step back to map to itself, so the playing song does not change when
		// shuffle turns on. Example: 4 songs, mPosition 2 gives [2,1,0,3]; a shuffle to [2,3,1,0]
		// ends as [1,3,2,0].
		mRandomList[0] = mRandomList[mPosition];
		mRandomList[mPosition] = mPosition;

		new Thread(new ExtendedRunnable(size) {
			public void run() {
				int size = (Integer)params[0];
				StringBuilder serializedList = new StringBuilder();
				for (int i = 0; i < size; i++) {
					serializedList.append(":" + mRandomList[i]);
				}
				Editor editor = ZimlyApp.mPlaybackPrefs.edit();
				// substring(1) drops the leading ":", so the saved form looks like "1:3:2:0".
				editor.putString("random_list", serializedList.substring(1));
				editor.commit();
			}
		}).start();
	}

	private int[] getSharedRandomList() {
		// Parses the ":"-separated order saved by makeRandomList; with nothing saved it builds and
		// saves a new order and returns null.
		String sList = ZimlyApp.mPlaybackPrefs.getString("random_list", "");
		if (!"".equals(sList)) {
			StringTokenizer st = new StringTokenizer(sList, ":");
			int list[] = new int[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				list[i] = Integer.parseInt(st.nextToken());
				i++;
			}
			return list;
		} else {
			makeRandomList();
			return null;
		}
	}

	/**
	 * Advances the mode one step, e.g. REPEAT_ALL (2) becomes REPEAT_OFF (0), saves it when
	 * preferences exist, and returns it.
	 */
	public int setRepeatMode() {
		mRepeatMode++;
		mRepeatMode %= 3;
		if (ZimlyApp.mPlaybackPrefs != null) {
			Editor editor = ZimlyApp.mPlaybackPrefs.edit();
			editor.putInt("mode_repeat", mRepeatMode);
			editor.commit();
		}
		return mRepeatMode;
	}

	public boolean setShuffleMode() {
		mIsShuffle = !mIsShuffle;
		// A new order is made each time shuffle is turned on; turning it off keeps mPosition but
		// uses it as a direct song index.
		if (mIsShuffle) {
			makeRandomList();
		}
		if (ZimlyApp.mPlaybackPrefs != null) {
			Editor editor = ZimlyApp.mPlaybackPrefs.edit();
			editor.putBoolean("mode_shuffle", mIsShuffle);
			editor.commit();
		}
		return mIsShuffle;
	}

	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d("tag", action);
			// When the card is shared by the system, the song files cannot be read, so playback
			// and the service are stopped.
			if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				stop();
				Toast.makeText(AudioPlayService.this, R.string.mounted_msg, Toast.LENGTH_LONG).show();
			}
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d("tag", action);
			// Nothing happens on plug events while the auto stop preference is off; both
			// preferences default to true.
			boolean isAutoPause = ZimlyApp.mPrefs.getBoolean(getString(R.string.prefs_key_headset_auto_stop), true);
			if (action.equals(Intent.ACTION_HEADSET_PLUG) && isAutoPause) {
				// A state of 0 means the headset was removed.
				if (intent.getExtras().getInt("state") == 0) {
					if (wasPlug) {
						pause(Constants.PAUSE_BY_HEADSET_REMOVED);
					}
					wasPlug = false;
				} else {
					wasPlug = true;
					boolean isAutoResume = ZimlyApp.mPrefs.getBoolean(getString(R.string.prefs_key_headset_auto_resume), true);
					if (wasPlaying && isAutoResume) {
						// Resumes only if the user still wants playback and the last pause came
						// from removing the headset.
						if (pauseCalledBy == Constants.PAUSE_BY_HEADSET_REMOVED) {
							play();
						}
					}
				}
			}
		}
	};

	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				switch (state) {
					// Idle resumes only a pause caused by a call, and only while wasPlaying still
					// shows the user wanted playback.
					case TelephonyManager.CALL_STATE_IDLE:
						boolean isAutoResume = ZimlyApp.mPrefs.getBoolean(getString(R.string.prefs_key_call_auto_resume), true);
						if (wasPlaying && isAutoResume) {
							if (pauseCalledBy == Constants.PAUSE_BY_PHONE) {
								play();
							}
						}
						isPhoneCall = false;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// Ringing and off-hook both pause and tag the pause as a call, so idle can
						// later resume it.
						isPhoneCall = true;
						pause(Constants.PAUSE_BY_PHONE);
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						isPhoneCall = true;
						pause(Constants.PAUSE_BY_PHONE);
						break;
					default:
						Log.d("tag", "Unknown phone state=" + state);
				}
			} catch (Exception e) {
			}
		}
	};

	// States: 0 started, 1 resumed, 2 paused, 3 completed
	private void sendScrobbleBroadcast(int state) {
		// Any state other than the four scrobble constants is logged and nothing is sent.
		if ((state != Constants.SCROBBLE_PLAYSTATE_START) &&
				(state != Constants.SCROBBLE_PLAYSTATE_RESUME) &&
				(state != Constants.SCROBBLE_PLAYSTATE_PAUSE) &&
				(state != Constants.SCROBBLE_PLAYSTATE_COMPLETE)) {
			Log.e("tag", "Trying to send scrobble with invalid state: " + state);
			return;
		}

		final String scrobblerName = ZimlyApp.mPrefs.getString(getString(R.string.prefs_other_key_scrobble),
				getString(R.string.prefs_other_scrobble_value_off));
		Log.d("tag", "mScrobblerName: " + scrobblerName);

		// The preference picks one of two scrobbler broadcasts; the off value, or any unknown
		// value, sends nothing.
		if (scrobblerName.equals(getString(R.string.prefs_other_scrobble_value_simplelastfm))) {
			sendScrobbleBroadcastSimpleLastFM(state);
		} else if (scrobblerName.equals(getString(R.string.prefs_other_scrobble_value_scrobbledroid))) {
			sendScrobbleBroadcastScrobbleDroid(state);
		}

	}
	
	private void sendScrobbleBroadcastSimpleLastFM(int state) {
		Log.d("tag", "Sending scrobble broadcast to SimpleLast.fm scrobbler");
		Intent i = new Intent(Constants.SCROBBLE_SIMPLE_LASTFM_SCROBBLER_API);
		i.putExtra("app-name", "Zimly");
		i.putExtra("app-package", "nc.zimme");
		i.putExtra("state", state);
		// All song fields come from the player's current song, so a song must have been set
		// through setDataSource first.
		Log.d("tag", 
			"artist: " + mMediaPlayer.song.artist +
			" album: " + mMediaPlayer.song.album +
			" title: " + mMediaPlayer.song.title +
			" duration: " + mMediaPlayer.song.duration
		);
		i.putExtra("artist", mMediaPlayer.song.artist);
		i.putExtra("album", mMediaPlayer.song.album);
		i.putExtra("track", mMediaPlayer.song.title);
		i.putExtra("duration", mMediaPlayer.song.duration);
		sendBroadcast(i);
	}	

	private void sendScrobbleBroadcastScrobbleDroid(int state) {
		Log.d("tag", "Sending scrobble broadcast to ScrobbleDroid");
		Intent i = new Intent(Constants.SCROBBLE_SCROBBLEDROID_API);
		boolean playing = false;
		// This scrobbler takes only a playing flag: true for start and resume, false for pause and
		// complete.
		if ((state == Constants.SCROBBLE_PLAYSTATE_START) ||
			(state == Constants.SCROBBLE_PLAYSTATE_RESUME)) {
			playing = true;
		}	
		i.putExtra("playing", playing);
		i.putExtra("id", (int) mMediaPlayer.song.id);
		sendBroadcast(i);
	}

	
}
