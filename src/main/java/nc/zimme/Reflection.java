/*
 * Looks up AudioManager's media-button and wired-headset methods by reflection once, in a static
 * initializer, so that they are called only where the running platform provides them. Each
 * instance holds the audio service and a component naming RemoteControlReceiver in this app's
 * package. Register and unregister pass that component to the looked-up methods and do nothing
 * when a method was not found.
 */
package nc.zimme;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {
	private ComponentName mRemoteControlResponder;
	private AudioManager mAudioManager;

	/**
	 * These stay null when the lookup fails, so callers test them for null instead of catching
	 * errors.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;

	private static Method mIsWiredHeadsetOn;

	static {
		initializeCompatibilityFroyo();
		initializeCompatibilityEclair();
	}

	public Reflection (Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mRemoteControlResponder = new ComponentName(context.getPackageName(),
				RemoteControlReceiver.class.getName());
	}

	/**
	 * If the register lookup throws, the unregister lookup is skipped, because the exception jumps
	 * straight to the catch.
	 */
	private static void initializeCompatibilityFroyo() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				Log.d("tag", "mRegisterMediaButtonEventReceiver");
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"registerMediaButtonEventReceiver", ComponentName.class);
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				Log.d("tag", "mUnregisterMediaButtonEventReceiver available");
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"unregisterMediaButtonEventReceiver", ComponentName.class);
			}
			Log.d("tag", "mRegisterMediaButtonEventReceiver and "
					+ "mUnregisterMediaButtonEventReceiver available");
		} catch (NoSuchMethodException e) {
			Log.d("tag", "initialize Froyo failed");
		}
	}

	private static void initializeCompatibilityEclair() {
		try {
			if (mIsWiredHeadsetOn == null) {
				// Null parameter types select the overload that takes no arguments.
				mIsWiredHeadsetOn = AudioManager.class.getMethod("isWiredHeadsetOn", (Class[]) null);
			}
			Log.d("tag", "mIsWiredHeadsetOn available");
		} catch (NoSuchMethodException e) {
			Log.d("tag", "initialize Eclair failed");
		}
	}

	/**
	 * True only when the register lookup succeeded; the unregister lookup is not checked.
	 */
	public boolean isFroyo () {
		return mRegisterMediaButtonEventReceiver != null;
	}

	public boolean isEclair () {
		return mIsWiredHeadsetOn != null;
	}

	public void registerRemoteControl () {
		try {
			if (mRegisterMediaButtonEventReceiver != null) {
				mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
			}
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(ite);
		} catch (IllegalAccessException ie) {
			Log.d("tag", "unexpected " + ie);
		}
	}

	public void unregisterRemoteControl () {
		try {
			if (mUnregisterMediaButtonEventReceiver != null) {
				mUnregisterMediaButtonEventReceiver.invoke(mAudioManager,
						mRemoteControlResponder);
			}
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(ite);
		} catch (IllegalAccessException ie) {
			// Access failures are only printed, so the call returns normally.
			System.err.println("unexpected " + ie);
		}
	}
}
