/*
 * Checks the settings screen through Host. Each test serves the sample feed, launches the results
 * screen, opens the settings with the configure button and taps their views. It then compares the
 * saved preferences, the screen's texts and the static fields of DataCollectorService. Host.tap
 * and tick settle after every click, so the settings' listeners have run before each assertion.
 */
package com.zalvolor.warframealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.zalvolor.warframealarm.service.DataCollectorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.start(Host.SAMPLE);
        Host.launch();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static MainActivity openSettings() {
        Host.tap(R.id.btn_configure);
        // Host.tap settles, and that is when Host builds the settings screen from the intent the
        // results screen started, so Host.settings is set by this point.
        return Host.settings.get();
    }

    private static List<String> ticked(MainActivity settings) {
        List<String> ticked = new ArrayList<>();
        for (CheckBox box : settings.allInventoryCB) {
            if (box.isChecked()) {
                ticked.add(box.getText().toString());
            }
        }
        return ticked;
    }

    private static void tick(MainActivity settings, String item) {
        // The check box is taken at the item's index in allTrackedItems, which relies on the boxes
        // being made in that order; clicking a ticked box unticks it.
        settings.allInventoryCB.get(Arrays.asList(MainActivity.allTrackedItems).indexOf(item)).performClick();
        Host.settle();
    }

    @Test
    public void platformAndOptionsAreSavedAndHandedToTheService() {
        openSettings();
        for (int id : new int[] {R.id.radio_choice_xbox, R.id.cb_notify, R.id.cb_cetus, R.id.cb_vibrate, R.id.cb_use_alarm}) {
            Host.tap(id);
        }
        // The preference keeps the lower-case radio value while the service field holds the
        // upper-case platform name.
        assertEquals("xbox", Host.prefs().getString("platform", ""));
        assertTrue(Host.prefs().getBoolean("send_notifications", false) && Host.prefs().getBoolean("cetus_cycle_notifications", false)
                && Host.prefs().getBoolean("vibrate", false) && Host.prefs().getBoolean("use_alarm", false));
        assertEquals("XBOX", DataCollectorService.myPlatform);
        assertTrue(DataCollectorService.sendNotif && DataCollectorService.cetusNotify && DataCollectorService.useVibrate
                && DataCollectorService.playAlarm);
    }

    @Test
    public void tickedFiltersAreSavedCountedShownAndRestored() {
        MainActivity settings = openSettings();
        tick(settings, "Forma");
        tick(settings, "Kuva");
        // Filters are saved as one string joined with a comma and a space, in tick order.
        assertEquals("Forma, Kuva", Host.prefs().getString("filter_selections", ""));
        assertEquals("Selected Resource Filter Items (2)", Host.text(R.id.resource_label));
        assertEquals("Filters: Forma, Kuva", Host.text(R.id.tv_config_items));
        assertEquals(Arrays.asList("Forma", "Kuva"), DataCollectorService.myFiltersToMatch);

        Host.tap(R.id.btn_done);
        assertEquals("PS4 Filters (2): Forma, Kuva", Host.text(R.id.tv_config_info));
        settings = openSettings();
        assertEquals(Arrays.asList("Forma", "Kuva"), ticked(settings));

        tick(settings, "Forma");
        tick(settings, "Kuva");
        // Unticking both leaves an empty string saved rather than a removed key, since the default
        // asked for here is null.
        assertEquals("", Host.prefs().getString("filter_selections", null));
        assertTrue(DataCollectorService.myFiltersToMatch.isEmpty());
        Host.tap(R.id.btn_done);
        assertTrue(ticked(openSettings()).isEmpty());
    }

    @Test
    public void theSavedPlatformPicksItsRadioAndAnyOtherPicksPc() {
        assertTrue(((RadioButton) openSettings().findViewById(R.id.radio_choice_ps4)).isChecked());
        Host.front().onBackPressed();
        Host.settle();

        // An unknown saved platform selects the PC radio and is overwritten with "pc" when the
        // settings open.
        Host.prefs().edit().putString("platform", "switch").commit();
        assertTrue(((RadioButton) openSettings().findViewById(R.id.radio_choice_pc)).isChecked());
        assertEquals("pc", Host.prefs().getString("platform", ""));
    }

    @Test
    public void backReturnsOkWithMadeChanges() {
        MainActivity settings = openSettings();
        tick(settings, "Forma");
        // Back is pressed directly, without settling, so the result code and intent are read from
        // the settings activity before Host hands them back.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("true", shadowOf(settings).getResultIntent().getStringExtra("made_changes"));
    }
}
