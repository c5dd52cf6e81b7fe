/*
 * Shows a list of audio tracks from the device's media store: the whole library, one artist, one
 * album (optionally narrowed to one artist), or one playlist, chosen by the launching intent.
 * onCreate sets up views and receivers, then calls run() directly. run() builds the query, loads
 * mSongs through ListUtil, creates the adapter and posts MSG_INIT to mHandler, which fills the
 * title bar and shows the list. When there is more than one song, a shuffle header occupies row 0,
 * so list positions are one ahead of indexes into mSongs. Long-press menus add songs to playlists,
 * remove them from a playlist, or delete the file after confirmation, and other screens are told
 * to reload through their static handlers.
 */
package nc.zimme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

// region SongList
public class SongList extends ListActivity implements Runnable, View.OnTouchListener {

	// region message & menu constants

	public static final int MSG_INIT = 0;
	/**
	 * Codes for mHandler: MSG_INIT after a successful load, MSG_ERROR when loading throws, and
	 * MSG_REFRESH to redraw and then reload through run().
	 */
	public static final int MSG_ERROR = 1;
	public static final int MSG_SHARED = 2;
	public static final int MSG_REFRESH = 3;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group, and for MENU_INSERT the
	 * item id carries the playlist id.
	 */
	public static final int MENU_DELETE = 0;
	public static final int MENU_INSERT = 1;
	public static final int MENU_ADDLIST = 2;

	// endregion

	// region member variables

	private GestureDetector gd;
	private Typeface face;
	Toast mToast;

	/**
	 * Subtitle text from the intent's "param" extra, such as the album or playlist name shown
	 * under the header.
	 */
	private String mParam;
	/**
	 * Title of the long-pressed song, used as the context menu title and as the {name} in the
	 * delete confirmation.
	 */
	private String header;

	/**
	 * Index into mSongs of the long-pressed row, already shifted back by one when the shuffle
	 * header is present.
	 */
	private int mSelected;
	/**
	 * Which screen opened this list; it picks the query in run(), the title bar in MSG_INIT and
	 * the context menu entries.
	 */
	private int mCaller;

	/**
	 * Id from the intent's "extra": the artist id, album id or playlist id, depending on mCaller.
	 */
	private long mExtra;

	/**
	 * Shuffle header row; run() creates it only while it is still null, so reloads reuse the same
	 * view.
	 */
	private LinearLayout vgShuffle;

	/**
	 * Loaded songs, in adapter order; the whole list is handed to the player on a click.
	 */
	private ArrayList<Song> mSongs;
	private ArrayAdapter<Song> mSongListAdapter;
	private ContentResolver mContentResolver;
	private ProgressBar mProgressBar;
	private MediaBrowseFlingListener mFlingListener;

	private TextView txSongPlaying;
	private TextView tvMountMSG;
	private EditText etListName;

	private ListView mList;
	private ImageView ivAlbumArt;
	private ViewGroup vgBtnBar;

	// endregion

	// region dialog constants

	private final int DIALOG_TEXTENTRY = 0;
	/**
	 * Ids for showDialog; each is removed before it is shown, so onCreateDialog rebuilds it with
	 * current data.
	 */
	private final int DIALOG_CONFIRM_DELETE = 1;

	// endregion

	// region static & final variables
	
	public static Handler smHandler;
	// What smHandler held before this instance; it gets it back when this one is destroyed.
	private Handler mPrevHandler;

	/**
	 * Used to fill the "add to playlist" submenu: column 0 is the playlist id, column 1 its name.
	 */
	private final Uri mPlaylistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	private final String[] mPlaylistProjection = new String[] {
			MediaStore.Audio.Playlists._ID,
			MediaStore.Audio.Playlists.NAME,
	};

	// endregion

