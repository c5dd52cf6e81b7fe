/*
 * Lists videos from external storage with lazily made thumbnails and opens them for playback,
 * details or deletion. onResume and a scanner-finished broadcast both call makeList, which refills
 * mVideoList from MediaStore and starts a background task that creates missing thumbnails through
 * the native makeSnapshot, decodes them into each Video and refreshes the list. makeList, the task
 * and deleteVideo all touch that list under the activity's lock. A context menu sets mSelected and
 * header, which the delete dialog and deleteVideo read later.
 */
package nc.zimme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class VideoList extends ListActivity {
	
	/**
	 * Native method from the snapshot library loaded below; the task calls it with a ratio of 0.1
	 * to write a thumbnail for a video path to thumbFile, and does not read its int result.
	 */
	public static native int makeSnapshot(String mediafile,float ratio,String thumbFile); 
	static{
		System.loadLibrary("snapshot");
	}
	
	public static final int		MENU_DELETE	= 0;
	
	public static Uri			URI			= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Column order matters because makeList reads the cursor by index, from 0 for _ID to 5 for
	 * BOOKMARK.
	 */
	public static String[]		PROJECTION	= { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.CATEGORY, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
											MediaStore.Video.Media.BOOKMARK};

	private final int			DIALOG_CONFIRM_DELETE	= 0;

	private ListView			mList;
	private ArrayList<Video>	mVideoList;
	private CustomAdapter		mCustomAdapter;
	private ContentResolver		mContentResolver;
	/**
	 * List position of the item whose context menu was last opened; deleteVideo removes this
	 * index.
	 */
	private int					mSelected;
	/**
	 * Title of that item, shown as the context menu header and in the delete prompt.
	 */
	private String				header;
	private AsyncTask<Object, Object, Object>	asyncTask;
	
	private Typeface	face;

	private TextView	tvMountMSG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((ZimlyApp)getApplication()).addWindow(getWindow());

		setContentView(R.layout.listactivity);

		mVideoList			= new ArrayList<Video>();
		mContentResolver	= this.getContentResolver();
		mCustomAdapter		= new CustomAdapter(VideoList.this, R.layout.row_thumb, mVideoList);
		// Bind adapter to list
		mList				= (ListView) findViewById(android.R.id.list);

		tvMountMSG			= (TextView) findViewById(R.id.tv_mountmsg);

		setListAdapter(mCustomAdapter);
		// Various options of list
		mList.setCacheColorHint(0);  // for listview when scrolling
		registerForContextMenu(mList);
		
		ViewGroup vgTitlebar	= (ViewGroup)findViewById(R.id.vg_titlebar);
		TextView txSubHead	= (TextView)findViewById(R.id.tv_subhead);
		face   = Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
		
		vgTitlebar.setVisibility(View.VISIBLE);
		txSubHead.setTypeface(face);
		txSubHead.setText(R.string.header_video_library);

		tvMountMSG.setVisibility(View.GONE);
		mList.setVisibility(View.VISIBLE);

		ProgressBar pb = (ProgressBar)this.findViewById(android.R.id.progress);
		pb.setVisibility(View.GONE);
		
		////////// Register broadcast //////////
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// With a file data scheme the filter matches these storage broadcasts, which carry a file
		// URI; intents without data would not match.
		intentFilter.addDataScheme("file");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(mReceiver, intentFilter);
       
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When storage is not mounted the mount message replaces the list, yet makeList still
		// runs. A NullPointerException from it is taken as storage being unavailable, and other
		// failures are ignored.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			tvMountMSG.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			mediaShared();
		}


		try {
			makeList();
		}
		catch (NullPointerException e) {

			mediaShared();
		}
		catch (Exception e) {
		}
		
	}

	private void makeList() throws Exception {
		
		Bitmap thumbnail=null;
		long _id;
		String title;
		String category;
		String data;
		int duration;
		int bookmark;

		// Excludes paths ending in .m4v and sorts by title. If the query gives null, moveToFirst
		// throws NullPointerException, which the callers of makeList turn into the mount message.
		Cursor cursor = managedQuery(URI,PROJECTION,"_data not like '%.m4v' ",null,"title asc");
		cursor.moveToFirst();

		// The same list backs the adapter, so it is cleared and refilled in place. The task of an
		// earlier call is cancelled first, and the list is refilled under the lock its loop holds.
		if (asyncTask != null)
			asyncTask.cancel(true);

		synchronized (this) {
			mVideoList.clear();

			while (!cursor.isAfterLast()) {

				_id			= cursor.getLong(0);
				title		= cursor.getString(1);
				category	= cursor.getString(2);
				data		= cursor.getString(3);
				// Duration is kept in whole seconds, so 95400 ms becomes 95.
				duration	= cursor.getInt(4)/1000;
				bookmark	= cursor.getInt(5);
			
				// Every Video starts with a null thumbnail, so the adapter shows a progress bar
				// for it until the task fills it in.
				mVideoList.add(new Video(_id,title,category,thumbnail,data,duration,bookmark));
				cursor.moveToNext();
			}
		}
		
		asyncTask	=
 new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				
				BitmapFactory.Options option=new BitmapFactory.Options();
				// Decodes at a quarter of each dimension, one sixteenth of the pixels, which keeps
				// the bitmaps small.
				option.inSampleSize=4;
				
				String thumbDir="/sdcard/video_thumb/";
				File fDir=new File(thumbDir);
				
				// Thumbnails are cached by video id in this directory, so a later pass reuses the
				// file instead of calling makeSnapshot again; mkdir creates only the last
				// directory level.
				if(!new File(thumbDir).exists())
					fDir.mkdir();
				
				// The activity's lock, the one that makeList and deleteVideo take to change the list.
				synchronized (VideoList.this) {

					for (Video video : mVideoList) {
						
						// A cancelled task stops here, so a new makeList does not wait for the rest.
						if (isCancelled())
							break;
						
						String thumbPath=thumbDir+video._id;
						
						if(!new File(thumbPath).exists())
							makeSnapshot(video.data,0.1F,thumbPath);
							
						// If no file was written, decodeFile returns null and the row keeps its
						// progress bar.
						video.thumbnail=BitmapFactory.decodeFile(thumbPath,option);
						
						// Each thumbnail triggers onProgressUpdate on the UI thread, which redraws
						// the list.
						publishProgress();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Object... values)
			{
				super.onProgressUpdate(values);
				mCustomAdapter.notifyDataSetChanged();
			}
		};
		
		// doInBackground runs off the UI thread and holds the activity's lock for its whole loop,
		// so a deleteVideo issued meanwhile waits until the loop ends or sees the cancellation.
		asyncTask.execute();
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		stopService(new Intent(this,AudioPlayService.class));

		Intent intent = new Intent(this,VideoPlayer.class);
		intent.putExtra("videolist", mVideoList);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		Log.d("tag", "onDestroy called");
		
		// Cancelling makes the task's loop stop at its next isCancelled check.
		if (asyncTask != null)
			asyncTask.cancel(true);
		
		unregisterReceiver(mReceiver);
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

		boolean ret;

		switch (item.getItemId()) {
		case R.id.quit:
			startActivity(new Intent(this, Finalizing.class));
			stopService(new Intent(this,AudioPlayService.class)); 
			this.finish();
			ret = true;

		    break;
		default:
			ret = super.onOptionsItemSelected(item);

			break;
		}

		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Stored because the dialog and deleteVideo run later and get no menu info of their own.
		mSelected = info.position;

		header = mVideoList.get(mSelected).title;

		menu.setHeaderTitle(header);

		menu.add(0, MENU_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		super.onContextItemSelected(item);

		switch (item.getItemId()) {
		case MENU_DELETE:
			// Removing the dialog first makes showDialog call onCreateDialog again, so the prompt
			// names the item just selected rather than one chosen earlier.
			removeDialog(DIALOG_CONFIRM_DELETE);
			showDialog(DIALOG_CONFIRM_DELETE);

			break;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			// The {name} placeholder in the prompt string is replaced with the selected title.
			String msg = getString(R.string.dialog_confirm_delete).replace("{name}", header);
			dialog = new AlertDialog.Builder(this).
					setMessage(msg).
					setCancelable(false).
					setPositiveButton(R.string.dialog_confirm_delete_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// A toast with one of four random phrases confirms the deletion;
							// nothing is shown when deleteVideo returns false.
							if (deleteVideo()) {
								String msg = VideoList.this.getString(ZimlyApp.randomPhrase(new int[] {
										R.string.alert_video_deleted_01,
										R.string.alert_video_deleted_02,
										R.string.alert_video_deleted_03,
										R.string.alert_video_deleted_04
									}));

								TextView tvAlert = (TextView)LayoutInflater.from(VideoList.this).inflate(R.layout.tv_alert, null);
								tvAlert.setTypeface(face);
								tvAlert.setText(msg);
								Toast toast = new Toast(VideoList.this);
								toast.setView(tvAlert);
								toast.setDuration(Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					}).
					setNegativeButton(R.string.dialog_confirm_delete_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();

			break;
		}

		return dialog;
	}

	private boolean deleteVideo() {
		// The file is deleted first, the MediaStore row only after that succeeds, and the list
		// entry only after at least one row is removed.
		Video video		= mVideoList.get(mSelected);
		String path		= video.data;

		File file = new File(path);

		if (file.delete()) {
			String condition = MediaStore.Video.Media._ID + " = " + video._id;
			int del = mContentResolver.delete(URI, condition, null);

			if (del > 0){
				// Taken under the activity's lock, so the thumbnail task's loop never sees the
				// list change while it iterates.
				synchronized(this) {
					mVideoList.remove(mSelected); // remove the currently selected item
				}

				mCustomAdapter.notifyDataSetChanged();

				return true;
			}

		} else {
			Log.d("tag", "Oops... couldn't delete the file");
		}

		return false;
	}

	private class CustomAdapter extends ArrayAdapter<Video> {

		private Context				mContext;
		private ArrayList<Video>	mItems;
		private int					mResourceId;

		public CustomAdapter(Context context, int textViewResourceId, ArrayList<Video> items) {

			super(context, textViewResourceId, items);

			mContext	= context;
			mItems		= items;
			mResourceId	= textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Rows are recycled: a convertView is refilled in place, so each visible field is
			// reset below, including the hidden now-playing icon.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(mResourceId, null);

			}

			Video video = mItems.get(position);

			if(video != null) {

				TextView tvTitle		= (TextView) 	v.findViewById(R.id.tv_title);
				TextView tvSubtitle		= (TextView) 	v.findViewById(R.id.tv_subtitle);
				ImageView ivThumb		= (ImageView)	v.findViewById(R.id.iv_thumb);
				ImageButton btnDetail	= (ImageButton)	v.findViewById(R.id.btn_detail);
				ImageView icNowPlaying	= (ImageView)	v.findViewById(R.id.ic_nowplaying);
				View pbLoading			= 				v.findViewById(android.R.id.progress);

				icNowPlaying.setVisibility(View.GONE);

				btnDetail.setVisibility(View.VISIBLE);
				// Not focusable, so the row itself still receives list item clicks.
				btnDetail.setFocusable(false);
				// The click handler reads the position from the tag, so it follows the row's
				// current position when the view is reused.
				btnDetail.setTag(new Integer(position));
				btnDetail.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						int position = (Integer)v.getTag();

						Intent intent = new Intent(VideoList.this, Detail.class);
						intent.putExtra("videolist", mVideoList);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});

				tvTitle.setText(video.title);
				tvSubtitle.setText(Song.time2String(video.duration));
				
				// A row shows its thumbnail once the task has decoded it, and a progress bar until
				// then.
				if(video.thumbnail!=null)
				{
					pbLoading.setVisibility(View.GONE);
					ivThumb.setVisibility(View.VISIBLE);
					ivThumb.setImageBitmap(video.thumbnail);
				}
				else
				{
					 ivThumb.setVisibility(View.GONE);
					 pbLoading.setVisibility(View.VISIBLE);
				}

			}

			// the view must be returned to our activity
			return v;
		}
	}

	/**
	 * Swaps the list for the mount message; shown while storage is shared or when building the
	 * list fails with NullPointerException.
	 */
	private void mediaShared()
	{	
		tvMountMSG.setVisibility(View.VISIBLE);
		mList.setVisibility(View.GONE);

	}
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// Shared storage hides the list at once. When the media scanner finishes, the list is
    		// rebuilt and shown again, unless makeList throws NullPointerException, which shows
    		// the message instead.
    		if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
    			mediaShared();
    		} else if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
    			try {
    				makeList();
    				tvMountMSG.setVisibility(View.GONE);
    				mList.setVisibility(View.VISIBLE);
    			}
    			catch(NullPointerException e){
    				mediaShared();
    			}
    			catch(Exception e) {
    			}
				

    		}    		
    	}
    };
    

}
