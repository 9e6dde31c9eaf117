package com.home.button.bottom;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.home.button.bottom.activity.HomeActivity;
import com.home.button.service.ButtonOverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, run by the README's start command (the default test run does
 * not pick it up): taps the launcher icon, lets HomeActivity come up with its action bar, then
 * creates the ButtonOverlayService it asked for, and prints the "Multi-action" log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityLaunch
{
	@Test
	public void launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null)
			Robolectric.buildService(ButtonOverlayService.class, started).create().startCommand(0, 1);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Multi-action"))
			System.out.println("Multi-action: " + item.msg);
		Switch onOff = (Switch) activity.findViewById(R.id.switch_action_bar);
		System.out.println(activity.getTitle() + " is up; action bar switch on: " + onOff.isChecked()
				+ "; touch area service created from " + started);
	}
}
