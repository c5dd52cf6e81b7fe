/*
 * Shows one video from a list passed in the intent, with its title, duration and a strip of ten
 * thumbnail frames. Prev and next move the position within the list and rebuild the screen through
 * viewUpdate, with a toast at either end. Play stops the audio service and hands the list and
 * current position to VideoPlayer. viewUpdate runs an AsyncTask that makes any missing thumbnails
 * on disk, decodes them and adds each to the strip as it arrives.
 */
package nc.zimme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Detail extends Activity implements View.OnClickListener {

	private ArrayList<Video> mVideoList;

	private TextView tvPageTitle, tvTitle, tvDuration;
	private LinearLayout linearLayout;
	private int mPosition;
	private ImageButton btnPlay, btnPrev, btnNext;

	/**
	 * One toast is reused for both end messages; each click cancels it so a stale message does not
	 * linger, and onDestroy cancels it as well.
	 */
	private Toast mToast;
	private AsyncTask<Object, Object, Object> task;

	public void onCreate(Bundle b) {
		super.onCreate(b);
		((ZimlyApp) getApplication()).addWindow( getWindow() );

		setContentView(R.layout.detail);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");

		tvPageTitle = (TextView) findViewById(R.id.tv_pagetitle);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvDuration = (TextView) findViewById(R.id.tv_duration);
		linearLayout = (LinearLayout) findViewById(R.id.vg_snapshots);
		btnPlay = (ImageButton) findViewById(R.id.btn_play);
		btnPrev = (ImageButton) findViewById(R.id.btn_prev);
		btnNext = (ImageButton) findViewById(R.id.btn_next);
		
		btnPlay.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		tvPageTitle.setTypeface(face);
		
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		Intent i = getIntent();
		mVideoList = i.getParcelableArrayListExtra("videolist");
		// The list is read from the videolist extra, and the position defaults to 0 when none is
		// passed.
		mPosition = i.getIntExtra("position", 0);
		
		viewUpdate();
	}


	protected void onResume( ) {
		super.onResume();
	}

	public void onDestroy( ) {
		super.onDestroy( );
		mToast.cancel();
		((ZimlyApp) getApplication()).removeWindow(getWindow());
	}


	//OnClickListeners
	public void onClick(View v) {
		mToast.cancel();
		if( v.equals(btnPlay) ) {
			stopService(new Intent(this, AudioPlayService.class));
			Intent i = new Intent(this, VideoPlayer.class);
			i.putExtra("videolist", mVideoList);
			i.putExtra("position", mPosition);
			startActivity(i);
		} else if( v.equals(btnPrev) ) {
			if( mPosition > 0 ) {
				mPosition--;
				viewUpdate();
			} else {
				mToast.setText(R.string.startOfList);
				mToast.show();
			}
		} else if( v.equals(btnNext)) {
			if( mPosition < mVideoList.size() - 1 ) {
				mPosition++;
				viewUpdate();
			} else {
				mToast.setText(R.string.endOfList);
				mToast.show();
			}
		}
	}

	/**
	 * Each call clears the old thumbnails, cancels the previous task and starts a new one for the
	 * current position.
	 */
	private void viewUpdate() {
		tvTitle.setText(mVideoList.get(mPosition).title);
		tvDuration.setText(Song.time2String(mVideoList.get(mPosition).duration));
		linearLayout.removeAllViews();
		if (task != null)
			task.cancel(true);

		/*
			Create thumbnail frames.<br>
			Compose the path of thumbnail and create it if it does not exist.<br>
		*/
		task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
				Video video = mVideoList.get(mPosition);
				String outputPath = "/sdcard/video_thumb/";
				File thumbDir = new File(outputPath);
				if(!(new File(outputPath)).exists())
					thumbDir.mkdir();

				for( int i = 0; i < 10; i++ ) {
					// Frame 0 is stored under the video id alone and frames 1 to 9 under the id
					// plus a suffix, so files from an earlier visit are reused and only missing
					// ones are made.
					String thumbPath = (i == 0 ? (outputPath + video._id) : (outputPath + video._id + "_" + i));
					if(!(new File(thumbPath)).exists()) {
						// Frame i is taken at (i+1) × 0.09 of the video, from 0.09 for the first
						// frame up to 0.90 for the tenth.
						float position = i * 0.09F + 0.09F;
						Log.d("tag", "" + position);
						VideoList.makeSnapshot(video.data, position, thumbPath);
					}
					//decode
					Bitmap bm = BitmapFactory.decodeFile(thumbPath);
					// The bitmap and its 1-based frame number go to onProgressUpdate on the main
					// thread.
					this.publishProgress(bm, ( i + 1 ) );
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Object... o) {
				super.onProgressUpdate( o );
				// Frames a cancelled task posted before its cancel belong to the video left behind.
				if (isCancelled())
					return;
				RelativeLayout rl = new RelativeLayout( Detail.this );		//The Parent layout
				ImageView ivSnapShot = new ImageView(Detail.this);
				ivSnapShot.setImageBitmap((Bitmap)o[0]);
				// The frame number, 1 to 10, becomes the image's id so the label can be placed
				// BELOW it; an id of 0 would leave that rule unset.
				ivSnapShot.setId(Integer.parseInt(o[1].toString()));
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
				rp.addRule( RelativeLayout.CENTER_IN_PARENT );
				rp.leftMargin = 30;
				rp.rightMargin = 30;
				rl.addView( ivSnapShot, rp );
				
				//Information
				TextView tv = new TextView( Detail.this );
				// The label shows the same fraction used for the snapshot: with a duration of
				// 1000, frame 3 gives 1000 × 0.27 = 270.
				int duration = (int) (mVideoList.get(mPosition).duration * (Integer.parseInt(o[1].toString()) * 0.09));
				tv.setText(Song.time2String( duration ));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
				lp.addRule( RelativeLayout.BELOW, ivSnapShot.getId());
				lp.leftMargin = 15;
				rl.addView( tv, lp );
				linearLayout.addView(rl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ));
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// onPostExecute runs only for a task that was not cancelled, so the progress bar
				// hides once all ten frames of the current video are in.
				findViewById(android.R.id.progress).setVisibility(View.GONE);
			}


		};
		task.execute();
	}
}
