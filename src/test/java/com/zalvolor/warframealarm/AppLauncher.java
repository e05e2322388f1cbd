/*
 * Drives the app from the command line inside Robolectric. Host serves the world-state file and
 * launches the results screen. Each name from the taps property is then tapped, Host.settle lets
 * the app react, and show prints the screen. tap looks in the showing dialogs first, top one
 * first: it matches list items by text, then views by text or id name, before falling back to the
 * front screen. show prints the visible views, plus only those toasts, notifications, opened
 * intents and sounds that are new since the previous step, using the four counters as cursors into
 * growing lists.
 */
package com.zalvolor.warframealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, with Robolectric as the Android host:
 * mvn -q test -Dtest=AppLauncher [-Dworldstate=FILE] [-Dtaps="Configure;PS4;Forma;Done;Enable Service"]
 * Starts the world-state stand-in, launches ViewActivity, performs each tap (a view's text or id
 * name, in the showing dialog first, else in the front screen; "back" presses Back) and prints
 * what a device shows after the launch and after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Cursors into growing lists: each holds how many entries show has already printed, so every
     * step prints only the newer ones.
     */
    private int playersShown;
    private int toastsShown;
    private int notificationsShown;
    private int intentsShown;

    @Test
    public void launch() throws Exception {
        // Without -Dworldstate the sample file is served.
        Host.start(System.getProperty("worldstate") == null ? Host.SAMPLE : Paths.get(System.getProperty("worldstate")));
        Host.launch();
        show("launch");
        // With no taps property the split gives one empty string, which the blank check skips.
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.isBlank()) {
                tap(tap.trim());
                // Settling before printing lets started services, due alarms and opened screens
                // run, so the output shows the tap's effect.
                Host.settle();
                show("tap " + tap.trim());
            }
        }
        Host.stop();
    }

    private void tap(String name) {
        if (name.equalsIgnoreCase("back")) {
            // Back goes to the front screen even while a dialog shows.
            Host.front().onBackPressed();
            return;
        }
        // For a list dialog, an item whose text matches is clicked by its index; otherwise the
        // dialog's own views, such as its buttons, are searched.
        for (Dialog dialog : showingDialogs()) {
            if (dialog instanceof AlertDialog) {
                CharSequence[] items = items((AlertDialog) dialog);
                for (int i = 0; i < items.length; i++) {
                    if (items[i].toString().equalsIgnoreCase(name)) {
                        shadowOf((AlertDialog) dialog).clickOnItem(i);
                        return;
                    }
                }
            }
            View found = find(dialog.getWindow().getDecorView(), name);
            if (found != null) {
                found.performClick();
                return;
            }
        }
        // No dialog had a match, so the front screen is searched; an unknown name only prints a
        // note and the run carries on.
        View found = find(Host.front().getWindow().getDecorView(), name);
        if (found == null) {
            System.out.println("  (nothing to tap named \"" + name + "\")");
        } else {
            found.performClick();
        }
    }

    /** The dialogs on screen, the top one first. */
    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Inserting at the front reverses getShownDialogs' order, so the latest shown
                // dialog comes first as long as that list is in show order.
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    private static CharSequence[] items(AlertDialog dialog) {
        // A dialog without a list view has no items, so an empty array is returned instead of
        // asking the shadow.
        return dialog.getListView() == null ? new CharSequence[0] : shadowOf(dialog).getItems();
    }

    private static View find(View view, String name) {
        // A hidden view is skipped together with its whole subtree, so nothing off screen can be
        // tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(name)) {
            return view;
        }
        // Ids of 0 or below, such as NO_ID, have no resource name; a positive id made at runtime
        // has none either, and getResourceEntryName throws for it.
        if (view.getId() > 0) {
            try {
                if (view.getResources().getResourceEntryName(view.getId()).equalsIgnoreCase(name)) {
                    return view;
                }
            } catch (RuntimeException notNamed) {
                // an id without a name
            }
        }
        // Adapter views are searched through fresh views from their adapter, one per position,
        // rather than through their current children; the first match in depth-first order wins.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View item = find(adapter.getView(i, null, (ViewGroup) view), name);
                if (item != null) {
                    return item;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), name);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    private void show(String step) {
        System.out.println("==== after " + step);
        Activity front = Host.front();
        // The results screen finishing means the app quit, even if the settings screen is still in
        // front.
        if (Host.view.get().isFinishing()) {
            System.out.println("The app has closed.");
            return;
        }
        System.out.println("Screen: " + front.getClass().getSimpleName());
        // Only the content view is printed, which leaves out the window's own decoration.
        print(front.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        for (Dialog dialog : showingDialogs()) {
            // Each showing dialog is read as an AlertDialog: title, optional message, the visible
            // positive and negative buttons, then any list items.
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            CharSequence message = shadow.getMessage();
            System.out.println("Dialog: " + shadow.getTitle() + (message == null || message.length() == 0 ? "" : " - " + message));
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
            for (CharSequence item : items((AlertDialog) dialog)) {
                System.out.println("  - " + item);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read from the shadow's field, and line breaks become " | " to
            // keep it on one line.
            System.out.println("Toast: " + ReflectionHelpers.<String>getField(shadowOf(toasts.get(toastsShown)), "text").replace("\n", " | "));
        }
        NotificationManager nm = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        for (; notificationsShown < notes.size(); notificationsShown++) {
            Notification note = notes.get(notificationsShown);
            CharSequence title = note.extras.getCharSequence(Notification.EXTRA_TITLE);
            // A notification without a title prints as "(empty)".
            System.out.println("Notification: " + (title == null ? "(empty)"
                    : title + " - " + note.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        for (; intentsShown < Host.opened.size(); intentsShown++) {
            Intent intent = Host.opened.get(intentsShown);
            System.out.println("Opens: " + intent.getAction() + " " + intent.getData());
        }
        for (; playersShown < Host.players.size(); playersShown++) {
            MediaPlayer player = Host.players.get(playersShown);
            // Only a player whose position has moved past 0 counts as playing; its data source is
            // compared with each registered clip to print that clip's resource name.
            if (shadowOf(player).getCurrentPositionRaw() > 0) {
                for (int clip : Host.CLIPS) {
                    if (Host.source(clip).equals(shadowOf(player).getDataSource())) {
                        System.out.println("Sound: playing " + front.getResources().getResourceEntryName(clip));
                    }
                }
            }
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) front.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.isVibrating()) {
            System.out.println("Vibrating for " + vibrator.getMilliseconds() + " ms");
            // Reset after printing, so the same vibration is not reported again at the next step.
            ShadowVibrator.reset();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Adapter views are summed up in one line with the item count and the texts of checked
        // items; for example, two ticked boxes named Forma and Kuva print "ticked: Forma, Kuva".
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            StringBuilder ticked = new StringBuilder();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, (ViewGroup) view);
                if (item instanceof CompoundButton && ((CompoundButton) item).isChecked()) {
                    ticked.append(ticked.length() > 0 ? ", " : "").append(((CompoundButton) item).getText());
                }
            }
            System.out.println(indent + "Grid of " + (adapter == null ? 0 : adapter.getCount()) + " boxes, ticked: "
                    + (ticked.length() > 0 ? ticked : "none"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText());
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Multi-line text keeps the indent on every line; empty text views print nothing.
            System.out.println(indent + ((TextView) view).getText().toString().trim().replace("\n", "\n" + indent));
        }
    }
}