	// region receivers & handlers

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Keeps the now-playing bar in step with the playback service: play and track change show
		// it, while pause, completion and finish hide it.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioPlayService.ACTION_PLAYER)) {
				// A missing command gives -1, which matches no case, so only the adapter refresh
				// below happens.
				int cmd = intent.getIntExtra("command", -1);
				// commands broadcast by the playback service
				switch (cmd) {

					case AudioPlayService.COMMAND_PLAY: {
						vgBtnBar.setVisibility(View.VISIBLE);
						break;
					}

					case AudioPlayService.COMMAND_PAUSE: {
						vgBtnBar.setVisibility(View.GONE);
						break;
					}

					// region case: play

					case AudioPlayService.COMMAND_CHANGE: {
						// A track change carries the new Song in "param"; its title goes into the
						// bar.
						Song song = intent.getParcelableExtra("param");
						txSongPlaying.setText(song.title);
						vgBtnBar.setVisibility(View.VISIBLE);
						break;
					}

					// endregion

					case AudioPlayService.COMMAND_COMPLETE: {
						vgBtnBar.setVisibility(View.GONE);
						break;
					}

					case AudioPlayService.COMMAND_FINISH: {
						vgBtnBar.setVisibility(View.GONE);
						break;
					}
				}
				// The adapter exists only after run() has loaded the songs, so early broadcasts
				// skip the refresh.
				if (mSongListAdapter != null) {
					mSongListAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		// Storage shared over USB hides the list behind the mount message; a finished media scan
		// reloads it by calling run() on this thread.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				mediaShared();
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				run();
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		// Finishes loading on the UI side; run() posts here instead of touching the list views
		// itself.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				// region case: list loaded

				case (MSG_INIT): {

					ViewGroup vgTitlebar = (ViewGroup) findViewById(R.id.vg_titlebar);
					TextView txHeader = (TextView) findViewById(R.id.tv_header);
					TextView txSubHead = (TextView) findViewById(R.id.tv_subhead);

					txHeader.setTypeface(face);
					txSubHead.setTypeface(face);

					// Only album and playlist callers show the title bar; other callers leave it
					// as the layout has it.
					switch (mCaller) {

						// region case: album

						case Constants.CALL_FROM_ALBUM: {

							vgTitlebar.setVisibility(View.VISIBLE);
							int titleHeight = vgTitlebar.getHeight();
							Log.d("tag", "titleHeight" + titleHeight);

							txHeader.setText(R.string.header_album_tracks);
							txSubHead.setText(mParam);

							ivAlbumArt = (ImageView) findViewById(R.id.iv_albumart);
							Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
							String[] projection = new String[] { MediaStore.Audio.Albums.ALBUM_ART };

							// For an album caller mExtra is the album id, so this uri names a
							// single album row.
							uri = ContentUris.withAppendedId(uri, mExtra);

							Cursor cursor = managedQuery(uri, projection, null, null, null);
							cursor.moveToFirst();
							// The single column is the album art file path, which can be null when
							// the album has no art; the posted task checks for that.
							final String albumArt = cursor.getString(0);
							// Posted to the image view so the work runs later than this message,
							// when the view's width and height are read for cropping.
							ivAlbumArt.post(new ExtendedRunnable(albumArt) {
								@Override
								public void run() {
									if (params[0] != null) {
										String albumArt = params[0].toString();
										BitmapFactory.Options option = new BitmapFactory.Options();
										// The first decode reads only the bounds, so the sample
										// size can be chosen before any pixels are loaded.
										option.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(albumArt, option);
										// Sample size is the short side divided by 800 in integer
										// steps, times two; for example a 1600x1200 image gives
										// 1200/800=1, times 2 = 2, decoding at half size, while
										// anything under 800 on the short side gives 0 and decodes
										// at full size.
										option.inSampleSize = Math.min(option.outHeight, option.outWidth) / 800 * 2;
										option.inJustDecodeBounds = false;
										Bitmap bm = BitmapFactory.decodeFile(albumArt, option);
										// After the second decode outWidth and outHeight hold the
										// sampled bitmap's size, which is what Rect.getRect
										// compares with the view size.
										Log.d("tag", option.outWidth + ", " + option.outHeight + ", " + ivAlbumArt.getWidth() + ", " + ivAlbumArt.getHeight());
										// Rect.getRect returns a crop area and a scale for the
										// view; a null result clears the image instead.
										Rect rect = Rect.getRect(option.outWidth, option.outHeight, ivAlbumArt.getWidth(), ivAlbumArt.getHeight());
										if (rect != null) {
											Matrix matrix = new Matrix();
											matrix.preScale(rect.scale, rect.scale);
											// Cuts out the crop area and scales it by rect.scale
											// with filtering, replacing the decoded bitmap.
											bm = Bitmap.createBitmap(bm, rect.x, rect.y, rect.width, rect.height, matrix, true);
										} else {
											bm = null;
										}

										ivAlbumArt.setImageBitmap(bm);
									}
								}
							});
							break;
						}

						// endregion

						// region case: playlist

						case Constants.CALL_FROM_PLAYLIST: {

							vgTitlebar.setVisibility(View.VISIBLE);

							txHeader.setText(R.string.header_playlist);
							txSubHead.setText(mParam);
							break;
						}

						// endregion
					}

					// A successful load always ends with the list shown and the mount message and
					// spinner hidden, whatever the caller.
					tvMountMSG.setVisibility(View.GONE);
					mList.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					setListAdapter(mSongListAdapter);
					mSongListAdapter.notifyDataSetChanged();
					break;
				}

				// endregion

				// region case: error scanning

				case (MSG_ERROR): {
					// A failed load shows the same mount message as shared storage, hiding the
					// list.
					mediaShared();
					break;
				}

				// endregion

				// region case: modified song

				case (MSG_REFRESH): {
					// Redraws what is there now, then reloads; run() builds a new adapter and
					// posts MSG_INIT again.
					mSongListAdapter.notifyDataSetChanged();
					run();
					break;
				}

				// endregion
			}
		}
	};

	// endregion

	// region implemented methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers this window with the application; onDestroy removes it again.
		super.onCreate(savedInstanceState);
		((ZimlyApp) this.getApplication()).addWindow(this.getWindow());

		// The window feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listactivity);
		
		// Static, so other screens can post to this list. The most recently created instance still open wins.
		mPrevHandler = SongList.smHandler;
		SongList.smHandler = mHandler;

		mFlingListener = new MediaBrowseFlingListener();
		gd = new GestureDetector(this, mFlingListener);

		mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
		mList = (ListView) findViewById(android.R.id.list);
		// Touches on the list go to the gesture detector; the fling listener's isTabChanged flag
		// is read when a context menu opens.
		mList.setOnTouchListener(this);
		mList.setFastScrollEnabled(true);

		vgBtnBar = (ViewGroup) findViewById(R.id.vg_btnbar);
		// The bar stays hidden until the service reports a song, through a broadcast or the check
		// in onResume.
		vgBtnBar.setVisibility(View.GONE);

		// region typefaces

		face = Typeface.createFromAsset(this.getAssets(), "fonts/CenturyGothic.ttf");

		// endregion

		// region title & navigation bar views

		txSongPlaying = (TextView) findViewById(R.id.tv_songPlaying);
		TextView txNowPlaying = (TextView) findViewById(R.id.tv_nowplaying);
		txNowPlaying.setTypeface(face);

		// endregion

		tvMountMSG = (TextView) findViewById(R.id.tv_mountmsg);

		// region global variables

		mToast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
		mContentResolver = getContentResolver();

		// endregion

		registerForContextMenu(mList);

		// region register receivers

		IntentFilter intentFilter = new IntentFilter();
		// mReceiver is registered while the filter holds only the player action, before the media
		// actions and the scheme are added.
		intentFilter.addAction(AudioPlayService.ACTION_PLAYER);
		registerReceiver(mReceiver, intentFilter);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file: uri, so the filter needs this scheme for them to match.
		intentFilter.addDataScheme("file");
		registerReceiver(mMediaReceiver, intentFilter);

		// endregion

		vgBtnBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SongList.this, AudioPlayer.class);
				startActivity(intent);
			}
		});

		// region media scan

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			run();
		} else {
			mediaShared();
		}

		// endregion
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cleared on each resume; onCreateContextMenu shows nothing while it is true.
		mFlingListener.isTabChanged = false;

		// check if service is playing
		if (AudioPlayService.smMediaPlayer != null && AudioPlayService.smMediaPlayer.song != null) {
			txSongPlaying.setText(AudioPlayService.smMediaPlayer.song.title);
			vgBtnBar.setVisibility(View.VISIBLE);
		} else {
			vgBtnBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Both receivers were registered in onCreate and must be unregistered here.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mMediaReceiver);
		// The handler is restored only if it is still this instance's, so a newer instance's
		// handler is left in place.
		if (SongList.smHandler == mHandler)
			SongList.smHandler = mPrevHandler;
		((ZimlyApp) this.getApplication()).removeWindow(this.getWindow());
		super.onDestroy();
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Returning the detector's result tells the list whether the gesture consumed the event.
		return gd.onTouchEvent(event);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// With more than one song, row 0 is the shuffle header: for 5 songs, row 3 plays index 2,
		// and row 0 picks a random index from 0 to 4 and saves shuffle mode in the playback
		// preferences; a single song has no header, so its position is used as is.
		if (mSongs.size() > 1) {
			if (position == 0) {
				int size = mSongs.size();
				position = (int) (Math.random() * size);
				// mode_shuffle
				SharedPreferences.Editor editor = ZimlyApp.mPlaybackPrefs.edit();
				editor.putBoolean("mode_shuffle", true);
				editor.commit();
			} else {
				position--;
			}
		}
		// The player gets the full list, the start index and the caller.
		Intent intent = new Intent(SongList.this, AudioPlayer.class);
		intent.putExtra("songs", mSongs);
		intent.putExtra("position", position);
		intent.putExtra("caller", mCaller);
		startActivity(intent);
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
			case R.id.quit: {
				// Quit opens the Finalizing screen, stops the playback service and closes this
				// list.
				startActivity(new Intent(this, Finalizing.class));
				stopService(new Intent(this, AudioPlayService.class));
				finish();
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// No menu is built while the fling listener reports a tab change.
		if (mFlingListener.isTabChanged)
			return;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Converts the row to an mSongs index: with 4 songs, row 2 becomes 1, and the header row
		// becomes -1, which the checks below keep from reaching mSongs.get.
		mSelected = info.position;
		if (mSongs.size() > 1) {
			--mSelected;
		}

		if (mCaller == Constants.CALL_FROM_PLAYLIST) {

			// region Playlist menu

			if ((info.position != 0) || (mSongs.size() < 2)) {
				header = mSongs.get(mSelected).title;

				menu.setHeaderTitle(header);
				menu.add(MENU_DELETE, 0, 0, R.string.remove);
			}

			// endregion

		} else {

			// region Other menu options

			if ((info.position != 0) || (mSongs.size() == 1)) {
				header = mSongs.get(mSelected).title;

				menu.setHeaderTitle(header);

				SubMenu addToPlaylist = menu.addSubMenu(100, 0, 0, R.string.add_to_playlist);
				addToPlaylist.setHeaderTitle(R.string.add_to_playlist);
				// The first submenu entry creates a new playlist through the text entry dialog.
				addToPlaylist.add(MENU_ADDLIST, 0, 0, R.string.create_playlist);

				// Get playlists
				Cursor cursor = mContentResolver.query(mPlaylistUri, mPlaylistProjection, null, null, null);

				// Each playlist becomes a MENU_INSERT item whose item id is the playlist id cast
				// to int, read back in onContextItemSelected.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					long _id = cursor.getLong(0);
					String name = cursor.getString(1);
					addToPlaylist.add(MENU_INSERT, (int) _id, 0, name);
				}
				cursor.close();

				menu.add(MENU_DELETE, 0, 0, R.string.delete);
			}

			// endregion

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Always reports the item as handled.
		super.onContextItemSelected(item);

		ContentValues cv = new ContentValues();

		switch (item.getGroupId()) {
			case MENU_DELETE: {
				// In a playlist, delete removes only the membership row for this song's audio id;
				// the file stays.
				if (mCaller == Constants.CALL_FROM_PLAYLIST) {
					Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mExtra);
					Song song = mSongs.get(mSelected);
					String name = song.title;
					String where = MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + song.id;
					if (mContentResolver.delete(uri, where, null) > 0) {
						mSongs.remove(mSelected);
						mSongListAdapter.notifyDataSetChanged();
						// The shuffle header exists only with two or more songs, so it is taken
						// away once fewer remain.
						if (mSongs.size() < 2) {
							mList.removeHeaderView(vgShuffle);
						}
					}
					mToast.setText(name+" "+getString(R.string.alert_playlist_song_removed));
					mToast.show();
					if (Playlists.smHandler != null)
						Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
					// Reloads this list from the media store after the removal.
					mHandler.sendEmptyMessage(MSG_REFRESH);
				} else if (mCaller == Constants.CALL_FROM_ARTIST) {
					// The file is deleted only after the user confirms in the dialog.
					removeDialog(DIALOG_CONFIRM_DELETE);
					showDialog(DIALOG_CONFIRM_DELETE);
				} else if (mCaller == Constants.CALL_FROM_ALBUM) {
					removeDialog(DIALOG_CONFIRM_DELETE);
					showDialog(DIALOG_CONFIRM_DELETE);
				} else if (mCaller == Constants.CALL_FROM_AUDIOLIST) {
					removeDialog(DIALOG_CONFIRM_DELETE);
					showDialog(DIALOG_CONFIRM_DELETE);
				}
				break;
			}
			case (MENU_INSERT): {
				// The item id is the chosen playlist's id; the song is added with play order 0.
				Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", item.getItemId());
				cv.clear();
				cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, mSongs.get(mSelected).id);
				cv.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, item.getItemId());
				cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
				mContentResolver.insert(uri, cv);

				if (Playlists.smHandler != null)
					Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);

				String msg = getString(ZimlyApp.randomPhrase(new int[] {
						R.string.alert_song_added_01,
						R.string.alert_song_added_02,
						R.string.alert_song_added_03,
						R.string.alert_song_added_04,
						R.string.alert_song_added_05,
						R.string.alert_song_added_06,
				}));

				mToast.setText(msg);
				mToast.show();
				if (Playlists.smHandler != null)
					Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
				break;
			}
			case (MENU_ADDLIST): {
				// Opens the name dialog; the playlist is created only when its positive button is
				// pressed.
				removeDialog(DIALOG_TEXTENTRY);
				showDialog(DIALOG_TEXTENTRY);
				if (Playlists.smHandler != null)
					Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
				break;
			}
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

			// region Playlist create text entry

			case (DIALOG_TEXTENTRY):
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.dialogtext, null);

				// The dialog is removed before each showing, so onCreateDialog runs every time and
				// the name field starts empty.
				etListName = (EditText) textEntryView.findViewById(R.id.et_name);
				// The field is cleared each time, since a removed dialog is rebuilt here on every
				// showing.
				etListName.setText("");

				dialog = new AlertDialog.Builder(SongList.this)
						.setView(textEntryView)
						.setPositiveButton(R.string.dialog_create_playlist_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ContentValues cv = new ContentValues();
								Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
								cv.clear();
								// Inserts a playlist named after the typed text; the returned uri
								// identifies the new row.
								cv.put(MediaStore.Audio.Playlists.NAME, etListName.getText().toString());
								uri = mContentResolver.insert(uri, cv);
								// the new playlist id is the last path segment of the returned uri
								int lastSlashIndex = uri.toString().lastIndexOf("/");
								// For example, a uri ending in "/playlists/12" gives
								// lastSlashIndex at that slash and playlistId 12.
								int playlistId = Integer.parseInt(uri.toString().substring(lastSlashIndex + 1));
								uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
								cv.clear();
								// The selected song becomes the new playlist's first member, with
								// play order 0.
								cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, mSongs.get(mSelected).id);
								cv.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
								cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
								mContentResolver.insert(uri, cv);

								String msg = getString(ZimlyApp.randomPhrase(new int[] {
										R.string.alert_playlist_and_music_added_01,
										R.string.alert_playlist_and_music_added_02,
										R.string.alert_playlist_and_music_added_03,
										R.string.alert_playlist_and_music_added_04,
										R.string.alert_playlist_and_music_added_05,
										R.string.alert_playlist_and_music_added_06,
								}));

								mToast.setText(msg);
								mToast.show();
								if (Playlists.smHandler != null)
									Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
							}
						})
						.setNegativeButton(R.string.dialog_create_playlist_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						})
						.create();
				break;

			// endregion

			// region Delete song confirm dialog

			case (DIALOG_CONFIRM_DELETE): {

				// The confirmation text has a {name} placeholder, filled with the long-pressed
				// song's title.
				String msg = this.getString(R.string.dialog_confirm_delete).replace("{name}", header);

				dialog = new AlertDialog.Builder(SongList.this)
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(this.getString(R.string.dialog_confirm_delete_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Removes the file, its media store row and the list entry, then
								// tells the other lists to reload.
								deleteFile();
								// The other lists reload once the song is gone.
								// A list not created yet has no handler and is skipped.
								try {
									if (AlbumList.smHandler != null)
										AlbumList.smHandler.sendEmptyMessage(AlbumList.MSG_REFRESH);
									if (BrowseArtistList.smHandler != null)
										BrowseArtistList.smHandler.sendEmptyMessage(BrowseArtistList.MSG_REFRESH);
									Playlists.smHandler.sendEmptyMessage(Playlists.MSG_REFRESH);
								} catch (Exception e) {
									Log.d("tag", "lists not loaded");
								}

								String smsg = SongList.this.getString(ZimlyApp.randomPhrase(new int[] {
										R.string.alert_song_deleted_01,
										R.string.alert_song_deleted_02,
										R.string.alert_song_deleted_03,
										R.string.alert_song_deleted_04,
										R.string.alert_song_deleted_05,
										R.string.alert_song_deleted_06,
										R.string.alert_song_deleted_07,
								}));

								mToast.setText(smsg);
								mToast.show();
							}
						})
						.setNegativeButton(this.getString(R.string.dialog_confirm_delete_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.create();
				break;
			}

			// endregion

		}
		return dialog;
	}

	// endregion

	// region private methods

	private void deleteFile() {
		// Works on the song at mSelected; the media store row is deleted only if the file was
		// deleted, and the list entry only if that row was deleted.
		Song song = mSongs.get(mSelected);
		String path = song.data;
		File file = new File(path);
		Log.d("tag", path);
		if (file.delete()) {
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String where = MediaStore.Audio.Media._ID + " = " + song.id;
			if (mContentResolver.delete(uri, where, null) > 0) {
				mSongs.remove(mSelected);
				mSongListAdapter.notifyDataSetChanged();
				if (mSongs.size() < 2) {
					mList.removeHeaderView(vgShuffle);
				}
				// Removes folders left empty by this deletion.
				deleteDirectory(file);
			}
		} else {
			Log.d("tag", "Oops... couldn't delete the file");
		}
	}

	// removes the parent folders that became empty
	private void deleteDirectory(File file) {
		// Climbs from the file's folder upward: for a song in Music/A/B, an empty B is deleted,
		// then A is checked the same way, stopping at the first folder that still holds files.
		File dir = new File(file.getParent());
		if (dir.listFiles().length == 0) {
			Log.d("tag", "Delete this folder");
			dir.delete();
			deleteDirectory(dir);
		} else {
			Log.d("tag", "Do not delete this folder");
		}
	}

	/**
	 * Loads the songs for the current caller synchronously on the calling thread, then hands the
	 * result to mHandler.
	 */
	public void run() {
		try {

			// region select (WHERE)

			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.IS_MUSIC + " > 0 ");
			where.append(" and (" + MediaStore.Audio.Media.MIME_TYPE + "  != 'application/ogg' or " + MediaStore.Audio.Media.DURATION + " > 30000 )");

			// ListUtil receives these columns; the playlist branch replaces them with member
			// columns in the same order.
			String[] projection = new String[] { // The columns to return
					MediaStore.Audio.Media._ID, // 0
					MediaStore.Audio.Media.TITLE, // 1
					MediaStore.Audio.Media.ARTIST, // 2
					MediaStore.Audio.Media.ALBUM, // 3
					MediaStore.Audio.Media.DURATION, // 4
					MediaStore.Audio.Media.DATA, // 5
					MediaStore.Audio.Media.ALBUM_ID, // 6
					MediaStore.Audio.Media.TRACK // 7
			};

			// endregion

			Intent intent = getIntent();
			// Without extras this is the whole library, mExtra is 0, and artistid is -1, meaning
			// no artist filter.
			mCaller = intent.getIntExtra("caller", Constants.CALL_FROM_AUDIOLIST);
			mParam = intent.getStringExtra("param");
			mExtra = intent.getLongExtra("extra", 0);

			long artistid = intent.getLongExtra("artist_param", -1);

			switch (mCaller) {

				// region case: General list

				case Constants.CALL_FROM_AUDIOLIST: {
					Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					mSongs = ListUtil.getSongList(this, uri, projection, where.toString(), Constants.CALL_FROM_AUDIOLIST);
					break;
				}

				// endregion

				// region case: By artist

				case Constants.CALL_FROM_ARTIST: {
					Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					where.append(" and " + MediaStore.Audio.Media.ARTIST_ID + " = " + mExtra);
					mSongs = ListUtil.getSongList(this, uri, projection, where.toString(), Constants.CALL_FROM_ARTIST);
					break;
				}

				// endregion

				// region case: By album

				case Constants.CALL_FROM_ALBUM: {
					Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					where.append(" and " + MediaStore.Audio.Media.ALBUM_ID + " = " + mExtra);
					// An album list is further narrowed to one artist when the intent gives
					// artist_param.
					if (artistid > -1) {
						where.append(" and " + MediaStore.Audio.Media.ARTIST_ID + " = " + artistid);
					}
					mSongs = ListUtil.getSongList(this, uri, projection, where.toString(), Constants.CALL_FROM_ALBUM);
					break;
				}

				// endregion

				// region case: By playlist

				case Constants.CALL_FROM_PLAYLIST: {
					projection = new String[] {
							MediaStore.Audio.Playlists.Members.AUDIO_ID, // 0
							MediaStore.Audio.Playlists.Members.TITLE, // 1
							MediaStore.Audio.Playlists.Members.ARTIST, // 2
							MediaStore.Audio.Playlists.Members.ALBUM, // 3
							MediaStore.Audio.Playlists.Members.DURATION, // 4
							MediaStore.Audio.Playlists.Members.DATA, // 5
							MediaStore.Audio.Playlists.Members.ALBUM_ID, // 6
							MediaStore.Audio.Playlists.Members.TRACK // 7
					};

					// Playlist members are read from that playlist's members uri, with the same
					// music and ogg filter.
					Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mExtra);
					mSongs = ListUtil.getSongList(this, uri, projection, where.toString(), Constants.CALL_FROM_PLAYLIST);
					break;
				}

				// endregion
			}

			// The shuffle header is added only for two or more songs and only once per instance.
			if (mSongs.size() > 1) {
				if (vgShuffle == null)
					vgShuffle = ListUtil.placeShuffleButton(this, mList, vgShuffle);
			}

			mSongListAdapter = new SongListAdapter(this, R.layout.row, mSongs);
			// UI work for the loaded list continues in mHandler under MSG_INIT.
			mHandler.sendEmptyMessage(MSG_INIT);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception during loading ends with MSG_ERROR, which shows the mount message.
			mHandler.sendEmptyMessage(MSG_ERROR);
		}
	}

	private void mediaShared() {
		// Shows the mount message in place of the list and hides the spinner.
		tvMountMSG.setVisibility(View.VISIBLE);
		mList.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}

	// endregion
}
// endregion
