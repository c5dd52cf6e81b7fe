/*
 * Plays videos on a SurfaceView, either one item of a list passed in the launching intent or a
 * single item read from the intent's content URI. onResume registers the surface callback,
 * surfaceCreated calls prepare, and prepare picks the Video, may offer to resume from its
 * bookmark, then resets and prepares the player on a worker thread that waits on the activity's
 * monitor until the dialog notifies it. onPrepared sizes the surface, seeks to mCurrentPosition,
 * starts playback when isPlaying is set and parses subtitles in the background. A main-thread
 * Handler drives the periodic work: progress every second, caption lookups every 250 ms, hiding
 * the bars after 4 s, delayed scrub seeks and held-button skipping every 100 ms.
 * ExtendedMediaPlayer ties start, pause and seekTo to those messages, and the fields mPosition,
 * mCurrentPosition and isPlaying are shared by prepare, the gesture handlers and the lifecycle
 * callbacks.
 */
package nc.zimme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Play video using android's MediaPlayer
 */
public class VideoPlayer extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnKeyListener {

    /**
     * Item being played, taken from mVideoList or built from the content URI in prepare, and saved
     * by onSaveInstanceState.
     */
    private Video mVideo;
    private Subtitle mSubtitle;
    /**
     * Index into mVideoList; playNext and playPrev step it, and a value outside the list finishes
     * the activity.
     */
    private int mPosition;
    /**
     * Scrub target in milliseconds, computed by onScroll and applied when MSG_SEEKINGTIMER fires.
     */
    private int mNewPosition;
    /**
     * Position in milliseconds that onPrepared seeks to after the next prepare.
     */
    private int mCurrentPosition;
    /**
     * Player duration in milliseconds; Video.duration is in seconds, which is why prepare
     * multiplies it by 1000 before comparing it with the bookmark.
     */
    private int mDuration;
    /**
     * Set by the overridden start and cleared by pause; prepare uses it to decide whether to offer
     * resuming, and onPrepared uses it to decide whether to start.
     */
    private boolean isPlaying;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mHolder;
    private SurfaceView mPreview;
    private ArrayList<Video> mVideoList;
    private SeekBar sbSeek;
    private ImageButton btnScreen;
    private ImageButton btnPrev;
    private ImageButton btnPlay;
    private ImageButton btnNext;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvPlayedTime;
    private TextView tvRemainingTime;
    private TextView tvSeekChange;
    private ViewGroup vgControlbar;
    private ViewGroup vgTopbar;
    private ViewGroup vgProgress;
    /**
     * True stretches the surface to the whole display; false keeps the video's aspect ratio in
     * screenChange.
     */
    private boolean mIsfullscreen;
    private DisplayMetrics mDM;
    private GestureDetector gd;
    /**
     * Whether the last headset broadcast reported a plugged headset; an unplug pauses only when
     * this is true.
     */
    private boolean wasPlug = false;
    /**
     * Reason given to pause(String); a plug-in resumes only when the last pause came from removing
     * the headset.
     */
    private String pauseCalledBy;
    /**
     * Marks a prev/next press as a hold rather than a tap; set by MSG_PRESS_HOLD, MSG_FFWD or
     * MSG_RWD once 200 ms have passed.
     */
    private boolean isPressHold;
    /**
     * Whether the video was playing when the headset was pulled out, so plugging it back in can
     * resume it.
     */
    private boolean wasPlaying;
    
    /**
     * Dialog ids for showDialog and onCreateDialog: the resume question and the fatal playback
     * error.
     */
    private static final int DIALOG_YES_NO_MESSAGE = 0;
    private static final int DIALOG_ERROR_MESSAGE = 1;
    /**
     * Message codes handled by mHandler; the delayed and repeating ones are removed by code
     * elsewhere to cancel them.
     */
    private static final int MSG_VIEWUPDATE = 0;
    private static final int MSG_DISAPPEAR = 1;
    private static final int MSG_SEARCHCAPTION = 2;
    private static final int MSG_SEEKINGTIMER = 3;
    private static final int MSG_PRESS_HOLD  = 4;
    private static final int MSG_FFWD  = 5;
    private static final int MSG_RWD  = 6;
    private static final int MSG_ERROR = 7;
    
    /**
     * Milliseconds of seek per pixel of horizontal drag; a 20 px drag moves the target by 30000
     * ms.
     */
    private static final int SCRUB_MULTIPLIER = 1500;
    /**
     * Distances in pixels; the velocity threshold is in pixels per second, the unit
     * GestureDetector reports for flings.
     */
    private static final int SWIPE_MIN_DISTANCE = 400;
    private static final int SWIPE_MAX_OFF_PATH = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 400;
    

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during playback; the overridden pause clears this flag and start
        // sets it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.videoplayer);

