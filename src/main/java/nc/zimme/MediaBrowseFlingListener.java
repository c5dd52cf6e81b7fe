/*
 * Turns horizontal flings into tab changes on TabListAudio's static instance, which must be set
 * before any fling arrives. onFling picks a direction from the start and end points and calls
 * nextTab or prevTab. Those read the current tab from the instance's tabHost and pass the new
 * index to changeCurrentActivity, wrapping at both ends. isTabChanged is reset on every fling, so
 * callers can check whether that fling switched tabs.
 */
package nc.zimme;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class MediaBrowseFlingListener extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 200;
    private static final int SWIPE_MAX_OFF_PATH = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 250;
    
	public boolean isTabChanged;

    public MediaBrowseFlingListener(){
    	super();    	
	}
	

    /**
     * A fling drifting over 100 px vertically is ignored; otherwise over 200 px and 250 px/s
     * horizontally changes tab, and isTabChanged is true only then.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        super.onFling(e1, e2, velocityX, velocityY);
        isTabChanged=false;
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
        	isTabChanged=false;        	
            return false;
        }
                
        // A right-to-left drag, where start x exceeds end x, goes to the next tab, and a
        // left-to-right drag goes to the previous one.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            nextTab();
            isTabChanged=true;        	
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            prevTab();
            isTabChanged=true;
        }
        return true;
    }
    
    public void nextTab() {
    		int i=TabListAudio.instance.tabHost.getCurrentTab();
			// With 4 tabs, index 3 wraps to 0.
			if (i+1 == TabListAudio.instance.totalTabs) {
				i=0;// Circular
			}
			else {
				i++;
			}
			TabListAudio.instance.changeCurrentActivity(i);
        }

    
    public void prevTab() {
    		int i=TabListAudio.instance.tabHost.getCurrentTab();
			// With 4 tabs, index 0 wraps to 3.
			if (i == 0) {
				i=TabListAudio.instance.totalTabs-1;// Circular
			}
			else {
				i--;
			}
			TabListAudio.instance.changeCurrentActivity(i);        	
        }
    
}
