/*
 * Builds one overlay window in onCreate from the stored settings and removes it in onDestroy, so a
 * new size, colour or visibility only shows once the service is destroyed and created again.
 * Touches on that window go through one GestureDetector, whose callbacks pass an action index and
 * a package key to runAction. runAction reads the preferences again on every gesture, so a new
 * action, chosen app or vibration setting takes effect at once, without a restart.
 */
package com.home.button.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.home.button.bottom.activity.HomeActivity;

/**
 * Draws the touch area at the bottom of the screen from the settings HomeActivity stores, and
 * turns a click, double click and long click on it into the action chosen for that gesture.
 */
public class ButtonOverlayService extends Service
{
	// Indexed like the colour spinner's entries.
	private static final int[] COLORS = {Color.BLACK, Color.GRAY, Color.WHITE, Color.BLUE};

	/**
	 * Same preferences file that HomeActivity writes, so both sides read the same keys.
	 */
	private SharedPreferences prefs;
	private WindowManager windowManager;
	/**
	 * Kept so that onDestroy removes exactly the view that onCreate added.
	 */
	private View button;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i("Multi-action", "ButtonOverlayService onCreate");
		prefs = getSharedPreferences("com.home.button.bottom", Context.MODE_PRIVATE);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Width is a percentage of the screen, in integer arithmetic, for example 1080 px * 40 /
		// 100 = 432 px. Height is converted from dp to px, so 12 dp at density 2.0 gives 24 px.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				metrics.widthPixels * prefs.getInt("buttonWidth", 40) / 100,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("buttonHeight", 12), metrics),
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		button = new View(this);
		// The stored colour index picks from COLORS and must stay within 0 to 3. It is applied
		// only when "visible" is true. Otherwise the area is transparent but still catches
		// touches.
		button.setBackgroundColor(prefs.getBoolean("visible", false) ? COLORS[prefs.getInt("buttonColor", 1)] : Color.TRANSPARENT);
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Accepting ACTION_DOWN makes the touch listener return true, so the view keeps
				// receiving the rest of the gesture. Without it, no tap, double tap or long press
				// would be detected.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// Called only after the double-tap timeout passes without a second tap, so a
				// double click does not also run the click action.
				runAction(prefs.getInt("actionOnClick", 1), "appClicPackage");
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				runAction(prefs.getInt("actionOnDoubleClick", 3), "appDoubleClicPackage");
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				runAction(prefs.getInt("actionOnLongClick", 2), "appLongClicPackage");
			}
		});
		button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every touch event goes to the detector, which decides which of the callbacks
				// above fires.
				return detector.onTouchEvent(event);
			}
		});
		// TYPE_SYSTEM_ALERT puts the area in its own window above other apps, and
		// FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
		windowManager.addView(button, params);
	}

	@Override
	public void onDestroy()
	{
		Log.i("Multi-action", "ButtonOverlayService onDestroy");
		// Without this, the overlay window would stay on screen after the service stops.
		windowManager.removeView(button);
		super.onDestroy();
	}

	/**
	 * Runs the action at this index of the gesture spinners' list; packageKey names the app
	 * chosen for the gesture, used by index 5.
	 */
	private void runAction(int action, String packageKey)
	{
		Log.i("Multi-action", "runAction " + action);
		// The buzz comes before the action is resolved, so it also happens for an index such as 0
		// that starts nothing.
		if (prefs.getBoolean("vibration", true))
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);

		Intent intent = null;
		// Any index outside 1 to 5 leaves intent null, and the method returns after the vibration.
		switch (action)
		{
			case 1:
				intent = new Intent(Intent.ACTION_ASSIST);
				break;
			case 2:
				// Brings up the home screen.
				intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
				break;
			case 3:
				// Opens this app's own settings screen.
				intent = new Intent(this, HomeActivity.class);
				break;
			case 4:
				intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				break;
			case 5:
				// Null when no app was chosen or the chosen one is no longer installed.
				intent = getPackageManager().getLaunchIntentForPackage(prefs.getString(packageKey, ""));
				break;
		}
		if (intent == null)
			return;
		// Needed because the activity is started from a Service context, which has no task of its
		// own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			// The catch covers devices with no app for the intent, such as no assistant or no
			// camera. The gesture is then only logged.
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.i("Multi-action", "No app for " + intent);
		}
	}
}
