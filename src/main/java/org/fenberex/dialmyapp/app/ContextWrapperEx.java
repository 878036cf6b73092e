/*
 * Shortcuts that fetch Android system services with the cast already applied. The static forms
 * query any Context passed in. The instance forms query the base context wrapped by this object,
 * and getLocalBroadcastManager adds the LocalBroadcastManager singleton.
 */
package org.fenberex.dialmyapp.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ContextWrapperEx extends ContextWrapper  {
	public ContextWrapperEx(Context base) {
		super(base);
	}

	/**
	 * Each getter only casts the result of getSystemService, so it returns null whenever the
	 * platform returns null for that service.
	 */
	public static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

	public static WifiManager getWifiManager(Context context) {
		return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	public static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static Vibrator getVibrator(Context context) {
		return (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static PowerManager getPowerManager(Context context) {
		return (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}

	public static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static ActivityManager getActivityManager(Context context) {
		// ACTIVITY_SERVICE, AUDIO_SERVICE and NOTIFICATION_SERVICE are unqualified here. They
		// resolve to the Context constants inherited through ContextWrapper, the same values as
		// Context.ACTIVITY_SERVICE and the others.
		return (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
	}

	public static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(AUDIO_SERVICE);
	}

	public static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * Instance getters call this wrapper's getSystemService, which delegates to the base context
	 * given to the constructor.
	 */
	public AlarmManager getAlarmManager() {
		return (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	}

	public WifiManager getWifiManager() {
		return (WifiManager)getSystemService(Context.WIFI_SERVICE);
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	}

	public Vibrator getVibrator() {
		return (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	}

	public PowerManager getPowerManager() {
		return (PowerManager)getSystemService(Context.POWER_SERVICE);
	}

	public ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public ActivityManager getActivityManager() {
		return (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	}

	public AudioManager getAudioManager() {
		return (AudioManager)getSystemService(AUDIO_SERVICE);
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * Passing this wrapper is enough, because LocalBroadcastManager keeps one instance per process
	 * built from the application context.
	 */
	public LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(this);
	}

}
