/*
 * Shows the loading layout, without a title bar, with the finalizing message. A background thread
 * then waits one second, finishes this activity and calls killApp on the application object.
 */
package nc.zimme;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class Finalizing extends Activity implements Runnable{
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		
		TextView tvMsg=(TextView)findViewById(R.id.tv_message);
		tvMsg.setText(R.string.finalizing_msg);
		
		Thread background = new Thread(this);        
        background.start();
	}

	public void run(){
		
		try {            	            	
			// The pause keeps the message visible before shutdown. If the sleep is interrupted,
			// the exception is only printed and shutdown still goes ahead.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		finish();
		
		ZimlyApp app=(ZimlyApp)getApplication();
		app.killApp();
	}
	
}
