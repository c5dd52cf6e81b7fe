package nc.zimme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button receiver registered by Reflection. Play/pause (and the headset hook), next and
 * previous start AudioPlayService with the same "from" codes as the widget's buttons.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
			return;

		int from;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			from = AudioPlayService.FROM_WIDGET_PLAY;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			from = AudioPlayService.FROM_WIDGET_NEXT;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			from = AudioPlayService.FROM_WIDGET_PREV;
			break;
		default:
			return;
		}

		Intent service = new Intent(context, AudioPlayService.class);
		service.putExtra("from", from);
		context.startService(service);
		if (isOrderedBroadcast())
			abortBroadcast();
	}
}
