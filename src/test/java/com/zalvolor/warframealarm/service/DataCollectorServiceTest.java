/*
 * Robolectric tests of DataCollectorService, run partly through the Host helper (launching the
 * app, settling work, reading views, counting played sounds, notifications and alarms) and partly
 * by calling its static methods directly. setUp starts Host with the sample world-state file and
 * reads the same file into sample, so parsing tests see the data the server hands out. Much of the
 * service's state lives in static fields that the tests read, set and reset by hand, so within a
 * test the order of calls matters. A poll is simulated by invoking the alarm receiver directly and
 * then settling.
 */
package com.zalvolor.warframealarm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.zalvolor.warframealarm.Host;
import com.zalvolor.warframealarm.R;
import com.zalvolor.warframealarm.WarframeRewardItem;
import com.zalvolor.warframealarm.utils.BackgroundAudioPlayer;
import com.zalvolor.warframealarm.utils.MyAlarmManagerBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorServiceTest {
    private String sample;

    @Before
    public void setUp() throws Exception {
        // The sample feed is started before each test; tearDown stops it again.
        Host.start(Host.SAMPLE);
        sample = new String(Files.readAllBytes(Host.SAMPLE), "UTF-8");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Enables the service, stores the filter string and sets each named option to true. commit()
     * writes synchronously, so the values are in place before the app launches.
     */
    private static void launchEnabledWith(String filters, String... options) {
        android.content.SharedPreferences.Editor prefs = Host.prefs().edit().putBoolean("enable_service", true)
                .putString("filter_selections", filters);
        for (String option : options) {
            prefs.putBoolean(option, true);
        }
        prefs.commit();
        Host.launch();
    }

    private static void poll() {
        // Calls onReceive directly with an empty Intent instead of waiting for the alarm to fire;
        // settle lets the resulting work finish.
        new MyAlarmManagerBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        Host.settle();
    }

    private static List<String> names(List<WarframeRewardItem> items) {
        List<String> names = new ArrayList<>();
        for (WarframeRewardItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    private static boolean vibrating() {
        // Reads the Robolectric shadow of the system vibrator instead of a real device.
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void aPollShowsEveryListAndTheMatches() {
        launchEnabledWith("Forma");
        String shown = Host.text(R.id.tv_rewarded_items);
        // The item counts 1+4+3+2+2+1+1 add up to the 14 items that theSampleFillsEveryList
        // expects in allCurrentRewardItems; the single Forma match is counted on its own.
        for (String header : new String[] {"Event Items (1)", "Alert Items (4)", "Invasion Items (3)", "Eidolon Jobs (2)",
                "Eidolon Bounties (2)", "Void Trader Inventory (1)", "Darvo Daily Deals (1)", "Your PS4 Matching Items (1)",
                "Cetus Reward Pool: Forma Blueprint", "On Cetus: 1h 20m to Night"}) {
            assertTrue(header, shown.contains(header));
        }
    }

    @Test
    public void aMatchSoundsVibratesAndNotifiesOnce() {
        // With alarm, vibration and notifications all switched on, one match must trigger the
        // siren once, start the vibrator and post a notification.
        launchEnabledWith("Nightmare", "use_alarm", "vibrate", "send_notifications");
        assertEquals(1, Host.played(R.raw.siren));
        assertTrue(vibrating());
        List<Notification> notes = Host.notifications();
        // The newest notification is taken, so earlier notifications in the list do not matter.
        Notification note = notes.get(notes.size() - 1);
        assertEquals("Warframe Alarm [PS4]: 1 Match found.", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nightmare!Accelerated Blast from Cytherean (Venus)  expires 2h 0m\n", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second poll over the unchanged feed must not post the same match again.
        poll();
        assertEquals(notes.size(), Host.notifications().size());
    }

    @Test
    public void changedAlertTextIsNotifiedAgainAndSoundAndVibrationFollowTheirOptions() throws Exception {
        // Host.serve returns the path of the served file, so rewriting that file changes what the
        // next poll sees.
        Path feed = Host.serve(sample);
        launchEnabledWith("Nightmare", "send_notifications");
        int notes = Host.notifications().size();
        // Only send_notifications is on, so neither the siren nor the vibrator may fire.
        assertEquals(0, Host.played(R.raw.siren));
        assertFalse(vibrating());

        // Changing the expiry from "2h 0m" to "1h 59m" makes the alert text differ, which counts
        // as a new match to notify.
        Files.write(feed, sample.replace("\"2h 0m\"", "\"1h 59m\"").getBytes("UTF-8"));
        poll();
        assertEquals(notes + 1, Host.notifications().size());
    }

    @Test
    public void theCetusAlarmPlaysWhenTheCycleTurns() {
        launchEnabledWith("", "cetus_cycle_notifications");
        // "1h 20m to Night" in the sample gives (60+20)×60,000 = 4,800,000 ms.
        assertEquals(4_800_000, DataCollectorService.cetusMsRemaining);
        assertEquals(0, Host.played(R.raw.night_alarm));
        poll();

        // Advancing the main looper by the remaining time lets the scheduled cycle change run,
        // which plays the night alarm and updates the config text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataCollectorService.cetusMsRemaining));
        Host.settle();
        assertEquals(1, Host.played(R.raw.night_alarm));
        assertEquals("It is now Night on Cetus! Happy Eidolon Hunting.", Host.text(R.id.tv_config_info));
    }

    @Test
    public void theAlarmServiceRunsInTheForegroundOnTheAppsChannel() {
        ServiceController<BackgroundAudioPlayer> audio = Robolectric.buildService(BackgroundAudioPlayer.class).create().startCommand(0, 1);
        // The audio service does its work on its own looper, read here by reflection from
        // mServiceLooper; idling it runs the start command so that foreground mode is entered.
        shadowOf((Looper) ReflectionHelpers.getField(audio.get(), "mServiceLooper")).idle();
        String channel = shadowOf(audio.get()).getLastForegroundNotification().getChannelId();
        // The foreground notification's channel must be one that is registered with
        // NotificationManager.
        assertTrue(channel != null && ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel) != null);
    }

    @Test
    public void bindAndOneTimePollAlarm() {
        Host.launch();
        // Takes the first service that Host tracks after launch and expects it to be the
        // DataCollectorService.
        DataCollectorService service = (DataCollectorService) Host.services.values().iterator().next().get();
        // The binder must return the same service instance it was obtained from.
        assertSame(service, ((DataCollectorService.LocalBinder) service.onBind(new Intent())).getServerInstance());

        service.onetimeTimer();
        ShadowAlarmManager.ScheduledAlarm alarm = Host.alarms().get(0);
        assertEquals(0, alarm.interval);
        // An interval of 0 and a trigger time no later than now mean a single poll due at once,
        // not a repeating one.
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis());
    }

    @Test
    public void cycleTimeLeftAndAgeTexts() {
        assertEquals("2h 5m to Day", DataCollectorService.getEarthCycle(sample));
        // getEarthCycle also stores the result in earthCycle with an "On Earth: " prefix;
        // getCetusCycle does the same for Cetus.
        assertEquals("On Earth: 2h 5m to Day", DataCollectorService.earthCycle);
        assertEquals("1h 20m to Night", DataCollectorService.getCetusCycle(sample));
        assertEquals("On Cetus: 1h 20m to Night", DataCollectorService.cetusCycle);

        // With the state left by the calls above, the text is a hint instead of a time left.
        assertTrue(DataCollectorService.getRemainingTime().startsWith("To get the current time cycle on Cetus"));
        // Setting startTime to now leaves almost no elapsed time. 4,800,000 ms (80 min) is shown
        // as "1h", while 2,730,000 ms (45.5 min) with isCetusNight set is shown as "45m until
        // Day".
        DataCollectorService.startTime = System.nanoTime();
        DataCollectorService.cetusMsRemaining = 4_800_000;
        assertEquals("On Cetus: 1h until Night.", DataCollectorService.getRemainingTime());
        DataCollectorService.isCetusNight = true;
        DataCollectorService.cetusMsRemaining = 2_730_000;
        assertEquals("On Cetus: 45m until Day.", DataCollectorService.getRemainingTime());

        DataCollectorService service = new DataCollectorService();
        // The pattern has no fraction and is set to UTC, matching the timestamps getDate is given.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // 90 minutes gives "1 hours ago", 30 hours gives "yesterday", 20 days gives "2 weeks ago"
        // and 45 days gives "1 months ago".
        assertEquals("1 hours ago", service.getDate(format.format(new Date(now - 90 * 60_000L))));
        assertEquals("yesterday", service.getDate(format.format(new Date(now - 30 * 3_600_000L))));
        assertEquals("2 weeks ago", service.getDate(format.format(new Date(now - 20 * 86_400_000L))));
        assertEquals("1 months ago", service.getDate(format.format(new Date(now - 45 * 86_400_000L))));
        // 17:31 UTC is expected as 23:01, which is 5h30m later; the seconds and fraction are
        // dropped.
        assertEquals("11-10 23:01", service.convertFromZulu("2017-11-10T17:31:43.27Z"));
    }

    @Test
    public void theSampleFillsEveryList() {
        // refreshResults parses the sample straight into the static lists without going through
        // Host or a poll.
        DataCollectorService.refreshResults(sample);
        assertEquals(Arrays.asList("Orokin Reactor"), names(DataCollectorService.eventRewards));
        WarframeRewardItem job = DataCollectorService.eidolonRewards.get(1);
        assertEquals("Cetus Reward Pool: Forma Blueprint", job.desc);
        assertEquals("Ghoul Purge - Level 15-25 Ghoul Bounty", job.missionType);
        assertEquals(Arrays.asList("Orokin Catalyst Blueprint", "Nitain Extract", "Accelerated Blast", "credits 12000cr"),
                names(DataCollectorService.alertRewards));
        // The third alert is the nightmare one that the filter tests match on.
        assertTrue(DataCollectorService.alertRewards.get(2).isNightmare);
        assertEquals("Level 20-30", DataCollectorService.alertRewards.get(0).enemyLevel);

        List<WarframeRewardItem> invasions = DataCollectorService.invasionRewards;
        assertEquals(Arrays.asList("Fieldron", "Strun Wraith Barrel", "Mutagen Mass"), names(invasions));
        // An invasion's position and faction together describe which side the reward supports.
        assertEquals("Attacking Corpus", invasions.get(0).invasionPosition + " " + invasions.get(0).missionFaction);
        assertEquals("Defending Grineer", invasions.get(1).invasionPosition + " " + invasions.get(1).missionFaction);
        assertTrue(invasions.get(2).vsInfestation);

        assertEquals("Ostrons Reward Pool: Breath Of The Eidolon", DataCollectorService.syndicateRewards.get(0).desc);
        assertEquals(2, DataCollectorService.syndicateRewards.size());
        assertEquals("Primed Fury 300 ducats + 110000 credits", DataCollectorService.voidTraderRewards.get(0).desc);
        assertEquals("Vectis Original Price: 175. Sale Price: 131 platinum.", DataCollectorService.darvoDailyRewards.get(0).desc);
        // 14 is the sum of the list sizes checked in aPollShowsEveryListAndTheMatches.
        assertEquals(14, DataCollectorService.allCurrentRewardItems.size());
        assertFalse(DataCollectorService.hasServiceError);
    }

    @Test
    public void aMalformedAlertOrInvasionRaisesTheServiceError() {
        // An alert whose mission lacks its fields sets the static error flag and message.
        DataCollectorService.getAlerts("{\"alerts\":[{\"mission\":{}}]}");
        assertTrue(DataCollectorService.hasServiceError);
        assertEquals("No data available ", DataCollectorService.serviceError);

        // The flag is static and would still be true, so it is cleared here; otherwise the next
        // assertion would pass whatever getInvasions did.
        DataCollectorService.hasServiceError = false;
        DataCollectorService.getInvasions("{\"invasions\":[{\"attackerReward\":{}}]}");
        assertTrue(DataCollectorService.hasServiceError);
    }

    @Test
    public void filtersMatchByTextAndKeywordsAndEachItemOnce() {
        DataCollectorService.refreshResults(sample);
        assertTrue(DataCollectorService.myMatchingRewardItems.isEmpty());

        // The string splits at ", " into four filters. Orokin Catalyst Blueprint matches both
        // Blueprint and Kuva but is listed once, and Nitain Extract matches only through "Kuva" in
        // its mission text.
        DataCollectorService.importFilters("Forma, Nightmare, Kuva, Blueprint");
        DataCollectorService.refreshResults(sample);
        assertEquals(Arrays.asList("Forma Blueprint", "Accelerated Blast", "Orokin Catalyst Blueprint", "Nitain Extract"),
                names(DataCollectorService.myMatchingRewardItems));
        String message = DataCollectorService.matchAlertMessage;
        // The message holds one line per matched item.
        assertEquals(4, message.split("\n").length);
        assertTrue(message.contains("Nightmare!Accelerated Blast from Cytherean (Venus)  expires 2h 0m\n"));
        assertTrue(message.contains("Kuva: 8000cr + Orokin Catalyst Blueprint + 3x Nitain Extract from Taveuni (Kuva Fortress)  expires 1h 30m\n"));
    }

    @Test
    public void savedFiltersSplitOnCommaAndSpace() {
        Host.prefs().edit().putString("filter_selections", "Argon Crystal, Forma").commit();
        Host.launch();
        assertEquals(Arrays.asList("Argon Crystal", "Forma"), DataCollectorService.myFiltersToMatch);
        // "Argon Crystal, Forma" above split into two filters, but "Forma,Kuva" has no space after
        // the comma and stays a single filter.
        DataCollectorService.importFilters("Forma,Kuva");
        assertEquals(Arrays.asList("Forma,Kuva"), DataCollectorService.myFiltersToMatch);
    }

    @Test
    public void convertToMsReadsHoursAndMinutes() {
        // 1h 20m gives 80×60,000 = 4,800,000 ms, 45m gives 2,700,000 and 2h with no minutes gives
        // 7,200,000.
        assertEquals(4_800_000, DataCollectorService.convertToMS("On Cetus: 1h 20m to Night"));
        assertEquals(2_700_000, DataCollectorService.convertToMS("On Cetus: 45m to Day"));
        assertEquals(7_200_000, DataCollectorService.convertToMS("On Cetus: 2h to Day"));
        // Text that has no time part throws instead of returning 0.
        assertThrows(StringIndexOutOfBoundsException.class, () -> DataCollectorService.convertToMS("On Cetus"));
    }

    @Test
    public void aMissingCycleKeepsTheLastCetusTime() {
        Host.launch();
        // Known values are set first so that the lines below show whether anything overwrote them.
        DataCollectorService.cetusCycle = "";
        DataCollectorService.cetusMsRemaining = 1234;
        assertEquals("", DataCollectorService.getCetusCycle("{}"));
        assertEquals("", DataCollectorService.cetusCycle);
        // Renaming the cetusCycle key removes the cycle from the feed, and processData must then
        // leave the last remaining time unchanged.
        DataCollectorService.processData(sample.replace("\"cetusCycle\"", "\"noCycle\""));
        assertEquals(1234, DataCollectorService.cetusMsRemaining);
    }
}
