/*
 * An accessibility service whose overridden lifecycle callbacks, events and interrupts each just
 * write an info log under the "Multi-action" tag, passing lifecycle calls on to the superclass.
 */
package com.home.button.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class ButtonAccessibilityService extends AccessibilityService
{
    @Override
    public void onCreate() {
	Log.i("Multi-action", "onCreate");	
	super.onCreate();
    }

    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
	Log.i("Multi-action", "onStart");
	super.onStart(intent, startId);
    }

    @Override
    protected void onServiceConnected() {
	// The superclass runs before logging here, whereas onCreate and onDestroy log first.
	super.onServiceConnected();
	Log.i("Multi-action", "onServiceConnected");
    }

    @Override
    public void onDestroy() {
	Log.i("Multi-action", "onDestroy");
	super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
	// The event's contents are never read.
	Log.i("Multi-action", "onAccessibilityEvent");
    }

    @Override
    public void onInterrupt() {
	Log.i("Multi-action", "onInterrupt");
    }

}
