/*
 * Checks that the package declares exactly one accessibility service, ButtonAccessibilityService,
 * with the bind permission and a configuration meta-data entry. It then calls the service's
 * lifecycle and accessibility callbacks in turn and compares the "Multi-action" log messages with
 * that order, one message per call.
 */
package com.home.button.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ButtonAccessibilityServiceTest
{
	@Test
	public void isDeclaredAsAnAccessibilityServiceAndLogsItsLifecycle() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Queries services in this package that answer the accessibility interface, which is how
		// the platform finds them.
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		ServiceInfo info = found.get(0).serviceInfo;
		assertEquals(ButtonAccessibilityService.class.getName(), info.name);
		assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", info.permission);
		// The meta-data must reference a configuration resource, so its value cannot be 0.
		assertNotEquals(0, info.metaData.getInt(AccessibilityService.SERVICE_META_DATA));

		ServiceController<ButtonAccessibilityService> controller = Robolectric.buildService(ButtonAccessibilityService.class);
		controller.create().startCommand(0, 1);
		ButtonAccessibilityService service = controller.get();
		// The controller only creates, starts and destroys the service, so the accessibility
		// callbacks are called directly between start and destroy.
		service.onServiceConnected();
		service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
		service.onInterrupt();
		controller.destroy();

		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Multi-action"))
			logged.add(item.msg);
		// Exactly six messages, one per call in order, so an extra or missing log line fails the
		// test.
		assertEquals(Arrays.asList("onCreate", "onStart", "onServiceConnected", "onAccessibilityEvent", "onInterrupt", "onDestroy"), logged);
	}
}