        vgControlbar = (ViewGroup) findViewById(R.id.vg_controlbar);
        vgTopbar = (ViewGroup) findViewById(R.id.vg_topbar);
        mPreview = (SurfaceView) findViewById(R.id.surface);
        sbSeek = (SeekBar) findViewById(R.id.sb_seek);
        btnScreen = (ImageButton) findViewById(R.id.btn_screen);
        btnPrev = (ImageButton) findViewById(R.id.btn_video_prev);
        btnPlay = (ImageButton) findViewById(R.id.btn_video_play);
        btnNext = (ImageButton) findViewById(R.id.btn_video_next);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSubtitle = (TextView) findViewById(R.id.tv_subtitle);
        tvPlayedTime = (TextView) findViewById(R.id.tv_playedtime);
        tvRemainingTime = (TextView) findViewById(R.id.tv_remainingtime);
        tvSeekChange = (TextView) findViewById(R.id.tv_seekChange);
        vgProgress = (ViewGroup) findViewById(R.id.vg_loading);

        gd = new GestureDetector(gestureListener);

        // initialise Subtitle class
        mSubtitle = new Subtitle();
        
        // The subclass makes every start, pause and seek refresh the play button, the progress
        // views and the captions.
        mMediaPlayer = new ExtendedMediaPlayer();
        sbSeek.setThumbOffset(2);
        

