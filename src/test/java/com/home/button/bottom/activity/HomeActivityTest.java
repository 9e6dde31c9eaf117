/*
 * Drives HomeActivity under Robolectric and checks, for each control, what it writes to the shared
 * preferences, how the widgets look and which service requests it sends. launch() builds and
 * resumes a fresh activity and drains the main looper, since spinner callbacks and app-list
 * loading run from posted work. The shadow application records each start and stop request for
 * ButtonOverlayService. relaunched() reads and empties those records, so each test calls it once
 * to discard earlier requests before checking the requests a single setting change produces.
 */
package com.home.button.bottom.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.home.button.bottom.R;
import com.home.button.service.ButtonOverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	private Application app;
	private ShadowApplication shadowApp;
	/**
	 * Same file name as the activity and the service, so the tests read exactly what the activity
	 * stored.
	 */
	private SharedPreferences prefs;
	private HomeActivity activity;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		prefs = app.getSharedPreferences("com.home.button.bottom", Context.MODE_PRIVATE);
	}

	private void launch()
	{
		// setup() runs create, start and resume. idle() then runs the work those steps posted.
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private boolean checked(int id)
	{
		return ((CompoundButton) view(id)).isChecked();
	}

	private int position(int id)
	{
		return ((Spinner) view(id)).getSelectedItemPosition();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns true only if both a stop and a start were recorded since the last call, meaning the
	 * service was restarted. It then empties both queues, so the next call sees only new requests.
	 */
	private boolean relaunched()
	{
		boolean stopped = shadowApp.getNextStoppedService() != null;
		boolean started = shadowApp.getNextStartedService() != null;
		shadowApp.clearStartedServices();
		while (shadowApp.getNextStoppedService() != null);
		return stopped && started;
	}

	/**
	 * Null once the activity has cancelled its notification.
	 */
	private Notification notification()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(666);
	}

	/**
	 * Spinner listeners are called from posted work, so the looper must run before the stored
	 * value can be read.
	 */
	private void select(int spinner, int position)
	{
		((Spinner) view(spinner)).setSelection(position);
		idle();
	}

	@Test
	public void firstRunStoresDefaultsShowsTutorialAndStartsTheService()
	{
		launch();

		// The first run stores its defaults and clears the first-run flag, so a later launch does
		// not repeat this step.
		assertFalse(prefs.getBoolean("firstrun", true));
		assertEquals(2, prefs.getInt("actionOnClick", -1));
		assertEquals(0, prefs.getInt("actionOnLongClick", -1));
		assertEquals(3, prefs.getInt("actionOnDoubleClick", -1));
		assertEquals(40, prefs.getInt("buttonWidth", -1));
		assertEquals(12, prefs.getInt("buttonHeight", -1));
		assertEquals(new ComponentName(app, ButtonOverlayService.class), shadowApp.getNextStartedService().getComponent());

		View tuto = view(R.id.layout_tuto);
		assertEquals(View.VISIBLE, tuto.getVisibility());
		// Clicking the tutorial layout dismisses it.
		tuto.performClick();
		assertEquals(View.GONE, tuto.getVisibility());
	}

	@Test
	public void gestureSpinnersStoreTheirActionAndShowTheAppChooserOnlyForLaunchAnApp()
	{
		launch();
		// Each row is a gesture's spinner, its app-chooser button and its chosen-app layout. keys
		// lists the stored action for each row in the same order.
		int[][] gestures = {
				{R.id.spinner_click, R.id.btn_chosse_app_click, R.id.layout_app_clic},
				{R.id.spinner_double_click, R.id.btn_chosse_app_double_click, R.id.layout_app_double_clic},
				{R.id.spinner_long_click, R.id.btn_chosse_app_long_click, R.id.layout_app_long_clic}};
		String[] keys = {"actionOnClick", "actionOnDoubleClick", "actionOnLongClick"};
		for (int i = 0; i < 3; i++)
		{
			// Discards the requests from the launch and from the previous loop pass.
			relaunched();
			// Position 5 is "launch an app", the index that ButtonOverlayService resolves through
			// the stored package.
			select(gestures[i][0], 5);
			assertEquals(5, prefs.getInt(keys[i], -1));
			assertTrue(relaunched());
			assertEquals(View.VISIBLE, view(gestures[i][1]).getVisibility());
			assertEquals(View.VISIBLE, view(gestures[i][2]).getVisibility());

			// Moving off position 5 hides the chooser button and the app layout again.
			select(gestures[i][0], 4);
			assertEquals(4, prefs.getInt(keys[i], -1));
			assertEquals(View.GONE, view(gestures[i][1]).getVisibility());
			assertEquals(View.GONE, view(gestures[i][2]).getVisibility());
		}
	}

	/**
	 * Installs a package with a label, an icon and a MAIN/LAUNCHER activity, so the chooser can
	 * list it with its name and picture.
	 */
	private void installLaunchableApp(String packageName, String label)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.RED));
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/**
	 * The click shows a progress dialog while the app list loads. Running the looper finishes the
	 * load, dismisses the progress dialog and shows the list as an AlertDialog.
	 */
	private AlertDialog openAppChooser(int button)
	{
		view(button).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idle();
		assertFalse(progress.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void chooseAnAppListsLaunchableAppsByLabelAndStoresThePick()
	{
		installLaunchableApp("org.example.zeta", "Zeta");
		installLaunchableApp("org.example.alpha", "Alpha");
		// Installed with no launcher activity, so it must not appear in the chooser.
		PackageInfo library = new PackageInfo();
		library.packageName = "org.example.library";
		shadowOf(app.getPackageManager()).installPackage(library);
		// Runs AsyncTask background work inline, so the list is complete when the looper goes
		// idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launch();
		select(R.id.spinner_double_click, 5);

		AlertDialog dialog = openAppChooser(R.id.btn_chosse_app_double_click);
		// Entries are sorted by label, and the app under test is listed too because it has a
		// launcher activity.
		assertArrayEquals(new CharSequence[] {"Alpha", "Bottom button", "Zeta"}, shadowOf(dialog).getItems());
		// Cancelling stores an empty package, which the service turns into no action.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("", prefs.getString("appDoubleClicPackage", null));

		relaunched();
		dialog = openAppChooser(R.id.btn_chosse_app_double_click);
		// Index 2 of the sorted list is "Zeta".
		shadowOf(dialog).clickOnItem(2);
		assertEquals("Zeta", text(R.id.app_name_double_clic));
		assertNotNull(((ImageView) view(R.id.img_app_double_clic)).getDrawable());
		assertEquals("Zeta", prefs.getString("appDoubleClicName", null));
		assertEquals("org.example.zeta", prefs.getString("appDoubleClicPackage", null));
		// Picking an app for one gesture leaves the other gestures' packages empty.
		assertEquals("", prefs.getString("appClicPackage", null));
		assertTrue(relaunched());
	}

	@Test
	public void appearanceSettingsAreStoredAndShown()
	{
		launch();
		relaunched();
		select(R.id.spinner_color, 3);
		assertEquals(3, prefs.getInt("buttonColor", -1));
		assertTrue(relaunched());

		// Checked means invisible, so "visible" is stored inverted.
		assertTrue(checked(R.id.check_visibility));
		// Unchecking stores "visible" as true, which makes the service paint the area with the
		// chosen colour.
		view(R.id.check_visibility).performClick();
		assertTrue(prefs.getBoolean("visible", false));
		assertTrue(relaunched());

		((SeekBar) view(R.id.seekbar_width)).setProgress(75);
		((SeekBar) view(R.id.seekbar_height)).setProgress(30);
		// The seek bars store their progress directly: a percentage for the width and dp for the
		// height.
		assertEquals(75, prefs.getInt("buttonWidth", -1));
		assertEquals(30, prefs.getInt("buttonHeight", -1));
		assertEquals("Touch area width (%): 75", text(R.id.txt_width));
		assertEquals("Touch area height (dp): 30", text(R.id.txt_height));
		assertTrue(relaunched());
	}

	@Test
	public void vibrationCheckboxIsStored()
	{
		launch();
		// Vibration is on by default, matching the true default that the service reads.
		assertTrue(checked(R.id.checkbox_vibration));
		view(R.id.checkbox_vibration).performClick();
		assertFalse(prefs.getBoolean("vibration", true));
	}

	@Test
	public void actionBarSwitchStartsAndStopsTheServiceAndFollowsIt()
	{
		launch();
		Switch onOff = (Switch) view(R.id.switch_action_bar);
		assertTrue(onOff.isChecked());
		relaunched();

		// Turning the switch off stores serviceActive false and sends only a stop request.
		onOff.setChecked(false);
		assertFalse(prefs.getBoolean("serviceActive", true));
		assertNotNull(shadowApp.getNextStoppedService());
		assertNull(shadowApp.getNextStartedService());
		// Switched off, a setting change no longer relaunches the service.
		view(R.id.checkbox_vibration).performClick();
		assertFalse(relaunched());

		onOff.setChecked(true);
		assertTrue(prefs.getBoolean("serviceActive", false));
		assertNotNull(shadowApp.getNextStartedService());

		// On resume the switch shows whether the service runs, not the stored setting.
		activity.onResume();
		assertFalse(onOff.isChecked());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ButtonOverlayService.class);
		// Once ButtonOverlayService is reported as running, resuming turns the switch back on.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		activity.onResume();
		assertTrue(onOff.isChecked());
	}

	@Test
	public void resetWritesEveryDefaultBackAndRefreshesTheWidgets()
	{
		launch();
		select(R.id.spinner_click, 5);
		select(R.id.spinner_color, 2);
		view(R.id.check_visibility).performClick();
		view(R.id.checkbox_vibration).performClick();
		view(R.id.check_notification).performClick();
		((SeekBar) view(R.id.seekbar_width)).setProgress(90);
		// Written directly, to show that reset also clears a chosen app's package.
		prefs.edit().putString("appClicPackage", "org.example.zeta").commit();

		view(R.id.btn_reset).performClick();
		// Reset updates the spinners, and their listeners run only once the looper drains.
		idle();

		// Reset writes 1, 2 and 3, while the first run stored 2, 0 and 3 for click, long click and
		// double click.
		assertEquals(1, prefs.getInt("actionOnClick", -1));
		assertEquals(2, prefs.getInt("actionOnLongClick", -1));
		assertEquals(3, prefs.getInt("actionOnDoubleClick", -1));
		assertEquals(1, prefs.getInt("buttonColor", -1));
		assertEquals(40, prefs.getInt("buttonWidth", -1));
		assertEquals("", prefs.getString("appClicPackage", null));
		assertEquals(1, position(R.id.spinner_click));
		assertEquals(View.GONE, view(R.id.btn_chosse_app_click).getVisibility());
		assertEquals(1, position(R.id.spinner_color));
		// Checked means "visible" was reset to false.
		assertTrue(checked(R.id.check_visibility));
		assertTrue(checked(R.id.checkbox_vibration));
		assertTrue(checked(R.id.check_notification));
		assertEquals(40, ((SeekBar) view(R.id.seekbar_width)).getProgress());
		assertEquals("Touch area width (%): 40", text(R.id.txt_width));
	}

	@Test
	public void secondLaunchRestoresEveryStoredValueWithoutTheTutorial()
	{
		installLaunchableApp("org.example.zeta", "Zeta");
		launch();
		// Overwrites the values the first launch stored, so the second launch has to restore each
		// of them.
		prefs.edit().putInt("actionOnLongClick", 5).putInt("buttonColor", 3).putBoolean("visible", true)
				.putBoolean("vibration", false).putBoolean("notification", false).putBoolean("notificationIconVisible", true)
				.putString("appLongClicName", "Zeta").putString("appLongClicPackage", "org.example.zeta")
				.putInt("buttonWidth", 60).putInt("buttonHeight", 20).commit();

		// firstrun is now false, so this launch keeps the stored values and hides the tutorial.
		launch();

		assertEquals(View.GONE, view(R.id.layout_tuto).getVisibility());
		assertEquals(5, position(R.id.spinner_long_click));
		assertEquals(View.VISIBLE, view(R.id.layout_app_long_clic).getVisibility());
		assertEquals("Zeta", text(R.id.app_name_long_clic));
		assertNotNull(((ImageView) view(R.id.img_app_long_clic)).getDrawable());
		assertEquals(3, position(R.id.spinner_color));
		assertFalse(checked(R.id.check_visibility));
		assertFalse(checked(R.id.checkbox_vibration));
		assertFalse(checked(R.id.check_notification));
		// A stored true shows as an unchecked box, so this checkbox is also inverted.
		assertFalse(checked(R.id.check_notification_icon));
		assertEquals(60, ((SeekBar) view(R.id.seekbar_width)).getProgress());
		assertEquals("Touch area height (dp): 20", text(R.id.txt_height));
	}

	@Test
	public void notificationFollowsItsCheckboxesAndTheSwitch()
	{
		launch();
		// On launch the activity posts an ongoing notification at minimum priority that opens
		// HomeActivity.
		Notification shown = notification();
		assertNotNull(shown);
		assertEquals(Notification.PRIORITY_MIN, shown.priority);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(new ComponentName(app, HomeActivity.class), shadowOf(shown.contentIntent).getSavedIntent().getComponent());

		view(R.id.check_notification_icon).performClick();
		// Toggling the icon checkbox reposts the notification at default priority.
		assertEquals(Notification.PRIORITY_DEFAULT, notification().priority);

		// The notification checkbox cancels the notification and posts it again.
		view(R.id.check_notification).performClick();
		assertNull(notification());
		view(R.id.check_notification).performClick();
		assertNotNull(notification());

		Switch onOff = (Switch) view(R.id.switch_action_bar);
		// Turning the switch off also cancels the notification, and turning it on posts it again.
		onOff.setChecked(false);
		assertNull(notification());
		onOff.setChecked(true);
		assertNotNull(notification());
	}
}
