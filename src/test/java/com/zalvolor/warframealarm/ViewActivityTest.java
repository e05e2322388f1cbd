/*
 * Checks the results screen against the sample feed served by Host. It covers the licence dialog,
 * the hint, the enable box and its polling alarm, the way back from the settings, quitting, feed
 * errors, the wake-lock permission and the two static formatting helpers. setUp only serves the
 * feed, so a test can write preferences before Host.launch reads them. Launches and taps are
 * followed by Host.settle, which runs the download and delivers its results before the assertions.
 */
package com.zalvolor.warframealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.zalvolor.warframealarm.service.DataCollectorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
    /**
     * Text the results view shows while there is nothing to list.
     */
    private static final String HINT = "Configure Resource Filters and Enable Service to get matching rewards.";

    @Before
    public void setUp() throws Exception {
        // The screen is not launched here, so each test can store preferences first.
        Host.start(Host.SAMPLE);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static AlertDialog licenceDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The licence dialog is recognised by its title among the dialogs still showing; null
            // when none is.
            if (dialog.isShowing() && "Application not licensed".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static boolean checked(int id) {
        return ((CheckBox) Host.front().findViewById(id)).isChecked();
    }

    @Test
    public void opensWithTheLicenceDialogTheHintAndTheSavedEnableBox() {
        Host.launch();
        assertEquals("Buy", licenceDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(HINT, Host.text(R.id.tv_rewarded_items));
        assertFalse(checked(R.id.cb_enable_service));
        assertEquals("Warframe Alarm (free) 1.0.0", ShadowToast.getTextOfLatestToast());
        for (int id : new int[] {R.id.tv_config_info, R.id.cb_enable_service, R.id.btn_configure}) {
            // A positive height means the view was laid out with room on screen.
            assertTrue(Host.front().findViewById(id).getHeight() > 0);
        }

        // Launching again builds a new results screen that reads the saved enable flag.
        Host.prefs().edit().putBoolean("enable_service", true).commit();
        Host.launch();
        assertTrue(checked(R.id.cb_enable_service));
    }

    @Test
    public void enablingSchedulesPollingAndDisablingCancelsIt() {
        Host.launch();
        Host.tap(R.id.cb_enable_service);
        assertTrue(Host.prefs().getBoolean("enable_service", false));
        // Enabling leaves exactly one scheduled alarm, and the first poll runs during the settle
        // and lists the sample's alerts.
        assertEquals(1, Host.alarms().size());
        assertTrue(Host.text(R.id.tv_rewarded_items).contains("Alert Items (4)"));

        Host.tap(R.id.cb_enable_service);
        assertFalse(Host.prefs().getBoolean("enable_service", true));
        assertTrue(Host.alarms().isEmpty());
    }

    @Test
    public void configureChangesClearTheResults() {
        Host.prefs().edit().putString("filter_selections", "Forma").commit();
        Host.launch();
        // A poll is started by hand; the settle runs it and delivers the one item matching the
        // Forma filter.
        DataCollectorService.getAsyncData(false);
        Host.settle();
        assertEquals(1, DataCollectorService.myMatchingRewardItems.size());

        Host.tap(R.id.btn_configure);
        assertTrue(Host.front() instanceof MainActivity);
        // Clicking the first box changes the filters, which is what makes the results be cleared
        // on return.
        Host.settings.get().allInventoryCB.get(0).performClick();
        Host.tap(R.id.btn_done);
        assertTrue(Host.front() instanceof ViewActivity);
        assertTrue(DataCollectorService.myMatchingRewardItems.isEmpty());
        assertTrue(DataCollectorService.allCurrentRewardItems.isEmpty());
    }

    @Test
    public void backFromSettingsRestoresPolling() {
        Host.prefs().edit().putBoolean("enable_service", true).commit();
        Host.launch();
        Host.tap(R.id.btn_configure);
        // Back from the settings, then a settle, hands their result to the results screen, which
        // must leave the service enabled with its one alarm.
        Host.front().onBackPressed();
        Host.settle();
        assertTrue(Host.front() instanceof ViewActivity);
        assertTrue(DataCollectorService.enableService);
        assertEquals(1, Host.alarms().size());
    }

    @Test
    public void reopeningWhileTheServiceRunsRefreshesQuietly() {
        Host.prefs().edit().putString("filter_selections", "Forma").putBoolean("send_notifications", true)
                .putBoolean("use_alarm", true).commit();
        Host.launch();
        assertEquals(HINT, Host.text(R.id.tv_rewarded_items));

        // The screen is destroyed without Host.reset, so the service's static state stays as if
        // still running; the new screen shows the match but sends no notification and plays no
        // siren.
        Host.view.pause().stop().destroy();
        Host.launch();
        assertTrue(Host.text(R.id.tv_rewarded_items).contains("Your PS4 Matching Items (1):"));
        assertTrue(Host.notifications().isEmpty());
        assertEquals(0, Host.played(R.raw.siren));
    }

    @Test
    public void anEmptyOrUnreachableFeedShowsTheError() throws Exception {
        // An empty feed file: enabling polls it, and the error appears both as a toast and as the
        // results text.
        Host.serve("");
        Host.launch();
        Host.tap(R.id.cb_enable_service);
        assertEquals("Error: Could not make connection to Warframe [PS4] stats service!", ShadowToast.getTextOfLatestToast());
        assertEquals("Can not connect to Warframe [PS4] stats service.", Host.text(R.id.tv_rewarded_items));

        // With the server stopped the feed is unreachable; resetting the toasts makes the next
        // check see only the second poll's toast.
        Host.stop();
        ShadowToast.reset();
        DataCollectorService.getAsyncData(false);
        Host.settle();
        assertEquals("Error: Could not make connection to Warframe [PS4] stats service!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNextPollAfterAFeedErrorShowsResults() throws Exception {
        Path feed = Host.serve("");
        Host.launch();
        Host.tap(R.id.cb_enable_service);
        // The file Host serves is overwritten in place, so the next poll reads the sample.
        Files.copy(Host.SAMPLE, feed, StandardCopyOption.REPLACE_EXISTING);
        DataCollectorService.getAsyncData(false);
        Host.settle();
        assertTrue(Host.text(R.id.tv_rewarded_items).contains("Alert Items (4)"));
    }

    @Test
    public void backAsksAndYesQuitsTheSettingsToo() {
        ViewActivity view = Host.launch();
        Host.tap(R.id.btn_configure);
        MainActivity settings = Host.settings.get();

        // Back on the results screen while the settings are in front; item 1 ("No") keeps the app,
        // and item 0 ("Yes") finishes both screens.
        view.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to quit?", shadowOf(ask).getTitle().toString());
        assertEquals(Arrays.asList("Yes, quit now", "No, cancel and go back"), Arrays.asList(shadowOf(ask).getItems()));
        shadowOf(ask).clickOnItem(1);
        assertFalse(view.isFinishing());

        view.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(view.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void licenceRefusalOffersBuyAndQuit() {
        Host.launch();
        // The positive "Buy" button opens the store link, which Host records in opened because it
        // is not one of the app's screens.
        licenceDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("http://market.android.com/details?id=com.zalvolor.warframealarm", Host.opened.get(0).getDataString());

        // A fresh launch gives a new licence dialog, whose negative button closes the screen.
        ViewActivity view = Host.launch();
        licenceDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(view.isFinishing());
    }

    @Test
    public void aRefusedWakeLockIsExplained() {
        // Built without Host.launch, so the permissions are not granted and the screen asks with
        // request code 112.
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class).setup().get();
        assertEquals(112, shadowOf(view).getLastRequestedPermission().requestCode);

        view.onRequestPermissionsResult(112, new String[] {Manifest.permission.WAKE_LOCK}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You need to grant the WAKE_LOCK permission to use the alarm in the app when the screen is off.",
                ShadowToast.getTextOfLatestToast());
        // A denial shows the toast and clears the static flag; a later grant sets it again.
        assertFalse(ViewActivity.hasPermission);

        view.onRequestPermissionsResult(112, new String[] {Manifest.permission.WAKE_LOCK}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ViewActivity.hasPermission);
    }

    @Test
    public void formatResultsHeadsEachListAndPicksExpiryOrEta() {
        WarframeRewardItem event = new WarframeRewardItem();
        event.type = "Event";
        event.desc = "Orokin Reactor";
        event.missionNodeName = "Plains";
        event.expiry = "2026-12-24T16:00:00.000Z";
        event.eta = "9h";
        WarframeRewardItem alert = new WarframeRewardItem();
        alert.type = "Alert";
        alert.desc = "Forma";
        alert.missionNodeName = "Io";
        alert.expiry = "2026-12-18T19:30:00.000Z";
        alert.eta = "1h 30m";
        alert.isNightmare = true;
        alert.platform = "PC";

        // The event's expiry is converted to local time: 16:00Z showing as 21:30 means the
        // expected text assumes a zone 5 h 30 ahead of UTC.
        String events = ViewActivity.formatResults("event", new ArrayList<>(Arrays.asList(event)));
        assertEquals("<br/><b>Event Items (1):</b><ol><br/><li> Plains  <b>Event-->Reward: Orokin Reactor</b> expires <i>[12-24 21:30]</i></li></ol><p/>", events);
        String matches = ViewActivity.formatResults("match", new ArrayList<>(Arrays.asList(alert, alert)));
        // For the alert the bracket holds its eta text rather than a converted expiry; the heading
        // takes the platform from the item and counts both entries, and the nightmare flag adds a
        // prefix.
        assertTrue(matches.startsWith("<br/><b>Your PC Matching Items (2):</b><ol><br/><li> Nightmare! Io  <b>Alert-->Reward: Forma</b> expires <i>[1h 30m]</i></li><p/>"));
        assertTrue(matches.endsWith("expires <i>[1h 30m]</i></li></ol><p/>"));
        // An empty list gives an empty string, with no heading.
        assertEquals("", ViewActivity.formatResults("alert", new ArrayList<WarframeRewardItem>()));
    }

    @Test
    public void convertFromZuluShowsUtcInLocalTimeAndGivesEmptyOnBadText() {
        // 17:31:43Z becomes 23:01 under the same 5 h 30 offset; text that does not parse gives an
        // empty string.
        assertEquals("11-10 23:01", ViewActivity.convertFromZulu("2017-11-10T17:31:43.2705360Z"));
        assertEquals("", ViewActivity.convertFromZulu("soon"));
    }
}
