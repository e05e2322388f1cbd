/*
 * Drives periodic data refreshes through AlarmManager: SetAlarm and setOnetimeTimer schedule
 * broadcasts back to this receiver, and onReceive starts DataCollectorService if this process has
 * not yet requested it, then asks it for fresh data. The static alarmOn flag records whether this
 * class last scheduled or cancelled an alarm. The static alarmMgrMsgIntentService intent marks
 * that the service start was requested. The repeat interval is kept in seconds in repeateTime and
 * must be set before SetAlarm is called to take effect.
 */
package com.zalvolor.warframealarm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvolor.warframealarm.ViewActivity;
import com.zalvolor.warframealarm.service.DataCollectorService;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyAlarmManagerBroadcastReceiver extends BroadcastReceiver {
    final String TAG = "MyAlarmManagerBCR";
    public static final String ONE_TIME = "onetime";
    public static final String REPEATE_TIME = "repeate";
    /**
     * Reflects only this class's own set and cancel calls; AlarmManager is never queried.
     */
    public static boolean alarmOn = false;
    /**
     * Seconds between repeats; SetAlarm logs it divided by 60, so with integer division the
     * default 30 logs as 0 minutes.
     */
    int repeateTime = 30;
    /**
     * Being static, once assigned it stays set for the life of the process, so
     * makeSureServiceIsReady starts the service at most once per process.
     */
    public static Intent alarmMgrMsgIntentService = null;

    public void setRepeateTime(int rep) {
        this.repeateTime = rep;
    }

    public void makeSureServiceIsReady(Context context) {
        if (alarmMgrMsgIntentService == null) {
            if (ViewActivity.debugIt) {
                Log.i(TAG, "MyAlarmManagerBroadcastReceiver-->restarting DataCollectorService");
            }
            alarmMgrMsgIntentService = new Intent(context, DataCollectorService.class);
            if (context != null) {
                context.startService(alarmMgrMsgIntentService);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "onReceive");
        }
        makeSureServiceIsReady(context);
        Format formatter = new SimpleDateFormat("hh:mm:ss a");
        if (ViewActivity.debugIt) {
            Log.i(TAG, "onReceive: " + formatter.format(new Date()));
        }
        try {
            if (alarmMgrMsgIntentService != null) {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "onReceive-->refreshing data..");
                }
                // The refresh goes through the service's static method and only runs once the
                // service start has been requested; any exception is logged and the broadcast
                // still completes.
                DataCollectorService.getAsyncData(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "MyAlarmManagerBroadcastReceiver->onReceive got error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void SetAlarm(Context context) {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "SetAlarm repeating: " + (this.repeateTime / 60) + " minutes");
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MyAlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.FALSE);
        // Request code 0 and an intent aimed at this receiver match the PendingIntent built in
        // CancelAlarm, so cancelling finds this alarm; the ONE_TIME extra is ignored when
        // PendingIntents are compared.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // The first alarm fires at once, then every repeateTime * 1000 ms (30 gives 30000).
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), this.repeateTime * 1000, pi);
        alarmOn = true;
    }

    public void CancelAlarm(Context context) {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "CancelAlarm");
        }
        Intent intent = new Intent(context, MyAlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Removes whichever alarm holds the matching PendingIntent, repeating or one-time, because
        // both schedulers build the same one.
        alarmManager.cancel(sender);
        alarmOn = false;
    }

    public void setOnetimeTimer(Context context) {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "setOnetimeTimer");
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MyAlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.TRUE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Fires once, right away; because it reuses SetAlarm's PendingIntent, AlarmManager first
        // cancels any repeating alarm already scheduled with it.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
        alarmOn = true;
    }
}
