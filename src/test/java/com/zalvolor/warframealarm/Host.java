package com.zalvolor.warframealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalvolor.warframealarm.service.DataCollectorService;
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
import java.nio.file.Path;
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
    public static WorldStateServer feed;
    public static ActivityController<ViewActivity> view;
    public static ActivityController<MainActivity> settings;
    /** Activities the app asked for that are not its own, such as the store page. */
    public static final List<Intent> opened = new ArrayList<>();
    public static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<Object> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Intent settingsIntent;
    private static int startId;

    /** Serves the world-state file on 127.0.0.1, points the app's setting at it, registers the clips. */
    public static void start(Path worldState) throws IOException {
        feed = new WorldStateServer(worldState);
        String base = feed.start();
        DataCollectorService.WARFRAME_DATA_PROVIDER_URL_PS4 = base + "/ps4";
        DataCollectorService.WARFRAME_DATA_PROVIDER_URL_XB1 = base + "/xb1";
        DataCollectorService.WARFRAME_DATA_PROVIDER_URL_PC = base + "/pc";
        // The download runs as soon as it is started; its result still comes back on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        for (int clip : new int[] {R.raw.siren, R.raw.morning_alarm, R.raw.night_alarm}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + clip),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    public static void stop() {
        feed.stop();
    }

    public static ViewActivity launch() {
        // Android grants the manifest's normal permissions when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.VIBRATE);
        view = Robolectric.buildActivity(ViewActivity.class).setup();
        settle();
        return view.get();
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
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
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
                    ? DataCollectorService.class : com.zalvolor.warframealarm.utils.BackgroundAudioPlayer.class;
            controller = Robolectric.buildService(type, intent).create();
            services.put(intent.getComponent(), controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            // An IntentService works on its own thread: wait until it has handled the intent.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        }
    }
}
