/*
 * Main menu screen with four buttons: three open the audio tab list, the video list and
 * preferences, and the power button shuts the player down. onCreate routes every button to this
 * activity's onClick and registers its window with the application object. onDestroy unregisters
 * that window, so each addWindow is paired with a removeWindow. The back key just finishes the
 * activity.
 */
package nc.zimme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class MainMenu extends Activity implements View.OnClickListener {

	private Button mBtnAudio;
	private Button mBtnVideo;
	private Button mBtnSetting;
	private ImageButton mBtnPower;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);
        
        // The font is loaded from assets once and applied to the three text buttons. The power
        // button is an ImageButton and gets no typeface.
        Typeface tf=Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
        
        mBtnAudio=(Button)findViewById(R.id.btn_audio);
        mBtnVideo=(Button)findViewById(R.id.btn_video);
        mBtnSetting=(Button)findViewById(R.id.btn_prefs);
        mBtnPower=(ImageButton)findViewById(R.id.btn_power);				
        mBtnAudio.setTypeface(tf);
        mBtnVideo.setTypeface(tf);
        mBtnSetting.setTypeface(tf);
        
        mBtnAudio.setOnClickListener(this);
        mBtnVideo.setOnClickListener(this);
        mBtnSetting.setOnClickListener(this);
        mBtnPower.setOnClickListener(this);
        
        ZimlyApp app=((ZimlyApp)this.getApplication());
        app.addWindow(this.getWindow());
    }
    
    public void onResume(){
    	super.onResume();				
    }
    
    public void onDestroy(){
    	super.onDestroy();
    	ZimlyApp app=((ZimlyApp)this.getApplication());
        app.removeWindow(this.getWindow());
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back is consumed (true is returned) after finishing, while every other key goes to the
    	// default handling.
    	boolean retValue=true;
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	finish();
        	break;
        
        default:
        	retValue = super.onKeyDown(keyCode, event);
        }
        
        return retValue;
    }

	@Override
	public void onClick(View v) {
		// The clicked view is compared against the stored button fields, so a click from any other
		// view does nothing.
		if(v.equals(mBtnAudio)){
			startActivity(new Intent(this,TabListAudio.class));
		}else if(v.equals(mBtnVideo)){
			startActivity(new Intent(this,VideoList.class));
		}else if(v.equals(mBtnSetting)){
			startActivity(new Intent(this,Preferences.class));
		}else if(v.equals(mBtnPower)){
			// Finalizing is started before AudioPlayService is stopped and this menu finishes.
			// Finalizing then ends the app after its one-second delay.
			startActivity(new Intent(this,Finalizing.class));

			stopService(new Intent(this,AudioPlayService.class));			
			finish();
		}
	}
    
}