        mDM = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDM);

        mIsfullscreen = false;

        Intent intent = getIntent();

        // Video list and position passed with the intent
        mVideoList = intent.getParcelableArrayListExtra("videolist");
        // Missing extra defaults to the first item of the list.
        mPosition = intent.getIntExtra("position", 0);
        
        // A recreated activity restores the video and position but leaves isPlaying false, so it
        // neither asks about resuming nor starts playing by itself.
        if (savedInstanceState != null) {
            isPlaying = false;
            mCurrentPosition = savedInstanceState.getInt("mCurrentPosition", 0);
            mVideo = savedInstanceState.getParcelable("mVideo");
            Log.d("tag", "saved not null " + mCurrentPosition);
        } else {
            isPlaying = true;
            mCurrentPosition = 0;
            Log.d("tag", "saved null");
        }

        sbSeek.setOnSeekBarChangeListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        // Any player error shows the error dialog, whose only button finishes the activity;
        // returning true tells the player the error was handled.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showDialog(DIALOG_ERROR_MESSAGE);
                return true;
            }
        });
        btnPlay.setOnClickListener(this);
        btnScreen.setOnClickListener(this);
        vgControlbar.setOnTouchListener(this);
        vgTopbar.setOnTouchListener(this);

        // A video opened from a URI has no list to step through, so prev/next are hidden;
        // otherwise they get the touch and key handlers that tell taps from holds.
        if (intent.getData() != null) {
            // Video have been opened with an Intent
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        } else {
            btnPrev.setOnTouchListener(this);
            btnNext.setOnTouchListener(this);
            btnPrev.setOnKeyListener(this);
            btnNext.setOnKeyListener(this);
        }

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering here delivers the current
        // headset state at once and initialises wasPlug; the receiver is unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, intentFilter);

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback is added on every resume because onSaveInstanceState removes it;
        // surfaceCreated then starts preparing again.
        mHolder = mPreview.getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
    }

    /** implement SurfaceHolder.Callback */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("tag", "surfaceCreated");
        // The display is attached before prepare so decoded frames go to this surface.
        mMediaPlayer.setDisplay(holder);
        prepare(mPosition);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("tag", "surfaceChanged");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("tag", "surfaceDestroyed");
    }

    /** If exists, call resuming dialog */
    public void prepare(final int position) {
        // Stops MSG_SEARCHCAPTION from looking up captions until the new item's subtitles have
        // been parsed.
        mSubtitle.isPrepared = false;
        // Loading indicator stays visible until onPrepared hides it.
        vgProgress.setVisibility(View.VISIBLE);

        // Clicking on the video from the video list
        if (mVideoList != null) {
            // position must be a valid index here; playNext and playPrev check the range before
            // calling.
            mVideo = mVideoList.get(position);
        } else {
            // Video opened with an android intent
            Uri uri = getIntent().getData();
            // The column indexes below rely on VideoList.PROJECTION listing id, title, category,
            // data, duration and bookmark in that order.
            Cursor cursor = managedQuery(uri, VideoList.PROJECTION, null, null, null);
            cursor.moveToFirst();
            Long _id = cursor.getLong(0);
            String title = cursor.getString(1);
            String category = cursor.getString(2);
            String data = cursor.getString(3);
            // Converts the stored milliseconds to seconds to match Video.duration; the bookmark
            // stays in milliseconds.
            int duration = cursor.getInt(4) / 1000;
            int bookmark = cursor.getInt(5);
            mVideo = new Video(_id, title, category, null, data, duration, bookmark);
            cursor.close();
        }

        int resumingTime = 60000; // 1min

        // Resuming is offered only when the bookmark is more than a minute from both ends; with a
        // 600 s video, a bookmark of 90000 ms asks (60000 < 90000 < 540000), while 30000 ms plays
        // from mCurrentPosition without asking.
        if (isPlaying && mVideo.bookmark > resumingTime
                && mVideo.bookmark < (mVideo.duration * 1000) - resumingTime) {
            // Removed first, so the dialog is built again with this video's bookmark.
            removeDialog(DIALOG_YES_NO_MESSAGE);
            showDialog(DIALOG_YES_NO_MESSAGE);
        }

        // Runs off the main thread because it may block in wait() until a dialog button or
        // dismissal calls notify on the same monitor; it tests the same condition as above, so it
        // waits only when the dialog was shown.
        new Thread(new ExtendedRunnable(resumingTime) {
            public void run() {
                try {
                    int resumingTime = (Integer) params[0];

                    // wait for the answer of the resuming dialog
                    if (isPlaying && mVideo.bookmark > resumingTime
                            && mVideo.bookmark < (mVideo.duration * 1000) - resumingTime) {
                        synchronized (VideoPlayer.this) {
                            VideoPlayer.this.wait();
                        }
                    }

                    // reset returns the player to idle so a new data source can be set for each
                    // item; any exception posts MSG_ERROR so the error dialog is shown from the
                    // main thread.
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(mVideo.data);
                    mMediaPlayer.prepare();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } catch (Exception e) {
                    Log.d("tag", e.toString());
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }

    /** implement OnPreparedListener */
    public void onPrepared(MediaPlayer mp) {
        // Video width and height are known only once the player is prepared, so the surface is
        // sized here.
        screenChange();
        // mCurrentPosition is 0 for a fresh item, the saved position after recreation, the
        // bookmark if the user chose to resume, or the position kept by the screen-size toggle or
        // by onPause.
        mp.seekTo(mCurrentPosition);
        tvTitle.setText(mVideo.title);
        mDuration = mMediaPlayer.getDuration();
        tvSubtitle.setText(""); // clean subtitle display
        appearBars();
        // The seek bar counts milliseconds, so its progress values go straight to seekTo.
        sbSeek.setMax(mDuration);
        mHandler.sendEmptyMessage(MSG_VIEWUPDATE);
        vgProgress.setVisibility(View.GONE);

        // Left paused after recreation, since onCreate set isPlaying false.
        if (isPlaying) {
            mMediaPlayer.start();
        }

        // extract/update subtitles in another thread
        new Thread(new Runnable() {
            public void run() {
                mSubtitle.parsing(mVideo.data);
                mHandler.sendEmptyMessage(MSG_SEARCHCAPTION);
            }
        }).start();
    }

    /** implement OnCompletionListener */
    public void onCompletion(MediaPlayer mp) {
        // Drops a pending caption lookup before the player finishes or switches to the next item.
        mHandler.removeMessages(MSG_SEARCHCAPTION);

        if (mVideoList == null) {
            finish(); // finish video player, see OnCreate intent.getData()
        } else {
            playNext();
        }
    }

    /** implement OnErrorListener */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Maps the two known error codes to toast text; any other code shows an empty toast.
        // Returning false reports the error as unhandled, which lets the player go on to call its
        // completion listener.
        String msg = "";

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                msg = "UNKNOWN FILE";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                msg = "SERVER DIED";
                break;
        }

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();

        try {
            Thread.sleep(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("tag", "onSaveInstanceState ");
        // Pausing clears isPlaying and the screen-on flag; the callback is removed so the surface
        // is not re-attached to this player.
        mMediaPlayer.pause();
        mHolder.removeCallback(this);

        // Position is stored in milliseconds and read back by onCreate into mCurrentPosition.
        outState.putInt("mCurrentPosition", mMediaPlayer.getCurrentPosition());
        outState.putParcelable("mVideo", mVideo);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("tag", "onPause ");
        // Order matters: pause, then keep the current position and write it as the bookmark, then
        // stop. After stop, the next resume goes through surfaceCreated and prepare again, and
        // onPrepared seeks back to the kept position.
        mMediaPlayer.pause();
        // Kept so onPrepared can seek back to it after the player is prepared again.
        mCurrentPosition = mMediaPlayer.getCurrentPosition();
        remembering();
        mMediaPlayer.stop();
    }

    /**
     * Writes the player's current position as the BOOKMARK of the MediaStore row whose id is
     * mVideo._id; prepare later compares this bookmark to decide whether to offer resuming. Called
     * before leaving or switching items.
     */
    private void remembering() {
        // remembering videos - ID from MediaStore
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        uri = ContentUris.withAppendedId(uri, mVideo._id);

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.VideoColumns.BOOKMARK, mMediaPlayer.getCurrentPosition());

        getContentResolver().update(uri, cv, null, null);
    }

    @Override
    protected void onDestroy() {
        Log.d("tag", "onDestroy ");
        // Pending messages are removed so none of them reaches the player after it is released
        // below.
        mHandler.removeMessages(MSG_SEARCHCAPTION);
        mHandler.removeMessages(MSG_VIEWUPDATE);
        mHandler.removeMessages(MSG_DISAPPEAR);
        super.onDestroy();
        if (mMediaPlayer != null) {
            // Released and set to null; the caption case in mHandler checks for null before using
            // the player.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        unregisterReceiver(mReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener,
                PhoneStateListener.LISTEN_NONE);
    }

    // back button exit 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        // First Back hides visible bars, a second Back finishes; Back is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (vgControlbar.getVisibility() != View.GONE) {
                disappearBars();
            } else {
                finish(); // quit application by back button
            }
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            Log.d("tag", "power");
            ret = super.onKeyDown(keyCode, event);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Click on play/pause button and screen size button *
     */
    public void onClick(View v) {
        // Every click restarts the 4 s timer that hides the bars.
        resetDisplayTime();

        if (v.equals(btnPlay)) {
            // Toggles playback; the overridden start and pause update the button image and timers.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            } else {
                mMediaPlayer.start();
            }

        } else if (v.equals(btnScreen)) {
            // Current position is kept before the size toggle, as a later prepare seeks to
            // mCurrentPosition.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            mIsfullscreen = !mIsfullscreen;

            if (mIsfullscreen) {
                btnScreen.setImageResource(R.drawable.btn_vid_full);
            } else {
                btnScreen.setImageResource(R.drawable.btn_vid_wide);
            }

            screenChange();
        }
    }

    /** implement OnSeekBarChangeListener */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress from MSG_VIEWUPDATE also fires this callback; ignoring those calls stops
        // seekTo, which posts MSG_VIEWUPDATE, from feeding back into itself.
        if (fromUser) {
            mMediaPlayer.seekTo(progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        resetDisplayTime();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    
    /**
     * D-pad center on prev/next: key down schedules MSG_FFWD or MSG_RWD after 200 ms. Releasing
     * the key before it fires cancels it and skips to the next or previous item; once it has fired
     * it repeats every 100 ms and sets isPressHold, so the release just cancels the repeat without
     * skipping.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if ((v.equals(btnNext) || v.equals(btnPrev)) 
                    && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (v.equals(btnNext)) {
                    mHandler.sendEmptyMessageDelayed(MSG_FFWD, 200);
                    return true;
                } else if (v.equals(btnPrev)) {
                    mHandler.sendEmptyMessageDelayed(MSG_RWD, 200);
                    return true;
                }
            }
            else if ((v.equals(btnNext) || v.equals(btnPrev)) 
                    && event.getAction() == KeyEvent.ACTION_UP
                    && isPressHold) 
            {
                isPressHold = false;
                
                if (v.equals(btnNext)) {
                    mHandler.removeMessages(MSG_FFWD);
                    return true;
                } else if (v.equals(btnPrev)) {
                    mHandler.removeMessages(MSG_RWD);  
                    return true;
                }
            }
            else if ((v.equals(btnNext) || v.equals(btnPrev))
                    &&  event.getAction() == KeyEvent.ACTION_UP) {
                isPressHold = false;
                
                if (v.equals(btnNext)) {
                    mHandler.removeMessages(MSG_FFWD);
                    playNext();
                    return true;
                } else if (v.equals(btnPrev)) {
                    mHandler.removeMessages(MSG_RWD);
                    playPrev();
                    return true;
                } else {
                    mHandler.sendEmptyMessage(MSG_VIEWUPDATE);
                }  
            }
        }

        return false;
    }

    /**
     * Touch on prev/next: down schedules MSG_PRESS_HOLD after 200 ms. After that, each move event
     * steps 1 s forward or back; an up after a hold only clears the flag, while an up before 200
     * ms cancels the pending message and skips items. On the bar containers, down and move events
     * are consumed and restart the hide timer.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if ((v.equals(btnNext) || v.equals(btnPrev))
                && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            mHandler.sendEmptyMessageDelayed(MSG_PRESS_HOLD, 200);
        } 
        else if ((v.equals(btnNext) || v.equals(btnPrev))
                && event.getAction() == MotionEvent.ACTION_MOVE
                && isPressHold)
        {
            if (v.equals(btnNext)) {
                fastforward();
                resetDisplayTime();
                mHandler.sendEmptyMessageDelayed(MSG_VIEWUPDATE, 0);
                return true;
            } else if (v.equals(btnPrev)) {
                rewind();
                resetDisplayTime();
                mHandler.sendEmptyMessageDelayed(MSG_VIEWUPDATE, 0);
                return true;
            }
            
        } 
        else if ((v.equals(btnNext) || v.equals(btnPrev))
                && event.getAction() == MotionEvent.ACTION_UP
                && isPressHold) 
        {
            isPressHold = false;
        } 
        else if ((v.equals(btnNext) || v.equals(btnPrev))
                && event.getAction() == MotionEvent.ACTION_UP)
        {
            if (v.equals(btnNext)) {
                mHandler.removeMessages(MSG_PRESS_HOLD);
                isPressHold = false;
                playNext();
                return true;
            } else if (v.equals(btnPrev)) {
                mHandler.removeMessages(MSG_PRESS_HOLD);
                isPressHold = false;
                playPrev();
                return true;
            }  
        }
        
        // Consuming these events keeps touches on the bars from reaching the activity's
        // onTouchEvent, so they don't toggle the bars through the gesture detector.
        boolean ret = (v.equals(vgControlbar) 
                || v.equals(vgTopbar)
                || v.equals(sbSeek)
                )
                && (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_MOVE)
                ? true : false;

        if (ret) {
            resetDisplayTime();
        }

        return ret;
    }

    /** Forward touch events to the gesture detector */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("tag", "onTouchEvent");
        // The activity receives only touches that no view consumed, that is touches on the video
        // area; the detector turns them into tap, scroll and fling callbacks.
        gd.onTouchEvent(event);
        return false;
    }

    /**
     * Steps forward 1 s; with a 100000 ms video, 98500 becomes 99500, while at 99500 (not below
     * 99000) nothing moves. mCurrentPosition follows so a later prepare resumes here.
     */
    private void fastforward() {
        int newPosition = mMediaPlayer.getCurrentPosition();

        if (newPosition < mDuration - 1000) {
            newPosition += 1000;
            if (newPosition > mDuration) {
                newPosition = mDuration - 1000;
            }
            mMediaPlayer.seekTo(newPosition);
            mCurrentPosition = newPosition;
        }
    }

    /**
     * Steps back 1 s; 1500 becomes 500, while positions of 1000 ms or less stay where they are.
     */
    private void rewind() {
        int newPosition = mMediaPlayer.getCurrentPosition();
        if (newPosition > 1000) {
            newPosition -= 1000;
            if (newPosition < 0) {
                newPosition = 0;
            }
            mMediaPlayer.seekTo(newPosition);
            mCurrentPosition = newPosition;
        }
    }

    private void playPrev() {
        // More than 6 s into the item restarts it instead of going back; at 7000 ms it seeks to 0,
        // at 4000 ms it moves to the previous index.
        if (mMediaPlayer.getCurrentPosition() > 6000) {
            mMediaPlayer.seekTo(0);
        } else {
            mPosition--;
            if (mPosition < 0) {
                finish();

            } else {
                // The current item's bookmark is saved before switching; mCurrentPosition 0 and
                // isPlaying true make the new item start from the beginning unless its resume
                // dialog is accepted.
                remembering();
                mCurrentPosition = 0;
                mMediaPlayer.pause();
                isPlaying = true;
                prepare(mPosition);
            }
        }
    }

    private void playNext() {
        // The index is advanced even when the activity then finishes.
        mPosition++;
        // Stepping past the last item, or past a video opened from a URI with no list, closes the
        // player.
        if (mVideoList == null || mPosition > mVideoList.size() - 1) {
            finish();

        } else {
            remembering();
            mCurrentPosition = 0;
            mMediaPlayer.pause();
            isPlaying = true;
            prepare(mPosition);
        }
    }

    private void appearBars() {
        vgControlbar.setVisibility(View.VISIBLE);
        vgTopbar.setVisibility(View.VISIBLE);
        // Lifts the captions above the control bar (its height plus 7 px) so the bar doesn't cover
        // them.
        tvSubtitle.setPadding(0, 0, 7, vgControlbar.getHeight() + 7);
        resetDisplayTime();
    }

    /**
     * Bars are set GONE only when the fade-out ends; hiding them at once would cut the animation
     * short. Only the bottom bar's animation carries this listener, and it hides both bars.
     */
    private Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            vgControlbar.setVisibility(View.GONE);
            vgTopbar.setVisibility(View.GONE);
            tvSubtitle.setPadding(0, 0, 7, 7);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    private void disappearBars() {
        // Cancels a pending auto-hide so the fade does not start twice.
        mHandler.removeMessages(MSG_DISAPPEAR);

        Animation disappearUp = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        Animation disappearDown = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        vgControlbar.startAnimation(disappearDown);
        vgTopbar.startAnimation(disappearUp);

        // hide the bars once the fade out has finished
        disappearDown.setAnimationListener(mAnimListener);
    }

    /**
     * Replaces any pending hide, so the bars disappear 4 s after the last interaction.
     */
    private void resetDisplayTime() {
        mHandler.removeMessages(MSG_DISAPPEAR);
        mHandler.sendEmptyMessageDelayed(MSG_DISAPPEAR, 4000);
    }

    /**
     * Fits the surface to the display while keeping the video's ratio, unless fullscreen stretches
     * it. On an 800x480 display (ratio 1.667), a 640x360 video (1.778) gets width 800 and height
     * 800*360/640 = 450; a 480x360 video (1.333) gets height 480 and width 480*480/360 = 640.
     */
    private void screenChange() {
        ViewGroup.LayoutParams param = mPreview.getLayoutParams();
        int height = mMediaPlayer.getVideoHeight();
        int width = mMediaPlayer.getVideoWidth();

        try {
            float videoRatio = (float) width / (float) height;
            float deviceRatio = (float) mDM.widthPixels / (float) mDM.heightPixels;

            if (mIsfullscreen) {
                param.height = mDM.heightPixels;
                param.width = mDM.widthPixels;
            } else if (deviceRatio > videoRatio) {
                param.height = mDM.heightPixels;
                param.width = (mDM.heightPixels * width) / height;
            } else {
                param.width = mDM.widthPixels;
                param.height = (mDM.widthPixels * height) / width;
            }

            Log.d("tag", "h:" + param.height + " w:" + param.width);
            mPreview.setLayoutParams(param);
        } catch (java.lang.ArithmeticException e) {
            Log.d("tag", e.toString());
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Headset events are ignored unless the auto-stop preference is on (default true).
            boolean isAutoPause = ZimlyApp.mPrefs.getBoolean(getString(R.string.prefs_key_headset_auto_stop), true);

            if (action.equals(Intent.ACTION_HEADSET_PLUG) && isAutoPause) {
                if (intent.getExtras().getInt("state") == 0) {
                    // state 0 = unplugged
                    if (wasPlug) {
                        // Plugging back in resumes only a video that this unplug paused.
                        wasPlaying = mMediaPlayer.isPlaying();
                        // Recording the reason lets the plug-in branch tell this pause from
                        // others.
                        pause(Constants.PAUSE_BY_HEADSET_REMOVED);
                    }
                    wasPlug = false;
                } else {
                    // Resume also requires the auto-resume preference (default true) and that the
                    // last pause came from the unplug.
                    wasPlug = true;
                    boolean isAutoResume = ZimlyApp.mPrefs.getBoolean(getString(R.string.prefs_key_headset_auto_resume),
                            true);

                    if (wasPlaying && isAutoResume && pauseCalledBy == Constants.PAUSE_BY_HEADSET_REMOVED) {
                        mMediaPlayer.start();
                    }
                }
            }
        }
    };

    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
        }
    };

    /**
     * Created on the main thread, so every case runs there; worker threads post MSG_ERROR and
     * MSG_SEARCHCAPTION to reach the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_DISAPPEAR:
                    disappearBars();
                    break;

                case MSG_SEARCHCAPTION:
                    // Looks up the caption every 250 ms while playing; the loop stops on pause and
                    // is restarted by the overridden start and seekTo.
                    if (mSubtitle.hasSubtitle && mSubtitle.isPrepared && mMediaPlayer != null) {
                        String caption = mSubtitle.searchCaption(mMediaPlayer.getCurrentPosition(),
                                mDuration);
                        tvSubtitle.setText(caption);
                        if (mMediaPlayer.isPlaying()) {
                            sendEmptyMessageDelayed(MSG_SEARCHCAPTION, 250);
                        }
                    }
                    break;

                case MSG_VIEWUPDATE:
                    int currentPosition = mMediaPlayer.getCurrentPosition();
                    sbSeek.setProgress(currentPosition); // progress bar
                    // time2String is given seconds; with a 125000 ms duration at 5000 ms, played
                    // shows 5 s and remaining 120 s.
                    tvPlayedTime.setText(Song.time2String(currentPosition / 1000));
                    tvRemainingTime.setText("-"
                            + Song.time2String((mDuration - currentPosition) / 1000));

                    // Reschedules itself every second only while playing; the overridden pause
                    // also removes any pending update.
                    if (mMediaPlayer.isPlaying()) {
                        sendEmptyMessageDelayed(MSG_VIEWUPDATE, 1000);
                        btnPlay.setImageResource(R.drawable.btn_video_pause);

                    } else {
                        btnPlay.setImageResource(R.drawable.btn_video_play);
                    }
                    break;

                case MSG_SEEKINGTIMER:
                    // Applies the scrub target once the finger has paused for 200 ms and resumes
                    // playback, even if the video was paused before the scrub.
                    mMediaPlayer.seekTo(mNewPosition);
                    mMediaPlayer.start();
                    btnPlay.setImageResource(R.drawable.btn_video_pause);
                    mHandler.sendEmptyMessage(MSG_VIEWUPDATE);
                    tvSeekChange.setVisibility(View.GONE);
                    break;
                    
                case MSG_PRESS_HOLD:
                    isPressHold = true;
                    break;
                    
                // Repeats every 100 ms while held, each step moving 1 s, so holding moves through
                // the video at ten times normal speed.
                case MSG_FFWD:
                    isPressHold = true;
                    resetDisplayTime();
                    fastforward();
                    mHandler.sendEmptyMessage(MSG_VIEWUPDATE);
                    mHandler.sendEmptyMessageDelayed(MSG_FFWD, 100);
                    break;
                    
                case MSG_RWD:
                    isPressHold = true;
                    resetDisplayTime();
                    rewind();
                    mHandler.sendEmptyMessage(MSG_VIEWUPDATE);
                    mHandler.sendEmptyMessageDelayed(MSG_RWD, 100);
                    break;
                    
                case MSG_ERROR:
                    // Shown here because the failing prepare runs on a worker thread.
                    showDialog(DIALOG_ERROR_MESSAGE);
                    break;

                default:
                    break;
            }
        }
    };

    // MediaPlayer that keeps the controls and the screen-on flag in sync with playback
    private class ExtendedMediaPlayer extends MediaPlayer {
        public ExtendedMediaPlayer() {
            super();
        }

        @Override
        public void start() throws IllegalStateException {
            // These messages are only queued here and handled after this call returns, when
            // super.start has run, so their isPlaying checks see the player running.
            mHandler.sendEmptyMessage(MSG_VIEWUPDATE);
            mHandler.sendEmptyMessage(MSG_SEARCHCAPTION);
            btnPlay.setImageResource(R.drawable.btn_video_pause);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            super.start();
            isPlaying = true;
        }

        @Override
        public void pause() throws IllegalStateException {
            // isPlaying is cleared first; the caption loop stops by itself because it reschedules
            // only while playing.
            isPlaying = false;
            super.pause();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            btnPlay.setImageResource(R.drawable.btn_video_play);
            mHandler.removeMessages(MSG_VIEWUPDATE);
        }

        @Override
        public void seekTo(int msec) throws IllegalStateException {
            // Refreshes progress and caption at once, so a seek while paused still updates the
            // display.
            super.seekTo(msec);
            mHandler.sendEmptyMessage(MSG_VIEWUPDATE);
            mHandler.sendEmptyMessage(MSG_SEARCHCAPTION);
        }
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("tag", "onSingleTapConfirmed e: " + e);

            // A tap on the video toggles the bars.
            if (vgControlbar.getVisibility() == View.GONE) {
                appearBars();
            } else if (vgControlbar.getVisibility() == View.VISIBLE) {
                disappearBars();
            }
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d("tag", "onScroll");
            
            // Scrubbing pauses playback and shows the seek label; the seek itself is deferred to
            // MSG_SEEKINGTIMER.
            mMediaPlayer.pause();
            btnPlay.setImageResource(R.drawable.btn_video_play);
            tvSeekChange.setVisibility(View.VISIBLE);
            
            int currentPosition = mMediaPlayer.getCurrentPosition();
            float start = e1.getX();
            float end = e2.getX();
            // Target is the drag distance from the gesture's start times 1500 ms per pixel, added
            // to the paused position; a 40 px drag right from 60000 ms gives 60000 + 60000 =
            // 120000 ms, clamped to 0..mDuration.
            float distance = (end - start) * SCRUB_MULTIPLIER;
            
            mNewPosition = (int)distance + currentPosition;
            
            if (mNewPosition < 0) {
                mNewPosition = 0;
            } else if (mNewPosition > mDuration) {
                mNewPosition = mDuration;
            }
            
            // Label shows the target and the change; when clamping cuts the move short, the change
            // shown is the part that is left up to the end.
            if (distance > 0) {
                tvSeekChange.setText(getString(R.string.seeking) 
                        + " " + Song.time2String(mNewPosition / 1000)
                        + " (+" + Song.time2String((int)distance / 1000) + ")");
                if (currentPosition + distance > mDuration) {
                    tvSeekChange.setText(getString(R.string.seeking) 
                            + " " + Song.time2String(mNewPosition / 1000)
                            + " (+" + Song.time2String((mDuration-currentPosition) / 1000) + ")");
                }
                
            } else if (distance < 0) {
                tvSeekChange.setText(getString(R.string.seeking) 
                        + " " + Song.time2String(mNewPosition / 1000)
                        + " (" + Song.time2String((int)distance / 1000) + ")");
                if (currentPosition + distance < 0) {
                    tvSeekChange.setText(getString(R.string.seeking) 
                            + " " + Song.time2String(mNewPosition)
                            + " (" + Song.time2String(-1 * currentPosition / 1000) + ")");
                }
            }
               
            // Each scroll event pushes the pending seek back by 200 ms, so only the final target
            // is applied.
            mHandler.removeMessages(MSG_SEEKINGTIMER);
            mHandler.sendEmptyMessageDelayed(MSG_SEEKINGTIMER, 200); // 0.2sec
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("tag", "onFling e1: " + e1 + " e2: " + e2);
            boolean ret = true;

            // A fling drifting more than 100 px vertically cancels the pending scrub, and a scroll
            // that already paused the video leaves it paused.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                tvSeekChange.setVisibility(View.GONE);
                mHandler.removeMessages(MSG_SEEKINGTIMER);
                mHandler.removeMessages(MSG_SEEKINGTIMER);
                ret = false;

            } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                mHandler.removeMessages(MSG_SEEKINGTIMER);
                tvSeekChange.setVisibility(View.GONE);
                playPrev();

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                mHandler.removeMessages(MSG_SEEKINGTIMER);
                tvSeekChange.setVisibility(View.GONE);
                playNext();

            } else {
                // Any other fling applies the scrub target at once instead of after 200 ms.
                mHandler.removeMessages(MSG_SEEKINGTIMER);
                mHandler.sendEmptyMessage(MSG_SEEKINGTIMER);
            }

            return ret;
        }
    };

    /** Menu from R.menu.options_audio_player */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_audio_player, menu);
        menu.findItem(R.id.menu).setVisible(true);
        menu.findItem(R.id.add).setVisible(false);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        // The menu entry opens MainMenu and closes the player; quit starts Finalizing, stops
        // AudioPlayService and closes the player.
        switch (item.getItemId()) {
            case R.id.menu:
                startActivity(new Intent(this, MainMenu.class));
                finish();
                ret = true;
                break;

            case R.id.quit:
                startActivity(new Intent(this, Finalizing.class));

                stopService(new Intent(this, AudioPlayService.class));

                finish();
                ret = true;
                break;
 
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Creates the resuming dialog, that plays the video from the bookmark or not,
     * and the playback error dialog
     */
    protected Dialog onCreateDialog(int id) {
        // Builds the resume and error dialogs; prepare removes the resume dialog before showing
        // it, so its message is rebuilt with the current bookmark.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_YES_NO_MESSAGE:
                // {time} is replaced with the bookmark converted from milliseconds to seconds.
                String msg = getString(R.string.dialog_video_resume_msg).replace("{time}",
                        Song.time2String(mVideo.bookmark / 1000));

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_video_resume_title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.dialog_video_resume_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Accepting sets the seek target to the bookmark before
                                        // waking the prepare thread, so onPrepared resumes there;
                                        // declining keeps the current mCurrentPosition.
                                        mCurrentPosition = mVideo.bookmark;

                                        synchronized (VideoPlayer.this) {
                                            VideoPlayer.this.notify();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.dialog_video_resume_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        synchronized (VideoPlayer.this) {
                                            VideoPlayer.this.notify();
                                        }
                                    }
                                })
                        .create();
                break;

            case DIALOG_ERROR_MESSAGE:
                msg = getString(R.string.dialog_video_error_msg);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_video_error_title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.dialog_video_error_close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                        .create();
                break;

            default:
                break;
        }

        // Dismissal also wakes the waiting prepare thread, which covers closing the dialog with
        // Back; a notify with no thread waiting has no effect.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface diag) {
                synchronized (VideoPlayer.this) {
                    VideoPlayer.this.notify();
                }
            }
        });

        return dialog;
    }

    /**
     * A pause by the user clears wasPlaying, so plugging a headset in later does not resume
     * playback.
     */
    private void pause(String pausedBy) {
        if (pausedBy == Constants.PAUSE_BY_USER) {
            wasPlaying = false;
        }
        mMediaPlayer.pause();
        pauseCalledBy = pausedBy;
    }
}
