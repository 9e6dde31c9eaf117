/*
 * Settings screen for a floating button run by ButtonOverlayService. It keeps every setting in a
 * private SharedPreferences file and controls the service's on/off state and its notification.
 * onCreate builds the views, wires the listeners, then loads the stored values into the widgets;
 * it starts the service when the stored flag allows. Each later widget change writes its key, then
 * calls relauncheService, which stops and starts the service and posts the notification again.
 * Picking an app for a gesture sets one of three flags, loads the launchable apps off the UI
 * thread, shows a list dialog, and stores the chosen label and package.
 */
package com.home.button.bottom.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.home.button.bottom.R;
import com.home.button.service.ButtonOverlayService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own click and spinner listener; onClick and onItemSelected tell sources apart by
 * comparing the event's view with the fields below.
 */
public class HomeActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * One id shared by notify and cancel, so posting again replaces the same notification and
	 * cancelling removes it.
	 */
	private final int IDNOTIFICATION = 666;
	
	/**
	 * Stays null until loadPreferences runs, so any code that reads settings must run after that
	 * call in onCreate.
	 */
	private SharedPreferences prefs = null;
	private ProgressDialog progress;
	/**
	 * Refreshed from the system in each onResume rather than tracked by start and stop calls.
	 */
	private boolean isServiceRunning = false;
	/**
	 * Holds the intent built by the last startService call; stopService passes this same intent to
	 * stop that component.
	 */
	private Intent service;
	/**
	 * Null until onCreateOptionsMenu inflates the action bar switch, which is why onResume checks
	 * it first.
	 */
	private Switch switchItem;
	
	private CheckBox checkboxInvisible;
	private CheckBox checkboxVibration;
	private CheckBox checkboxNotification;
	private CheckBox checkboxNotificationIcon;
	private Button btnReset;
	private RelativeLayout layoutTuto;
	private SeekBar seekBarWidth;
	private SeekBar seekBarHeight;
	
	private Spinner spinnerClick;
	private Spinner spinnerDoubleClick;
	private Spinner spinnerLongClick;
	private Spinner spinnerColor;
	
	private Button btnAppClic;
	private LinearLayout layoutClic;
	private Button btnAppLongClic;
	private LinearLayout layoutLongClic;
	private Button btnAppDoubleClic;
	private LinearLayout layoutDoubleClic;
	
	private TextView txtAppClic;
	private TextView txtAppLongClic;
	private TextView txtAppDoubleClic;
	private ApplicationInfo appClic;
	private ApplicationInfo appLongClic;
	private ApplicationInfo appDoubleClic;
	private String appClicName;
	private String appLongClicName;
	private String appDoubleClicName;
	private String appClicPackage;
	private String appLongClicPackage;
	private String appDoubleClicPackage;
	/**
	 * Cache of launchable apps sorted by label, built once per activity instance; dialog row
	 * indexes map straight into this list.
	 */
	private List<ApplicationInfo> appLauncheable;
	/**
	 * After a chooser button click exactly one of these three is true, and setAppContent uses it
	 * to pick which gesture receives the app.
	 */
	private boolean appClicChoosing;
	private boolean appDoubleClicChoosing;
	private boolean appLongClicChoosing;
	private ImageView imgAppClic;
	private ImageView imgAppLongClic;
	private ImageView imgAppDoubleClic;
	
	private TextView txtWidth;
	private TextView txtHeight;

    /**
     * onPreExecute shows the progress dialog, doInBackground builds the app list off the UI
     * thread, and onPostExecute dismisses the progress dialog and opens the chooser on the UI
     * thread.
     */
    private class LoadAppTask extends AsyncTask<String, Void, Void>
    {
    	
		@Override
		protected void onPreExecute()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					progress.show();
				}
			});
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) 
		{
			// Slow only the first time; once appLauncheable is filled, chooseAnApp returns at
			// once.
			chooseAnApp();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			progress.dismiss();
			// Runs after doInBackground has finished, so startAppDialog can read the filled
			// appLauncheable.
			startAppDialog();
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        initView();
        setupView();
        loadPreferences();

        // A missing key counts as active; on first run loadPreferences has just written true.
        if (prefs.getBoolean("serviceActive", true))
        {
			Log.i("Multi-action", "serviceActive");
			startService();
			sendNotification();
        }
    }
    
    private void initView()
    {
        checkboxInvisible = (CheckBox) findViewById(R.id.check_visibility);
        checkboxVibration = (CheckBox) findViewById(R.id.checkbox_vibration);
        checkboxNotification = (CheckBox) findViewById(R.id.check_notification);
        checkboxNotificationIcon = (CheckBox) findViewById(R.id.check_notification_icon);
        
        spinnerClick = (Spinner) findViewById(R.id.spinner_click);
        spinnerDoubleClick = (Spinner) findViewById(R.id.spinner_double_click);
        spinnerLongClick = (Spinner) findViewById(R.id.spinner_long_click);
        spinnerColor = (Spinner) findViewById(R.id.spinner_color);
        btnReset = (Button) findViewById(R.id.btn_reset);
        
        layoutTuto = (RelativeLayout) findViewById(R.id.layout_tuto);
        
        btnAppClic = (Button) findViewById(R.id.btn_chosse_app_click);
        layoutClic = (LinearLayout) findViewById(R.id.layout_app_clic);
        btnAppLongClic = (Button) findViewById(R.id.btn_chosse_app_long_click);
        layoutLongClic = (LinearLayout) findViewById(R.id.layout_app_long_clic);
        btnAppDoubleClic = (Button) findViewById(R.id.btn_chosse_app_double_click);
        layoutDoubleClic = (LinearLayout) findViewById(R.id.layout_app_double_clic);
        
        txtAppClic = (TextView) findViewById(R.id.app_name_clic);
        txtAppLongClic = (TextView) findViewById(R.id.app_name_long_clic);
        txtAppDoubleClic = (TextView) findViewById(R.id.app_name_double_clic);
        
        txtWidth = (TextView) findViewById(R.id.txt_width);
        txtHeight = (TextView) findViewById(R.id.txt_height);
        
        imgAppClic = (ImageView) findViewById(R.id.img_app_clic);
        imgAppLongClic = (ImageView) findViewById(R.id.img_app_long_clic);
        imgAppDoubleClic = (ImageView) findViewById(R.id.img_app_double_clic);
        
        seekBarWidth = (SeekBar) findViewById(R.id.seekbar_width);
        seekBarHeight = (SeekBar) findViewById(R.id.seekbar_height);

        // Not cancelable, so the user cannot dismiss it while the app list loads; onPostExecute
        // dismisses it.
        progress = new ProgressDialog(this);
        progress.setMessage(this.getString(R.string.app_folder_loading));
        progress.setCancelable(false);
    }
    
    private void setupView()
    {
        checkboxNotification.setOnClickListener(this);
        checkboxNotificationIcon.setOnClickListener(this);
        checkboxInvisible.setOnClickListener(this);
        checkboxVibration.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        
        spinnerClick.setOnItemSelectedListener(this);
        spinnerDoubleClick.setOnItemSelectedListener(this);
        spinnerLongClick.setOnItemSelectedListener(this);
        spinnerColor.setOnItemSelectedListener(this);
        
        layoutTuto.setOnClickListener(this);
        
        btnAppClic.setOnClickListener(this);
        btnAppLongClic.setOnClickListener(this);
        btnAppDoubleClic.setOnClickListener(this);
        
        // Also fires when loadPreferences or resetConfigs calls setProgress with a new value, so
        // loading the stored width writes it back and restarts the service.
        seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) 
			{
				// The label shows the raw progress value, e.g. "<width label> 40" for the default
				// width.
				txtWidth.setText(getString(R.string.touch_area_width) + " " + value);
				prefs.edit().putInt("buttonWidth", value).commit();
				relauncheService();
			}
		});
        
        seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) 
			{
				txtHeight.setText(getString(R.string.touch_area_height) + " " + value);
				prefs.edit().putInt("buttonHeight", value).commit();
				relauncheService();
			}
		});
    }
    
	private void loadPreferences()
	{
		// The file is private to this app; keys written here are read again by every handler
		// below.
		prefs = this.getSharedPreferences("com.home.button.bottom", Context.MODE_PRIVATE);
		// If first run
        if (prefs.getBoolean("firstrun", true)) 
        {
        	// Disply tuto
        	layoutTuto.setVisibility(View.VISIBLE);
            // Edit shared preferences
            prefs.edit().putBoolean("firstrun", false).commit();
            // Init actions
            prefs.edit().putBoolean("serviceActive", true).commit();
            prefs.edit().putInt("actionOnClick", 2).commit();
            prefs.edit().putInt("actionOnLongClick", 0).commit();
            prefs.edit().putInt("actionOnDoubleClick", 3).commit();
            // Others init
            prefs.edit().putBoolean("visible", false).commit();
            prefs.edit().putBoolean("vibration", true).commit();
            prefs.edit().putInt("buttonColor", 1).commit();
            prefs.edit().putBoolean("notification", true).commit();
            prefs.edit().putBoolean("notificationIconVisible", false).commit();
            prefs.edit().putString("appClicName", "").commit();
            prefs.edit().putString("appLongClicName", "").commit();
            prefs.edit().putString("appDoubleClicName", "").commit();
            prefs.edit().putString("appClicPackage", "").commit();
            prefs.edit().putString("appLongClicPackage", "").commit();
            prefs.edit().putString("appDoubleClicPackage", "").commit();
            prefs.edit().putInt("buttonWidth", 40).commit();
            prefs.edit().putInt("buttonHeight", 12).commit();
        }
        
        // Set actions
        spinnerClick.setSelection(prefs.getInt("actionOnClick", 1));
        spinnerLongClick.setSelection(prefs.getInt("actionOnLongClick", 2));
        spinnerDoubleClick.setSelection(prefs.getInt("actionOnDoubleClick", 3));
        spinnerColor.setSelection(prefs.getInt("buttonColor", 1));
       
		// Set others values
		checkboxInvisible.setChecked(!prefs.getBoolean("visible", false));
		checkboxVibration.setChecked(prefs.getBoolean("vibration", true));
		checkboxNotification.setChecked(prefs.getBoolean("notification", true));
		checkboxNotificationIcon.setChecked(!prefs.getBoolean("notificationIconVisible", false));
		
		// Get app choose if necessary
		appClicName = prefs.getString("appClicName", "");
		appLongClicName = prefs.getString("appLongClicName", "");
		appDoubleClicName = prefs.getString("appDoubleClicName", "");
		appClicPackage = prefs.getString("appClicPackage", "");
		appLongClicPackage = prefs.getString("appLongClicPackage", "");
		appDoubleClicPackage = prefs.getString("appDoubleClicPackage", "");

		txtAppClic.setText(appClicName);
		txtAppDoubleClic.setText(appDoubleClicName);
		txtAppLongClic.setText(appLongClicName);
		
		txtHeight.setText(getString(R.string.touch_area_height) + " " + prefs.getInt("buttonHeight", 12));
		txtWidth.setText(getString(R.string.touch_area_width) + " " + prefs.getInt("buttonWidth", 40));
		
		// Moving a bar here fires its listener, which stores the value again and calls
		// relauncheService.
		seekBarWidth.setProgress(prefs.getInt("buttonWidth", 40));
		seekBarHeight.setProgress(prefs.getInt("buttonHeight", 12));
		
		// Icons are looked up only for a non-empty package; if that package is no longer
		// installed, the exception is printed and the image keeps its layout default.
		if (appClicPackage != null && !appClicPackage.equals(""))
		{
			try
			{
				imgAppClic.setImageDrawable(getPackageManager().getApplicationIcon(appClicPackage));
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		if (appLongClicPackage != null && !appLongClicPackage.equals(""))
		{
			try
			{
				imgAppLongClic.setImageDrawable(getPackageManager().getApplicationIcon(appLongClicPackage));
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		if (appDoubleClicPackage != null && !appDoubleClicPackage.equals(""))
		{
			try
			{
				imgAppDoubleClic.setImageDrawable(getPackageManager().getApplicationIcon(appDoubleClicPackage));
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}
	
    @Override
    protected void onResume()
    {
    	super.onResume();

		// Queries the system each time the screen returns, so the switch reflects a service that
		// was stopped or started elsewhere.
		isServiceRunning = isMyServiceRunning();
		// setChecked calls the switch's listener when the state changes, so this can also rewrite
		// "serviceActive" and start or stop the service.
		if (switchItem != null)
			switchItem.setChecked(isServiceRunning);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        MenuItem switchMenuItem = menu.findItem(R.id.action_on_off);
        // The switch is the action view of the menu item, not a plain menu checkbox.
        switchItem = (Switch) switchMenuItem.getActionView().findViewById(R.id.switch_action_bar);
        // Set before the listener is attached, so this initial value does not trigger a start or
        // stop.
        switchItem.setChecked(prefs.getBoolean("serviceActive", true));
		switchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Turning on stores true, starts the service and posts the notification; turning
				// off stores false, stops it and removes the notification.
				if (switchItem.isChecked())
				{
					prefs.edit().putBoolean("serviceActive", true).commit();
					startService();
					sendNotification();
				}
				else
				{
					prefs.edit().putBoolean("serviceActive", false).commit();
					stopService();
					cancelNotification();
				}
			}
		});
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Does nothing while the service is switched off. Otherwise it stops and starts the service
	 * after a setting changes, then posts the notification again, which also applies a changed
	 * notification setting.
	 */
	private void relauncheService()
	{
		Log.i("Multi-action", "relauncheService()");
		if (prefs.getBoolean("serviceActive", true))
		{
			stopService();
			startService();
			sendNotification();
		}
	}
	
	public void startService()
	{
		Log.i("Multi-action", "startService()");
		// A new intent each call, kept in the field so the next stopService targets the same
		// service class.
		service = new Intent(HomeActivity.this, ButtonOverlayService.class);
		startService(service);
	}
	
	/**
	 * Any exception from stopping is caught and ignored, so callers continue to startService.
	 */
	public void stopService()
	{
		Log.i("Multi-action", "stopService()");
		try
		{
			stopService(service);
		}
		catch (Exception e)
		{

		}
	}
	
	/**
	 * Posts the ongoing notification that opens this screen, or cancels it when the "notification"
	 * setting is off. Its icon stays out of the status bar unless "notificationIconVisible" is true.
	 */
	public void sendNotification()
	{
		if (!prefs.getBoolean("notification", true))
		{
			cancelNotification();
			return;
		}
		// Tapping the notification opens this screen; setOngoing keeps the user from swiping it
		// away.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_text))
				.setContentIntent(open)
				.setOngoing(true)
				.setPriority(prefs.getBoolean("notificationIconVisible", false) ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(IDNOTIFICATION, notification);
	}
	
	public void cancelNotification()
	{
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(IDNOTIFICATION);
	}
	
	/**
	 * Writes the default value of every key, then pushes them into the widgets. Widget changes
	 * fire their listeners, which may write keys again and restart the service.
	 */
	private void resetConfigs()
	{
		// Edit shared preferences
        prefs.edit().putBoolean("firstrun", false).commit();
        // Init actions
        prefs.edit().putBoolean("serviceActive", true).commit();
        prefs.edit().putInt("actionOnClick", 1).commit();
        prefs.edit().putInt("actionOnLongClick", 2).commit();
        prefs.edit().putInt("actionOnDoubleClick", 3).commit();
        // Others init
        prefs.edit().putBoolean("visible", false).commit();
        prefs.edit().putBoolean("vibration", true).commit();
        prefs.edit().putInt("buttonColor", 1).commit();
        prefs.edit().putBoolean("notification", true).commit();
        prefs.edit().putBoolean("notificationIconVisible", false).commit();
        prefs.edit().putString("appClicName", "").commit();
        prefs.edit().putString("appLongClicName", "").commit();
        prefs.edit().putString("appDoubleClicName", "").commit();
        prefs.edit().putString("appClicPackage", "").commit();
        prefs.edit().putString("appLongClicPackage", "").commit();
        prefs.edit().putString("appDoubleClicPackage", "").commit();
        prefs.edit().putInt("buttonWidth", 40).commit();
        prefs.edit().putInt("buttonHeight", 12).commit();
		
		// Set actions
        spinnerClick.setSelection(prefs.getInt("actionOnClick", 1));
        spinnerLongClick.setSelection(prefs.getInt("actionOnLongClick", 2));
        spinnerDoubleClick.setSelection(prefs.getInt("actionOnDoubleClick", 3));
        spinnerColor.setSelection(prefs.getInt("buttonColor", 1));
        // Set others values
		checkboxInvisible.setChecked(!prefs.getBoolean("visible", false));
		checkboxVibration.setChecked(prefs.getBoolean("vibration", true));
		checkboxNotification.setChecked(prefs.getBoolean("notification", true));
		checkboxNotificationIcon.setChecked(!prefs.getBoolean("notificationIconVisible", false));
		
		appClicName = prefs.getString("appClicName", "");
		appLongClicName = prefs.getString("appLongClicName", "");
		appDoubleClicName = prefs.getString("appDoubleClicName", "");
		appClicPackage = prefs.getString("appClicPackage", "");
		appLongClicPackage = prefs.getString("appLongClicPackage", "");
		appDoubleClicPackage = prefs.getString("appDoubleClicPackage", "");

		txtAppClic.setText(appClicName);
		txtAppDoubleClic.setText(appLongClicName);
		txtAppLongClic.setText(appDoubleClicName);

		txtHeight.setText(getString(R.string.touch_area_height) + " " + prefs.getInt("buttonHeight", 12));
		txtWidth.setText(getString(R.string.touch_area_width) + " " + prefs.getInt("buttonWidth", 40));
		
		seekBarWidth.setProgress(prefs.getInt("buttonWidth", 40));
		seekBarHeight.setProgress(prefs.getInt("buttonHeight", 12));
		
		// Icons are cleared directly because every stored package is now empty and there is no app
		// to look up.
		imgAppClic.setImageDrawable(null);
		imgAppDoubleClic.setImageDrawable(null);
		imgAppLongClic.setImageDrawable(null);
	}
	
	/**
	 * Passing Integer.MAX_VALUE puts no limit on the returned list; a match on the overlay
	 * service's class name means it is running.
	 */
	private boolean isMyServiceRunning()
	{
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if (ButtonOverlayService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void onClick(View v) 
	{
		if (v == checkboxInvisible)
		{
			// Stored inverted, as in loadPreferences: checking the box saves "visible" as false.
			prefs.edit().putBoolean("visible", !checkboxInvisible.isChecked()).commit();
			relauncheService();
		}
		else if (v == checkboxVibration)
		{
			prefs.edit().putBoolean("vibration", checkboxVibration.isChecked()).commit();
			relauncheService();
		}
		else if (v == btnReset)
		{
			// Unlike the other branches, this one does not call relauncheService itself.
			resetConfigs();
		}
		else if (v == checkboxNotification)
		{
			prefs.edit().putBoolean("notification", checkboxNotification.isChecked()).commit();
			relauncheService();
		}
		else if (v == checkboxNotificationIcon)
		{
			// Stored inverted: a checked box saves false, and sendNotification then posts at
			// minimum priority.
			prefs.edit().putBoolean("notificationIconVisible", !checkboxNotificationIcon.isChecked()).commit();
			relauncheService();
		}
		else if (v == layoutTuto)
		{
			// Any tap on the tutorial overlay hides it; it is shown only on first run.
			layoutTuto.setVisibility(View.GONE);
		}
		else if (v == btnAppClic)
		{
			// Sets only this gesture's flag and clears the others before the list loads, so
			// setAppContent writes the right slot.
			appClicChoosing = true;
			appDoubleClicChoosing = false;
			appLongClicChoosing = false;
			new LoadAppTask().execute();
		}
		else if (v == btnAppDoubleClic)
		{
			appClicChoosing = false;
			appDoubleClicChoosing = true;
			appLongClicChoosing = false;
			new LoadAppTask().execute();
		}
		else if (v == btnAppLongClic)
		{
			appClicChoosing = false;
			appDoubleClicChoosing = false;
			appLongClicChoosing = true;
			new LoadAppTask().execute();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
	{
		// Each spinner stores its position under its own key. Position 5 shows the chooser button
		// and app row for that gesture; any other position hides them.
		if (parent == spinnerClick)
		{
			prefs.edit().putInt("actionOnClick", position).commit();
			if (position == 5)
			{
				btnAppClic.setVisibility(View.VISIBLE);
				layoutClic.setVisibility(View.VISIBLE);
			}
			else
			{
				btnAppClic.setVisibility(View.GONE);
				layoutClic.setVisibility(View.GONE);
			}
		}
		else if (parent == spinnerDoubleClick)
		{
			prefs.edit().putInt("actionOnDoubleClick", position).commit();
			if (position == 5)
			{
				btnAppDoubleClic.setVisibility(View.VISIBLE);
				layoutDoubleClic.setVisibility(View.VISIBLE);
			}
			else
			{
				btnAppDoubleClic.setVisibility(View.GONE);
				layoutDoubleClic.setVisibility(View.GONE);
			}
		}
		else if (parent == spinnerLongClick)
		{
			prefs.edit().putInt("actionOnLongClick", position).commit();
			if (position == 5)
			{
				btnAppLongClic.setVisibility(View.VISIBLE);
				layoutLongClic.setVisibility(View.VISIBLE);
			}
			else
			{
				btnAppLongClic.setVisibility(View.GONE);
				layoutLongClic.setVisibility(View.GONE);
			}
		}
		else if (parent == spinnerColor)
		{
			prefs.edit().putInt("buttonColor", position).commit();
		}
		
		// Runs for every spinner, including the color one, so each selection restarts the service.
		relauncheService();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	public void chooseAnApp()
	{
		// Built only once; apps installed while this activity lives do not show up until it is
		// recreated.
		if (appLauncheable == null)
		{
			appLauncheable = getAllInstalledApplications(this);
			Collections.sort(appLauncheable, new Comparator<ApplicationInfo>() {
			    @Override
			    public int compare(ApplicationInfo app1, ApplicationInfo app2) {
			        // Plain String order, so it is case-sensitive: "Zoo" sorts before "apple"
			        // because uppercase letters come first. Labels are loaded again on each
			        // comparison.
			        return app1.loadLabel(getPackageManager()).toString().compareTo(app2.loadLabel(getPackageManager()).toString());
			    }
			});
		}
	}
	
	/**
	 * getInstalledApplications(0) returns every installed app; only those with a launch intent,
	 * that is a launcher entry, are kept.
	 */
	public static List<ApplicationInfo> getAllInstalledApplications(Context context)
	{
		List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(0);
		List<ApplicationInfo> launchableInstalledApps = new ArrayList<ApplicationInfo>();

		for (int i = 0; i < installedApps.size(); i++) 
		{

			// Launchable app
			if (context.getPackageManager().getLaunchIntentForPackage(installedApps.get(i).packageName) != null)
				launchableInstalledApps.add(installedApps.get(i));
		}

		return launchableInstalledApps;
	}
	
	private void startAppDialog() 
	{
		// Labels are built in list order, so the index of a dialog row equals the index in
		// appLauncheable.
		String[] appNames = new String[appLauncheable.size()];
		for (int i = 0; i < appLauncheable.size(); i++)
		{
			appNames[i] = appLauncheable.get(i).loadLabel(getPackageManager()).toString();
		}

		new AlertDialog.Builder(this)
			    .setTitle(this.getString(R.string.choose_app_button))
			    .setSingleChoiceItems(appNames, -1, new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
			            dialog.dismiss();
			            setAppContent(which);
			        }
			    })
			    .setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
			    {

			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
			            dialog.dismiss();
			        }
			    })
			    .show();
	}
	
	/**
	 * which is an index into appLauncheable. The first true flag picks the gesture; the label,
	 * package and icon are shown, the label and package are saved, and the service is restarted.
	 */
	private void setAppContent(int which)
	{
		if (appClicChoosing)
		{
			appClic = appLauncheable.get(which);

			appClicName = appClic.loadLabel(getPackageManager()).toString();
			appClicPackage = appClic.packageName;
			txtAppClic.setText(appClicName);
			imgAppClic.setImageDrawable(getPackageManager().getApplicationIcon(appClic));
			prefs.edit().putString("appClicName", appClicName).commit();
			prefs.edit().putString("appClicPackage", appClicPackage).commit();
		}
		else if (appLongClicChoosing)
		{
			appLongClic = appLauncheable.get(which);

			appLongClicName = appLongClic.loadLabel(getPackageManager()).toString();
			appLongClicPackage = appLongClic.packageName;

			txtAppLongClic.setText(appLongClicName);
			imgAppLongClic.setImageDrawable(getPackageManager().getApplicationIcon(appLongClic));
			prefs.edit().putString("appLongClicName", appLongClicName).commit();
			prefs.edit().putString("appLongClicPackage", appLongClicPackage).commit();
		}
		else if (appDoubleClicChoosing)
		{
			appDoubleClic = appLauncheable.get(which);

			appDoubleClicName = appDoubleClic.loadLabel(getPackageManager()).toString();
			appDoubleClicPackage = appDoubleClic.packageName;

			txtAppDoubleClic.setText(appDoubleClicName);
			imgAppDoubleClic.setImageDrawable(getPackageManager().getApplicationIcon(appDoubleClic));
			prefs.edit().putString("appDoubleClicName", appDoubleClicName).commit();
			prefs.edit().putString("appDoubleClicPackage", appDoubleClicPackage).commit();
		}
		relauncheService();
	}
}
