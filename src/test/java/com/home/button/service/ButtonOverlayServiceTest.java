/*
 * Exercises the overlay that ButtonOverlayService draws, driven through the real HomeActivity
 * controls. Robolectric only records start and stop requests, so follow() acts on them by
 * destroying and rebuilding the service. Tests call follow() after each setting change, and the
 * area found in the window manager then reflects the new settings. Gestures are built from
 * MotionEvents with times from SystemClock, and the paused main looper's clock is advanced past
 * the GestureDetector timeouts. The tests check which activity intent and which vibration each
 * gesture produces.
 */
package com.home.button.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;

import com.home.button.bottom.R;
import com.home.button.bottom.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ButtonOverlayServiceTest
{
	private Application app;
	private ShadowApplication shadowApp;
	private SharedPreferences prefs;
	private HomeActivity activity;
	/**
	 * Null while no overlay service exists.
	 */
	private ServiceController<ButtonOverlayService> service;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		prefs = app.getSharedPreferences("com.home.button.bottom", Context.MODE_PRIVATE);
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The first launch requests the service, and follow() creates it with the first-run
		// settings.
		idleFor(0);
		follow();
	}

	private static void idleFor(long millis)
	{
		// Advancing the paused looper also moves SystemClock, so the detector's delayed tap and
		// long-press messages fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Does what Android does with the activity's last stop and start requests. */
	private void follow()
	{
		// Only the last start request matters, and the earlier ones are drained and dropped.
		Intent started = null;
		for (Intent next; (next = shadowApp.getNextStartedService()) != null; )
			started = next;
		boolean stopped = false;
		while (shadowApp.getNextStoppedService() != null)
			stopped = true;
		// A stop or a new start destroys the current service, which removes its window. This
		// happens before any new service is built, so at most one area exists.
		if (service != null && (stopped || started != null))
		{
			service.destroy();
			service = null;
		}
		// A start is honoured only while serviceActive is not stored as false. It defaults to true
		// when unset.
		if (started != null && prefs.getBoolean("serviceActive", true))
			service = Robolectric.buildService(ButtonOverlayService.class, started).create().startCommand(0, 1);
	}

	/** The overlay windows, apart from the activity's own. */
	private List<View> areas()
	{
		// The window manager also holds the activity's own windows, so only TYPE_SYSTEM_ALERT
		// views count as areas.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<View> areas = new ArrayList<View>();
		for (View view : windows.getViews())
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
				areas.add(view);
		return areas;
	}

	private View area()
	{
		// Fails if the service was not rebuilt, or if an old window was left behind.
		assertEquals(1, areas().size());
		return areas().get(0);
	}

	@Test
	public void areaHasTheStoredSizeAndColourAndGoesWithTheSwitch()
	{
		View area = area();
		// Transparent because "visible" defaults to false.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) area.getBackground()).getColor());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) area.getLayoutParams();
		int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
		float density = app.getResources().getDisplayMetrics().density;
		// Same integer percentage as the service, for example 1080 * 40 / 100 = 432.
		assertEquals(screenWidth * 40 / 100, params.width);
		// The service converts 12 dp to px with the density and truncates, for example 12 * 2.625
		// = 31.5, which becomes 31.
		assertEquals((int) (12 * density), params.height);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
		assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

		((CheckBox) activity.findViewById(R.id.check_visibility)).performClick();
		follow();
		// Making the area visible uses the default colour index 1, which is gray.
		assertEquals(Color.GRAY, ((ColorDrawable) area().getBackground()).getColor());
		((Spinner) activity.findViewById(R.id.spinner_color)).setSelection(3);
		idleFor(0);
		follow();
		assertEquals(Color.BLUE, ((ColorDrawable) area().getBackground()).getColor());

		((Switch) activity.findViewById(R.id.switch_action_bar)).setChecked(false);
		follow();
		// With the switch off, the service is destroyed and no new one is built, so no overlay
		// window remains.
		assertTrue(areas().isEmpty());
	}

	private void tap(View area, int action, long downTime)
	{
		// A single pointer at (5, 5) inside the area. The shared downTime marks the down and up as
		// one gesture.
		area.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 5, 5, 0));
	}

	private void press()
	{
		long down = SystemClock.uptimeMillis();
		tap(area(), MotionEvent.ACTION_DOWN, down);
		tap(area(), MotionEvent.ACTION_UP, down);
	}

	private void click()
	{
		press();
		// Waiting past the double-tap timeout lets the detector confirm a single tap.
		idleFor(ViewConfiguration.getDoubleTapTimeout() + 10);
	}

	private void doubleClick()
	{
		// The second press comes 50 ms later, inside the double-tap timeout, so onDoubleTap fires
		// instead of two single taps.
		press();
		idleFor(50);
		click();
	}

	private void longClick()
	{
		long down = SystemClock.uptimeMillis();
		tap(area(), MotionEvent.ACTION_DOWN, down);
		// Holding past the long-press timeout before lifting makes onLongPress fire.
		idleFor(ViewConfiguration.getLongPressTimeout() + 10);
		tap(area(), MotionEvent.ACTION_UP, down);
	}

	private long vibrated()
	{
		// The length of the last vibration, or 0 if there was none.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void eachGestureRunsItsStoredAction()
	{
		// First-run actions: click Home, double click Settings, long click nothing.
		click();
		Intent home = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Each gesture's action is preceded by the 50 ms buzz from runAction.
		assertEquals(50, vibrated());

		doubleClick();
		assertEquals(new ComponentName(app, HomeActivity.class), shadowApp.getNextStartedActivity().getComponent());
		// Only one activity started, so the double click did not also run the click action.
		assertNull(shadowApp.getNextStartedActivity());

		longClick();
		// The first-run long-click action is 0, which starts nothing.
		assertNull(shadowApp.getNextStartedActivity());

		((Spinner) activity.findViewById(R.id.spinner_long_click)).setSelection(4);
		((Spinner) activity.findViewById(R.id.spinner_click)).setSelection(1);
		// The looper runs the spinner listeners, which store the new actions before follow()
		// restarts the service.
		idleFor(0);
		follow();
		longClick();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowApp.getNextStartedActivity().getAction());
		click();
		assertEquals(Intent.ACTION_ASSIST, shadowApp.getNextStartedActivity().getAction());
	}

	@Test
	public void launchAnAppStartsTheChosenOneOnlyAndVibrationFollowsItsCheckbox()
	{
		((Spinner) activity.findViewById(R.id.spinner_double_click)).setSelection(5);
		((CheckBox) activity.findViewById(R.id.checkbox_vibration)).performClick();
		idleFor(0);
		follow();
		doubleClick();
		// No app has been chosen, so the empty package gives no launch intent and nothing starts.
		assertNull(shadowApp.getNextStartedActivity());
		// The vibration checkbox was cleared, so no buzz, even though the gesture was handled.
		assertEquals(0, vibrated());

		// This app is installed and has a launcher activity, so it serves as the chosen app.
		prefs.edit().putString("appDoubleClicPackage", app.getPackageName()).commit();
		// No follow() is needed, because runAction reads the package from the preferences on every
		// gesture.
		doubleClick();
		Intent launched = shadowApp.getNextStartedActivity();
		assertEquals(new ComponentName(app, HomeActivity.class), launched.getComponent());
		// The launch intent for the package targets its launcher activity, and runAction adds the
		// new-task flag to it.
		assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(0, vibrated());
	}
}
