/*
 * Lists the artists MediaStore holds on external storage in a fast-scroll list, and opens an
 * artist's albums and songs when one is clicked. When storage is mounted, onCreate starts run() on
 * a worker thread. run() reads the artists into mArtistList and posts MSG_INIT or MSG_ERROR to
 * mHandler, which then shows either the list or the mount message on the main thread. A finished
 * media scan or MSG_REFRESH calls run() again to reload. A player broadcast receiver shows or
 * hides the now-playing bar, and clicking that bar opens the player. The handler is published in
 * the static smHandler between onCreate and onDestroy.
 */
package nc.zimme;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class BrowseArtistList extends ListActivity implements Runnable, View.OnTouchListener {
	/**
	 * This is set to this activity's handler in onCreate, so the most recently created instance is
	 * the one reached until its onDestroy clears it.
	 */
	public static Handler smHandler;
	/**
	 * The message codes mHandler handles; any other code falls to its default and does nothing.
	 */
	public static final int MSG_INIT = 0;
	public static final int MSG_ERROR = 1;
	public static final int MSG_REFRESH = 2;

	/**
	 * Filled by run() and handed to mCustomAdapter, which reads this same list, so when run()
	 * clears and refills it, the adapter shows the new rows on its next notify.
	 */
	private ArrayList<Artist> mArtistList;
	private ArtistListAdapter mCustomAdapter;
	private MediaBrowseFlingListener mFlingListener;
	private GestureDetector gd;
	private ListView mList;
	private ProgressBar mProgressBar;

	private TextView tvMountMSG;
	private Typeface face;
	//AudioPlayer Information Bar
	private ViewGroup vgBtnBar;
	private TextView txSongPlaying;
	
	/**
	 * Keeps the now-playing bar in step with player broadcasts. Play and a song change show it;
	 * pause, completion and finish hide it. Any other command code, or -1 when none is sent,
	 * leaves it as it is. A song change also puts the new title in the bar.
	 */
	private BroadcastReceiver mNowPlayingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioPlayService.ACTION_PLAYER)) {
				int command = intent.getIntExtra("command", -1);
				switch (command) {
				case AudioPlayService.COMMAND_PLAY:
					vgBtnBar.setVisibility(View.VISIBLE);
					break;
				case AudioPlayService.COMMAND_PAUSE:
					vgBtnBar.setVisibility(View.GONE);
					break;
				case AudioPlayService.COMMAND_CHANGE:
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
	  
	/**
	 * Storage broadcasts: when the card is shared over USB, the mount message replaces the list.
	 * When the media scanner finishes, run() is called on the main thread to reload the artists.
	 */
	private BroadcastReceiver mMediaScannerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if( action.equals(Intent.ACTION_MEDIA_SHARED )) {
				mediaShared();
			} else if( action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED ) ) {
				run();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INIT: // Start Creating the list
				tvMountMSG.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				// The adapter is set only here, so the list stays empty until the first successful
				// load; notifyDataSetChanged then rebuilds the letter index from mArtistList.
				setListAdapter(mCustomAdapter);
				mCustomAdapter.notifyDataSetChanged();
				break;
			case MSG_ERROR:
				//Probably failed when getting the list.
				mediaShared();
				break;
			// Notifies first and then reloads. run() executes here on the main thread and posts
			// MSG_INIT, which notifies again once the list is refilled.
			case MSG_REFRESH:
				Log.d("tag", "Something changed. Need to refresh the list");
				mCustomAdapter.notifyDataSetChanged();
				run();
				break;
			default:
				break;
			}
		}
	};

	public void onCreate(Bundle b) {
		super.onCreate(b);
		((ZimlyApp) getApplication()).addWindow( getWindow() );

		setContentView(R.layout.listactivity);

		mArtistList = new ArrayList<Artist>();

		mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
		mCustomAdapter = new ArtistListAdapter(this, R.layout.row, mArtistList);

		TextView txNowPlaying = (TextView) findViewById(R.id.tv_nowplaying);
		face = Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
		
		vgBtnBar = (ViewGroup) findViewById(R.id.vg_btnbar);
		txSongPlaying = (TextView) findViewById(R.id.tv_songPlaying);

		txNowPlaying.setTypeface(face);

		mList = (ListView) findViewById(android.R.id.list);
		mList.setOnTouchListener(this);
		mList.setFastScrollEnabled(true);

		mFlingListener = new MediaBrowseFlingListener();
		gd = new GestureDetector(this, mFlingListener);

		tvMountMSG = (TextView) findViewById(R.id.tv_mountmsg);
		smHandler = mHandler;
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(AudioPlayService.ACTION_PLAYER);
		registerReceiver(mNowPlayingReceiver, iFilter);
		
		iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Mount and scanner broadcasts carry the volume as a file: URI in their data, and a filter
		// with no data scheme does not match intents that carry data, so without this scheme the
		// receiver would never see them.
		iFilter.addDataScheme("file");
		registerReceiver(mMediaScannerReceiver, iFilter);
		
		//Click Listener for going into play mode
		vgBtnBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(BrowseArtistList.this, AudioPlayer.class);
				startActivity(i);
			}
		});
		
		// Querying needs the card mounted. Otherwise the mount message shows at once, and the list
		// loads only if a later scan-finished broadcast arrives.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Thread thread = new Thread(this);
			thread.start();
		} else {
			mediaShared();
		}
	}
	
	public void onResume() {
		super.onResume();
		// As the other lists: the bar shows the song the player already holds.
		if (AudioPlayService.smMediaPlayer != null && AudioPlayService.smMediaPlayer.song != null) {
			txSongPlaying.setText(AudioPlayService.smMediaPlayer.song.title);
			vgBtnBar.setVisibility(View.VISIBLE);
		}
	}
	  
	public void onDestroy() {
		unregisterReceiver(mNowPlayingReceiver);
		unregisterReceiver(mMediaScannerReceiver);
		// A later instance may have replaced smHandler, so it is cleared only while it still
		// points at this activity's handler.
		if (smHandler == mHandler)
			smHandler = null;
		((ZimlyApp) getApplication()).removeWindow(getWindow());
		super.onDestroy();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, ArtistAlbumAndSongList.class);
		i.putExtra("caller", Constants.CALL_FROM_ARTIST);
		// The next screen gets the artist name and its MediaStore id, together with
		// CALL_FROM_ARTIST as the caller code.
		i.putExtra("param", mArtistList.get(position).artist);
		i.putExtra("extra", mArtistList.get(position)._id);
		startActivity(i);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_browse_list, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.quit:
				Intent finalScreen = new Intent(this, Finalizing.class);
				startActivity(finalScreen);
				stopService(new Intent(this, AudioPlayService.class));
				this.finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Called on a worker thread from onCreate, and on the main thread after a scan or MSG_REFRESH;
	 * synchronized, so two calls never fill the list at once.
	 * Any exception, including a null cursor, ends in MSG_ERROR, which shows the mount message.
	 */
	public synchronized void run() {
		try {
			Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			String[] projection = new String[] { MediaStore.Audio.Artists._ID,
					MediaStore.Audio.Artists.ARTIST,
					MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
					MediaStore.Audio.Artists.NUMBER_OF_TRACKS };

			// Get a cursor to create the Artist List
			Cursor cursor = getContentResolver().query(uri, projection, null, null,
					"artist asc");
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// adds nothing and MSG_INIT shows an empty list.
			cursor.moveToFirst();

			// Clearing first makes a reload replace the old rows instead of appending duplicates.
			mArtistList.clear();
			while (!cursor.isAfterLast()) {
				// Make a list of Artists
				long _id = cursor.getLong(0);
				String artist = cursor.getString(1);
				int albums = cursor.getInt(2);
				int songs = cursor.getInt(3);
				mArtistList.add(new Artist(_id, artist, albums, songs));
				cursor.moveToNext();
			}
			cursor.close();

			// Everything is successful and complete. Now to create the list
			mHandler.sendEmptyMessage(MSG_INIT);

		} catch (Exception e) {
			mHandler.sendEmptyMessage(MSG_ERROR);
		}
	}

	// OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch goes to the gesture detector with the fling listener; when it returns true
		// the event is consumed, and the list does not scroll or click from it.
		return gd.onTouchEvent(event);
	}

	//RowObject Artist
	private class Artist {
		public long _id;
		public String artist;
		public int albums;
		public int songs;

		public Artist(long _id, String artist, int albums, int songs) {
			this._id = _id;
			this.artist = artist;
			this.albums = albums;
			this.songs = songs;
		}
	}

	/**
	 * Renders one row per artist from mArtistList and supplies the first-letter sections the fast
	 * scroller shows.
	 */
	public class ArtistListAdapter extends ArrayAdapter<Artist> implements SectionIndexer {
		private ArrayList<Artist> mItems;
		private Context mContext;
		private int mResourceId;
		
		/**
		 * alphaIndexer maps an upper-cased first letter to the first position that holds it, and
		 * sections holds the sorted letters; both stay null until the first notifyDataSetChanged.
		 */
		HashMap<String, Integer> alphaIndexer; 
		String[] sections;

		public ArtistListAdapter(Context context, int textViewResourceId, ArrayList<Artist> items) {
			super(context, textViewResourceId, items);
			mContext = context;
			mItems = items;
			mResourceId = textViewResourceId;
		}
		
		/**
		 * Rebuilds the fast-scroll index on every data change. Each artist name must be non-null,
		 * because its upper-cased first character is the section key; an empty name gets none.
		 */
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			alphaIndexer = new HashMap<String, Integer>();
			int size = mItems.size();
			// Walking from the last row to the first lets each earlier row overwrite a letter's
			// entry, so each letter keeps its lowest position. Example: Abba, Adele, Beck gives
			// A→0 and B→2.
			for (int i = size - 1 ; i >= 0; i--) {
			    Artist elem = mItems.get(i);
			    String s = elem.artist;
			    s = s.toUpperCase();
			    if (s.length() > 0)
			        alphaIndexer.put(s.substring(0, 1), i);
			}

			Set<String> sectionLetters = alphaIndexer.keySet();

			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>();

			for (Iterator<String> it = sectionLetters.iterator(); it.hasNext();) {
			    String s = it.next();
			    sectionList.add(s);
			}

			// HashMap keys come in no fixed order, so the letters are sorted to make section i the
			// i-th letter; in the example, sections become A, B.
			java.util.Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			sectionList.toArray(sections);
		}

		/**
		 * The letter is always a key here because sections is built from alphaIndexer's keys; with
		 * the example, section 1 is B and returns position 2.
		 */
		public int getPositionForSection(int section) {
			String letter = sections[section];
			return alphaIndexer.get(letter);
		}

		/**
		 * Every position maps to section 0.
		 */
		public int getSectionForPosition(int position) {
			return 0;
		}

		public Object[] getSections() {
			return sections;
		}
		
		/**
		 * Reuses convertView when the list passes one and inflates the row layout otherwise, then
		 * fills in the name, album count and song count.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(mResourceId, null);
			}
			Artist artist = mItems.get(position);
			if (artist != null) {
				TextView tvArtist = (TextView) v.findViewById(R.id.tv_title);
				TextView tvAlbums = (TextView) v.findViewById(R.id.tv_subtitle);
				TextView tvSongs = (TextView) v.findViewById(R.id.tv_extra2 );
				tvArtist.setVisibility( View.VISIBLE );
				tvAlbums.setVisibility(View.VISIBLE);
				tvSongs.setVisibility(View.VISIBLE);
				String albums = null, songs = null;
				tvArtist.setText(artist.artist);
				// Only a count of exactly 1 takes the singular string; 0 and 2 or more take the
				// plural, as in 0 albums, 1 album, 3 albums.
				if (artist.albums == 1) {
					albums = artist.albums + " " + getText(R.string.album);
				} else {
					albums = artist.albums + " " + getText(R.string.albums);
				}
				
				if( artist.songs == 1 ) {
					songs = artist.songs + " " + getText(R.string.song);
				} else {
					songs = artist.songs + " " + getText(R.string.songs);
				}
				
				tvAlbums.setText(albums);
				tvSongs.setText(songs);

			}
			// The padding of 10 is scaled by display density, so at density 1.5 it is 15 pixels
			// top and bottom.
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    v.setPadding(0, (int) (10* dm.density ), 0, (int) (10 * dm.density ));
			
			return v;
		}
	}
	
	/**
	 * Used when storage is unavailable or reading fails; the message takes the place of both the
	 * list and the progress bar.
	 */
	private void mediaShared() {
		tvMountMSG.setVisibility(View.VISIBLE);
		mList.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}
}
