package com.zalvolor.warframealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.zalvolor.warframealarm.service.DataCollectorService;
import com.zalvolor.warframealarm.utils.BackgroundAudioPlayer;
import com.zalvolor.warframealarm.utils.MyAlarmManagerBroadcastReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import worldstate.WorldStateServer;

/**
 * Does Android's part for the launcher and the tests, as Robolectric does not: creates the
 * services that the app starts, delivers due alarms to their receiver, opens the settings screen
 * that the results screen asks for and hands its result back. It decides nothing the app shows.
 */
public class Host {
    public static final Path SAMPLE = Paths.get("stubs/worldstate/sample.json");
    public static final int[] CLIPS = {R.raw.siren, R.raw.morning_alarm, R.raw.night_alarm};
    public static WorldStateServer feed;
    public static ActivityController<ViewActivity> view;
    public static ActivityController<MainActivity> settings;
    /** Activities the app asked for that are not its own, such as the store page. */
    public static final List<Intent> opened = new ArrayList<>();
    /** Every media player the app made, in order. */
    public static final List<MediaPlayer> players = new ArrayList<>();
    public static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<Object> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Intent settingsIntent;
    private static int startId;

    /** Serves the world-state file on 127.0.0.1, points the app's setting at it, registers the clips. */
    public static void start(Path worldState) throws IOException {
        reset();
        feed = new WorldStateServer(worldState);
        String base = feed.start();
        DataCollectorService.WARFRAME_DATA_PROVIDER_URL_PS4 = base + "/ps4";
        DataCollectorService.WARFRAME_DATA_PROVIDER_URL_XB1 = base + "/xb1";
        DataCollectorService.WARFRAME_DATA_PROVIDER_URL_PC = base + "/pc";
        // The download runs as soon as it is started; its result still comes back on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (int clip : CLIPS) {
            ShadowMediaPlayer.addMediaInfo(source(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** Where the app's media player reads this clip from. */
    public static DataSource source(int clip) {
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + clip);
    }

    /** Serves this text instead of the sample, from a file that the test may rewrite. */
    public static Path serve(String json) throws IOException {
        Path file = Files.createTempFile("worldstate", ".json");
        Files.write(file, json.getBytes("UTF-8"));
        stop();
        start(file);
        return file;
    }

    public static void stop() {
        feed.stop();
    }

    /**
     * A new process: the app keeps its state in static fields, which outlive one test in
     * Robolectric's sandbox, so they go back to their first values here.
     */
    public static void reset() {
        services.clear();
        delivered.clear();
        opened.clear();
        players.clear();
        settings = null;
        ReflectionHelpers.setStaticField(DataCollectorService.class, "alarm", null);
        ReflectionHelpers.setStaticField(DataCollectorService.class, "_prevWarningMessage", "");
        ReflectionHelpers.setStaticField(DataCollectorService.class, "isRefresh", false);
        DataCollectorService.clearPastResults();
        DataCollectorService.dsources = new HashMap<>();
        DataCollectorService.myFiltersToMatch = new ArrayList<>();
        DataCollectorService.myFilters = "";
        DataCollectorService.platform = "ps4";
        DataCollectorService.myPlatform = "PS4";
        DataCollectorService.enableService = false;
        DataCollectorService.playAlarm = false;
        DataCollectorService.useVibrate = false;
        DataCollectorService.sendNotif = false;
        DataCollectorService.cetusNotify = false;
        DataCollectorService.serviceIsBusy = false;
        DataCollectorService.haveSentAlert = false;
        DataCollectorService.hasServiceError = false;
        DataCollectorService.cetusMsRemaining = 0;
        DataCollectorService.cetusCycle = "";
        DataCollectorService.cetus_handler = null;
        DataCollectorService.useCetusAudio = false;
        DataCollectorService.isCetusNight = false;
        MyAlarmManagerBroadcastReceiver.alarmMgrMsgIntentService = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainActivity.haveMadeChanges = false;
        MainActivity.mActivity = null;
        ViewActivity.debugIt = false;
    }

    public static ViewActivity launch() {
        // Android grants the manifest's normal permissions when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.VIBRATE);
        view = Robolectric.buildActivity(ViewActivity.class).setup();
        settle();
        return view.get();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ViewActivity.PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** Clicks a view of the screen in front and lets the app run. */
    public static void tap(int id) {
        front().findViewById(id).performClick();
        settle();
    }

    public static String text(int id) {
        return ((TextView) front().findViewById(id)).getText().toString();
    }

    public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** How many times the app played this clip, counting only players that ran for some time. */
    public static int played(int clip) {
        int times = 0;
        for (MediaPlayer player : players) {
            if (shadowOf(player).getCurrentPositionRaw() > 0 && source(clip).equals(shadowOf(player).getDataSource())) {
                times++;
            }
        }
        return times;
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen in front: the settings while they are open, else the results screen. */
    public static Activity front() {
        return settings != null ? settings.get() : view.get();
    }

    /** Lets the app run until it waits: loopers, started and stopped services, due alarms, screens. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> stopped = services.remove(intent.getComponent());
                if (stopped != null) {
                    stopped.destroy();
                }
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis() && delivered.add(alarm)) {
                    new MyAlarmManagerBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
                    more = true;
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (MainActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                    view.pause().stop();
                    settingsIntent = intent;
                    settings = Robolectric.buildActivity(MainActivity.class, intent).setup();
                } else {
                    opened.add(intent);
                }
                more = true;
            }
            if (settings != null && settings.get().isFinishing()) {
                MainActivity done = settings.get();
                settings.pause();
                view.restart();
                shadowOf(view.get()).receiveResult(settingsIntent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                view.resume();
                settings.stop().destroy();
                settings = null;
                more = true;
            }
        }
    }

    private static void startService(Intent intent) {
        ServiceController<? extends Service> controller = services.get(intent.getComponent());
        if (controller == null) {
            Class<? extends Service> type = DataCollectorService.class.getName().equals(intent.getComponent().getClassName())
                    ? DataCollectorService.class : BackgroundAudioPlayer.class;
            controller = Robolectric.buildService(type, intent).create();
            services.put(intent.getComponent(), controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            // An IntentService works on its own thread: wait until it has handled the intent.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            // It then stops itself, and Android destroys it.
            if (shadowOf(controller.get()).getStopSelfId() == startId) {
                services.remove(intent.getComponent());
                controller.destroy();
            }
        }
    }
}
