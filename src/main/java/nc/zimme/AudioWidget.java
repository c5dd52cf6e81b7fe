package nc.zimme;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget for the audio player. Its buttons send intents to AudioPlayService with a
 * "from" code, and it redraws itself from the service's "nc.zimme.AudioPlayService" broadcasts,
 * which carry a "command" code.
 */
public class AudioWidget extends AppWidgetProvider {

    private static final String ACTION_NEXT = "nc.zimme.AudioWidget.NEXT";
    private static final String ACTION_PREV = "nc.zimme.AudioWidget.PREV";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetID : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_audio_default);
            setClicks(context, remoteViews);
            
  
            try{		
	            // This reads the service's static player state. Any exception is swallowed so the
	            // widget is still updated with the default layout.
	            if (AudioPlayService.smMediaPlayer != null && AudioPlayService.smMediaPlayer.song != null) {	//SONG SEEMS TO BE PLAYING AT ANY EVENT
	            	remoteViews.setTextViewText(R.id.widget_tv_song_title, AudioPlayService.smMediaPlayer.song.title);
	            	remoteViews.setTextViewText(R.id.widget_tv_artist, AudioPlayService.smMediaPlayer.song.artist);
	            	remoteViews.setImageViewResource(R.id.widget_btn_play, R.drawable.widget_ic_pause);
	            }
            }catch (Exception e) {}
            
            appWidgetManager.updateAppWidget(widgetID, remoteViews);
        }
    }

    /** The clicks of the widget's info area and buttons, as onUpdate() and each status push set them. */
    private static void setClicks(Context context, RemoteViews remoteViews) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, AudioPlayer.class), 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_vg_info, pendingIntent);

        Intent intent = new Intent(context, AudioPlayService.class);
        intent.putExtra("from", AudioPlayService.FROM_WIDGET_PLAY);
        // The play button starts the service with "from" = 1. tune() sends 3 for next and 4
        // for prev.
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_play, pendingIntent);

        // Prev and next each get their own Intent. PendingIntents that differ in action are
        // distinct, so the two buttons stay separate.
        intent = new Intent(ACTION_PREV);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_prev, PendingIntent.getBroadcast(context, 0, intent, 0));
        intent = new Intent(ACTION_NEXT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_next, PendingIntent.getBroadcast(context, 0, intent, 0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into onUpdate() calls.
        super.onReceive(context, intent);
        // This is -1 when the extra is absent, which falls to the default branch.
        int command = intent.getIntExtra("command", -1);
        String action = intent.getAction();
        if (action.equals(ACTION_NEXT)) {
            tune(context, AudioPlayService.FROM_WIDGET_NEXT);
        } else if (action.equals(ACTION_PREV)) {
            tune(context, AudioPlayService.FROM_WIDGET_PREV);
        } else if(action.equals(AudioPlayService.ACTION_PLAYER)) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_audio_default);
			// These views replace the whole views of every widget, so they carry the clicks that
			// onUpdate() sets, or the buttons go dead once the home screen rebuilds the widget.
			setClicks(context, remoteViews);
			// Command 0 shows the song and the pause icon, 1 and 4 show the play icon, and 2
			// changes only the text. Any other code pushes the default layout with its clicks.
			switch (command) {
			case AudioPlayService.COMMAND_PLAY:
				Song s = intent.getParcelableExtra("param");
				if( s != null ) {
					remoteViews.setTextViewText(R.id.widget_tv_song_title, s.title);
					remoteViews.setTextViewText(R.id.widget_tv_artist, s.artist);
					remoteViews.setImageViewResource(R.id.widget_btn_play, R.drawable.widget_ic_pause);
				}
				break;
			case AudioPlayService.COMMAND_PAUSE:
				remoteViews.setImageViewResource(R.id.widget_btn_play, R.drawable.widget_ic_play);
				break;
			case AudioPlayService.COMMAND_CHANGE:
				Song s2 = intent.getParcelableExtra("param");
				if( s2 != null ) {
					remoteViews.setTextViewText(R.id.widget_tv_song_title, s2.title);
					remoteViews.setTextViewText(R.id.widget_tv_artist, s2.artist);
				}
				break;
			case AudioPlayService.COMMAND_FINISH:
				remoteViews.setImageViewResource(R.id.widget_btn_play, R.drawable.widget_ic_play);
				break;
				default:
				break;
			}
			ComponentName componentName = new ComponentName(context, AudioWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// This updates every instance of this provider, not one widget ID.
			appWidgetManager.updateAppWidget(componentName, remoteViews);
		}
    }

    private void tune(Context context, int from) {
        Intent intent = new Intent(context, AudioPlayService.class);
        intent.putExtra("from", from);
        context.startService(intent);
    }

}
