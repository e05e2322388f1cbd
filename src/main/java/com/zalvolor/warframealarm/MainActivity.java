/*
 * Presents a settings screen where the user picks a platform, four notification options and which
 * resource names to filter on, and keeps each choice in shared preferences. onCreate builds one
 * CheckBox per name in allTrackedItems and shows them through a grid adapter that hands back those
 * same boxes. It then wires listeners, and getPrefs loads the saved values into the widgets. Each
 * user change runs savePrefs, which reads the widgets back, writes the preferences, sets
 * haveMadeChanges and sends a local CONFIG_INTENT broadcast. The isAfterLoad flag keeps filter
 * ticks made during loading from saving until the last imported filter, and leaving returns a
 * result telling the caller whether anything changed.
 */
package com.zalvolor.warframealarm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.zalvolor.warframealarm.service.DataCollectorService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Most settings are public static fields, so they can be read without an instance and keep their
 * values after the activity finishes; savePrefs refreshes them from the widgets on every save.
 */
public class MainActivity extends Activity {

    static final String TAG = "WarframeCfg";

    Button btn_done;
    private AdRequest mAdRequest;
    private AdView mAdView;

    /**
     * Set by every savePrefs and reset in onCreate once loading is over; returnActivityResult
     * reports it to the caller.
     */
    public static Boolean haveMadeChanges = false;
    /**
     * These four mirror the checkboxes and the preference keys use_alarm, send_notifications,
     * cetus_cycle_notifications and vibrate; getPrefs fills them from storage and savePrefs fills
     * them from the boxes.
     */
    public static boolean use_alarm = false;
    public static boolean sendNotif = false;
    public static boolean cetusNotify = false;
    public static boolean useVibrate_Notifications = false;

    private static final int REQUEST_WAKE_LOCK = 112;

    CheckBox cb_notify, cb_cetus, cb_vibrate, cb_use_alarm;

    /**
     * Static, so these views belong to whichever instance ran onCreate last; savePrefs writes the
     * timestamp, the ticked count and the filter text into them.
     */
    static TextView tv_config_items, timestamp, resource_label;
    private RadioGroup radioPlatformGroup;
    private RadioButton radioPlatformButton_pc, radioPlatformButton_ps4, radioPlatformButton_xbox;

    /**
     * The order here fixes both the grid order and the order of names in the saved filter string,
     * because savePrefs walks the boxes built from this array by index. No name contains a comma,
     * so joining with ", " and splitting on it gives back the same names.
     */
    public static final String[] allTrackedItems = {
            "Archwing", "Alloy Plate", "Accelerated Blast", "Arcane", "Argon Crystal", "Armored Agility",
            "Augur", "Axi", "Barrel", "Beacon", "Blade", "Blaze", "Blueprint", "Breath Of The Eidolon", "Burning Wasp",
            "Carving Mantis", "Charged Chamber", "Chassis", "Circuits", "Constitution", "Control Module",
            "Corrosive Projection", "Credits", "Cryotic", "Cryptographic ALU", "Dagger", "Dead Eye", "Detonite Injector",
            "Eidolon Shard", "Eleventh Storm", "Endo", "Enemy Radar", "Energy Inversion", "Energy Siphon",
            "Enhanced Durability", "Exilus Adapter", "Ferrite", "Fieldron", "Focus Energy", "Forma", "Fortitude",
            "Fracturing Wind", "Gallium", "Gauntlet", "Gemini Cross", "Gift", "Gladiator", "Grim Fury", "Grip",
            "Grokdrul", "Hammer Shot", "Handle", "Heatsink", "Helmet", "Hilt", "Hunter", "Ice Storm",
            "Infested Impedance", "Intensify", "Intact Sentient Core", "Iradite", "Journal Fragment", "Kavat", "Kubrow",
            "Kuva", "Lens", "Lethal Torrent", "Lith", "Lower Limb", "Madurai", "Meso", "Morphics", "Mutagen",
            "Nano Spores", "Naramon", "Nav Coordinate", "Neo", "Neural Sensors", "Neuroptics", "Neurodes",
            "Nightmare", "Nistlepod", "Nitain Extract", "Omega Isotopes",
            "Orokin Catalyst", "Orokin Cell", "Orokin Reactor", "Oxium", "Physique", "Pigment", "Pistol Scavenger",
            "Plastids", "Point Blank", "Polymer", "Prime", "Reaping Spiral", "Receiver", "Rejuvenation", "Relic",
            "Rending Strike", "Rifle Amp", "Rifle Scavenger", "Rubedo", "Salvage", "Seeking Fury", "Shield Disruption",
            "Shimmering Blight", "Shotgun Scavenger", "Sinking Talon", "Skin", "Sniper Scavenger", "Speed Holster",
            "Sprint Boost", "Steel Charge", "Stock", "Streamline", "String", "Stunning Speed",
            "Swirling Tiger", "Swooping Falcon", "Sword", "Synthula", "Systems", "Tellurium",
            "Twirling Spire", "Upper Limb", "Unairu", "Vazarin", "Vigilante", "Vigor", "Void Traces", "Wildfire",
            "Wisp", "Zaw", "Zenurik"};

    public static String appName = "";

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    /**
     * Holds ps4, xbox or pc, as set by the radio listener or read by getPrefs, and is saved under
     * the key platform.
     */
    static String platform = "ps4";

    public static boolean hasPermission = false;

    static String msg = "";

    /**
     * mContext holds the application context, not the activity; the checkboxes, preferences and
     * broadcasts all go through it.
     */
    static Context mContext = null;
    static Activity mActivity = null;

    /**
     * setupContentViewPadding
     *
     * @param activity activity
     * @param top      true meant to change top padding, false means bottom padding
     * @param margin   amount to pad
     */
    public static void setupContentViewPadding(Activity activity, boolean top, int margin)
    {
        // Takes the first child of the window's content frame, which is the root of the layout
        // passed to setContentView, and replaces only one padding edge while copying the other
        // three. setContentView must have run first, or getChildAt returns null.
        ViewGroup vg = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View mChildOfContent = vg.getChildAt(0);

        if (top)
            mChildOfContent.setPadding(mChildOfContent.getPaddingLeft(), margin, mChildOfContent.getPaddingRight(), mChildOfContent.getPaddingBottom());
        else
            mChildOfContent.setPadding(mChildOfContent.getPaddingLeft(), mChildOfContent.getPaddingTop(), mChildOfContent.getPaddingRight(), margin);
    }

    /**
     * Starts DataCollectorService through the stored dcServiceMonitor class and keeps the Intent
     * in dcServiceIntent, which stopDataCollectorService needs in order to stop it.
     * isDcServiceRunning only records the request; isMyServiceRunning asks the system.
     */
    private void startDataCollectorService() {
        if (mContext != null) {
            dcServiceIntent = new Intent(mContext, dcServiceMonitor);
            mContext.startService(dcServiceIntent);
            isDcServiceRunning = true;
        }

        if (ViewActivity.debugIt)
            Log.i(TAG, "data collector service started.");
    }

    public static boolean isDcServiceRunning = false;

    /**
     * Stops the service only when this instance built dcServiceIntent in
     * startDataCollectorService; otherwise it just clears the flag. It does nothing when mContext
     * is null.
     */
    private void stopDataCollectorService() {
        if (mContext != null) {
            if (dcServiceIntent != null)
                mContext.stopService(dcServiceIntent);
            isDcServiceRunning = false;
        }

        if (ViewActivity.debugIt)
            Log.i(TAG, "data collector service stopped.");
    }

    GridView gridview = null;
    resourceSelectionCbAdapter resGridAdapter = null;

    /**
     * Holds one box per allTrackedItems entry at the same index. The adapter returns these boxes,
     * and savePrefs and importFilters read them, so this list is where the on-screen filter state
     * lives.
     */
    ArrayList<CheckBox> allInventoryCB = new ArrayList<>();
    ArrayList<CompoundButton.OnCheckedChangeListener> allInventoryCBListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ViewActivity.debugIt)
            Log.e(TAG, "WarframeCfg-->onCreate()");

        // Set first because addResourceCB, getPrefs and savePrefs all go through mContext.
        mContext = getApplicationContext();
        mActivity = this;

        appName = mContext.getString(R.string.app_name);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            setContentView(R.layout.activity_main_free);
        } catch (Exception ee) {
            Log.e(TAG, ee.getMessage());
            ee.printStackTrace();
        }

        try {
            // The ad setup is wrapped in a catch of NoClassDefFoundError, so if the ads classes
            // are missing at runtime the error is only logged and the rest of the screen still
            // loads.
            MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_app_id));

            mAdView = (AdView) findViewById(R.id.adView);
            mAdRequest = new AdRequest.Builder().build();
            try {
                mAdView.loadAd(mAdRequest);

                // setAlpha exists only from API 11, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mAdView.setAlpha(0.85f);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }

            if (mAdView != null)
                mAdView.setAdListener(new AdListener() {
                                          @Override
                                          public void onAdLoaded() {
                                              mAdView.getHeight();
                                          }


                                          @Override
                                          public void onAdFailedToLoad(int errorCode) {
                                              // Code to be executed when an ad request fails.
                                              Log.e(TAG, "failed to load Ad. " + errorCode);
                                          }

                                          @Override
                                          public void onAdOpened() {
                                              // Code to be executed when an ad opens an overlay that
                                              // covers the screen.
                                          }

                                          @Override
                                          public void onAdLeftApplication() {
                                              // Code to be executed when the user has left the app.
                                          }

                                          @Override
                                          public void onAdClosed() {
                                              // Code to be executed when when the user is about to return
                                              // to the app after tapping on an ad.
                                          }
                                      }

                );
        } catch (NoClassDefFoundError ex) {
            Log.e(TAG, "gor error in loadAd: " + ex.getMessage());
        }

        tv_config_items = (TextView) findViewById(R.id.tv_config_items);
        timestamp = (TextView) findViewById(R.id.timestamp);
        resource_label = (TextView) findViewById(R.id.resource_label);

        // Shows 0 until the first savePrefs replaces it with the ticked count.
        resource_label.setText("Resource Filter Items (0)");

        radioPlatformGroup = (RadioGroup) findViewById(R.id.radio_platform);

        // Maps the checked button's label, ignoring case, to a platform key; a label matching none
        // of the three leaves platform unchanged. It saves on every check change, including the
        // one getPrefs causes when it checks the stored platform.
        radioPlatformGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
                boolean isChecked = checkedRadioButton.isChecked();

                if (ViewActivity.debugIt)
                    Log.i(TAG, "checkedRadioButton [" + checkedRadioButton.getText() + "] checked: " + isChecked);

                if (checkedRadioButton.getText().toString().equalsIgnoreCase("ps4")) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "platform checked PS4");

                    platform = "ps4";
                } else if (checkedRadioButton.getText().toString().equalsIgnoreCase("xbox")) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "platform checked XBox");

                    platform = "xbox";
                } else if (checkedRadioButton.getText().toString().equalsIgnoreCase("pc")) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "platform checked PC");
                    platform = "pc";
                }

                savePrefs();
            }
        });

        radioPlatformButton_pc = (RadioButton) findViewById(R.id.radio_choice_pc);
        radioPlatformButton_ps4 = (RadioButton) findViewById(R.id.radio_choice_ps4);
        radioPlatformButton_xbox = (RadioButton) findViewById(R.id.radio_choice_xbox);

        cb_notify = (CheckBox) findViewById(R.id.cb_notify);

        // These four boxes use click listeners rather than check-change listeners, so getPrefs can
        // call setChecked on them without triggering a save.
        cb_notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = cb_notify.isChecked();

                if (checked) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_notify Checked");
                    sendNotif = true;
                } else {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_notify Un-Checked");
                    sendNotif = false;
                }

                savePrefs();
            }
        });

        cb_cetus = (CheckBox) findViewById(R.id.cb_cetus);
        cb_cetus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = cb_cetus.isChecked();

                if (checked) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_cetus Checked");
                    cetusNotify = true;
                } else {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_cetus Un-Checked");
                    cetusNotify = false;
                }
                savePrefs();
            }
        });

        cb_vibrate = (CheckBox) findViewById(R.id.cb_vibrate);
        cb_vibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = cb_vibrate.isChecked();

                if (checked) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_vibrate Checked");
                    useVibrate_Notifications = true;
                } else {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_vibrate Un-Checked");
                    useVibrate_Notifications = false;
                }
                savePrefs();
            }
        });

        cb_use_alarm = (CheckBox) findViewById(R.id.cb_use_alarm);
        cb_use_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = cb_use_alarm.isChecked();

                if (checked) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_use_alarm Checked");
                    use_alarm = true;
                } else {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "cb_use_alarm Un-Checked");
                    use_alarm = false;
                }
                savePrefs();
            }
        });

        allInventoryCB = new ArrayList<CheckBox>();
        allInventoryCBListeners = new ArrayList<CompoundButton.OnCheckedChangeListener>();

        // add checkboxes
        for (int i = 0; i < MainActivity.allTrackedItems.length; i++)
            addResourceCB(i);

        // The adapter reports allTrackedItems.length items and indexes allInventoryCB by position,
        // so the loop above must have built every box first.
        gridview = (GridView) findViewById(R.id.gridview_resource_cb);

        resGridAdapter = new resourceSelectionCbAdapter(this);
        gridview.setAdapter(resGridAdapter);

        if (ViewActivity.debugIt)
            Log.i(TAG, "gridview contains " + gridview.getAdapter().getCount() + " filter items.");

        // Cleared before the listeners go on, so the unticking and ticking done by getPrefs and
        // importFilters does not save until importFilters reaches its last name.
        isAfterLoad = false;

        // Listeners are attached before getPrefs so that the one change made after isAfterLoad
        // turns true, the tick of the last imported filter, runs savePrefs and refreshes the
        // labels.
        for (int i = 0; i < allInventoryCB.size(); i++)
            addCBListeners(allInventoryCB.get(i));

        getPrefs();
        // The saves that loading triggers are not the user's changes.
        haveMadeChanges = false;

        btn_done = (Button) findViewById(R.id.btn_done);
        // Uses the same exit path as the back key; both end in returnActivityResult.
        btn_done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Toast.makeText(getApplicationContext(), "Returning to Results View screen..", Toast.LENGTH_LONG).show();
                returnActivityResult();
            }

        });
    }

    /**
     * Attaches a check-change listener that saves only while isAfterLoad is true, and records it
     * in allInventoryCBListeners. Unlike the listeners on the four option boxes, this one also
     * fires on setChecked, so loading code must keep isAfterLoad false until it is done. Calling
     * this twice on one box replaces the box's listener but adds a second entry to the list.
     */
    public void addCBListeners(CheckBox cb) {
        if (ViewActivity.debugIt)
            Log.i(TAG, "adding listener for " + cb.getText());

        CompoundButton.OnCheckedChangeListener cbl ;

        cbl = new CompoundButton.OnCheckedChangeListener() {
            // Called when the checked state of a compound button has changed.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (ViewActivity.debugIt)
                    Log.i(TAG, "WarframeCfg-->addCBListeners: " + buttonView.getText() + " isChecked: " + isChecked);

                if (isAfterLoad) {
                    if (ViewActivity.debugIt)
                        Log.i(TAG, "WarframeCfg-->OnCheckedChangeListener().. listener will now save prefs.");
                    savePrefs();
                }
            }
        };

        cb.setOnCheckedChangeListener(cbl);
        allInventoryCBListeners.add(cbl);
    }

    /**
     * Builds an unchecked box for index i, with the name as both its label and its tag;
     * setFilterActivation and savePrefs match on the label text. The size is 400 by 118 raw
     * pixels, because AbsListView.LayoutParams takes pixels, so the cell has the same pixel size
     * at every density.
     */
    public void addResourceCB(int i) {
        if (ViewActivity.debugIt)
            Log.i(TAG, "creating checkbox for " + allTrackedItems[i]);

        CheckBox cb = new CheckBox(mContext);
        cb.setText(allTrackedItems[i]);
        cb.setTextColor(Color.BLACK);
        cb.setTag(allTrackedItems[i]);
        cb.setLayoutParams(new AbsListView.LayoutParams(400, 118));

        // Each call makes a new object, and View equality is identity, so this check passes for
        // every newly built box.
        if (!allInventoryCB.contains(cb))
            allInventoryCB.add(cb);
    }

    /**
     * Hands out the prebuilt boxes instead of inflating or recycling views. Each box therefore
     * keeps its checked state while scrolled off screen, and savePrefs can read every box whether
     * it is visible or not.
     */
    public class resourceSelectionCbAdapter extends BaseAdapter {
        int previouslyDisplayedPosition = -1;

        private Context theContext;

        public resourceSelectionCbAdapter(Context c) {
            theContext = c;
        }

        /**
         * Matches the size of allInventoryCB because onCreate builds one box per item.
         */
        public int getCount() {
            return allTrackedItems.length;
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 15 dp gives
         * 22.5 + 0.5 = 23.0, so 23 px.
         */
        public int dpToPx(int dps) {
            final float scale = getResources().getDisplayMetrics().density;
            int pixels = (int) (dps * scale + 0.5f);

            return pixels;
        }

        public long getItemId(int position) {
            return 0;
        }

        // return the prebuilt checkbox for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {

            CheckBox resourceCB;

            // Both branches return allInventoryCB.get(position) and convertView is ignored, so a
            // box is never rebound to another name.
            if (convertView == null) {

                resourceCB = allInventoryCB.get(position);

                if (ViewActivity.debugIt)
                    Log.i(TAG, "rendering position: [" + position + "] name: " + resourceCB.getText());

            } else
                resourceCB = allInventoryCB.get(position);

            return resourceCB;
        }
    }

    /**
     * Compares the full class name of each running service the ActivityManager lists with the
     * given class and stops at the first match. It returns false when mContext is null as well as
     * when nothing matches.
     */
    public boolean isMyServiceRunning(Class<?> myServiceClass) {
        if (mContext != null) {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (myServiceClass.getName().equals(service.service.getClassName())) {

                    if (ViewActivity.debugIt)
                        Log.i(TAG, myServiceClass.getName() + " is Running! ");
                    return true;
                }
            }
        }

        if (ViewActivity.debugIt)
            Log.i(TAG, myServiceClass.getName() + " NOT Running! ");
        return false;
    }

    Class<?> dcServiceMonitor = DataCollectorService.class;
    public Intent dcServiceIntent = null;

    /**
     * Read from enable_service in getPrefs and written back unchanged by savePrefs; nothing here
     * changes it.
     */
    static boolean enableService = false;
    static boolean _prevEnableService = false;

    /**
     * The names of the ticked boxes joined with ", ", as stored under filter_selections; savePrefs
     * rebuilds it from the boxes on every save.
     */
    String myFilters = "";

    /**
     * A 12-hour clock with an AM/PM marker in the US locale, for the Updated label; a quarter past
     * three in the afternoon prints as 03:15 PM.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa", Locale.US);
    /**
     * Parses zone-less timestamps as UTC, set by the static block below. destFmt formats in the
     * device's default zone, so convertFromZulu moves the clock time by the local offset and drops
     * the year and seconds.
     */
    static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    static SimpleDateFormat destFmt = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * Reads each key with a default of false, ps4 or an empty filter list, pushes the values into
     * the widgets, then imports the filters. onCreate must have found every widget and built the
     * boxes first. Of the widgets set here, only the platform radio buttons and the resource boxes
     * fire listeners.
     */
    public void getPrefs() {
        sharedPref = mContext.getSharedPreferences(ViewActivity.PREFS_FILE,
                Context.MODE_PRIVATE);

        use_alarm = sharedPref.getBoolean("use_alarm", false);

        cb_use_alarm.setChecked(use_alarm);

        enableService = sharedPref.getBoolean("enable_service", false);
        sendNotif = sharedPref.getBoolean("send_notifications", false);

        cb_notify.setChecked(sendNotif);

        cetusNotify = sharedPref.getBoolean("cetus_cycle_notifications", false);
        cb_cetus.setChecked(cetusNotify);

        useVibrate_Notifications = sharedPref.getBoolean("vibrate", false);
        cb_vibrate.setChecked(useVibrate_Notifications);

        platform = sharedPref.getString("platform", "ps4");

        // Any stored value other than ps4 or xbox selects pc.
        if (platform.equals("ps4"))
            radioPlatformButton_ps4.setChecked(true);
        else if (platform.equals("xbox"))
            radioPlatformButton_xbox.setChecked(true);
        else
            radioPlatformButton_pc.setChecked(true);

        myFilters = sharedPref.getString("filter_selections", "");

        // With no stored filters nothing will tick a box, so isAfterLoad is set here directly;
        // otherwise importFilters sets it.
        if (myFilters.length() > 0)
            importFilters(myFilters);
        else {
            isAfterLoad = true;
            if (ViewActivity.debugIt)
                Log.i(TAG, "WarframeCfg-->getPrefs() filter import done.. listeners will now save prefs.");
        }

        if (ViewActivity.debugIt)
            Log.i(TAG, "read prefs: useAlarm:" + use_alarm + " enabled: " + enableService +
                    " Send Notifications: " + sendNotif + " Cetus Cycle Notifications: " + cetusNotify + " vibrate: " + useVibrate_Notifications + " default platform: " + platform + " filters: " + myFilters);
    }

    /**
     * False while onCreate and getPrefs are loading, and true once the filters are in.
     * Resource-box changes save only when it is true, and savePrefs clears filter_selections only
     * when it is true.
     */
    boolean isAfterLoad = false;

    /**
     * Unticks only boxes that are ticked, so a listener fires once for each box that actually
     * changes.
     */
    public void clearFilterActivation() {
        for (int i = 0; i < allInventoryCB.size(); i++) {
            CheckBox cb = allInventoryCB.get(i);

            if (cb.isChecked())
                cb.setChecked(false);
        }
    }

    /**
     * Ticks the first box whose label equals name, ignoring case. A name with no box is skipped
     * without notice, and a box that is already ticked fires no listener.
     */
    public void setFilterActivation(String name) {
        for (int i = 0; i < allInventoryCB.size(); i++) {
            CheckBox cb = allInventoryCB.get(i);

            if (name.equalsIgnoreCase(cb.getText().toString())) {
                cb.setChecked(true);
                break;
            }
        }
    }

    /**
     * Splits on the same ", " that savePrefs joins with, unticks every box, then ticks each name
     * in turn. isAfterLoad turns true just before the last name, so at most that one tick saves:
     * with "Forma, Kuva" only the Kuva tick calls savePrefs. If the last name is unknown or
     * already ticked, the import runs no save.
     */
    public void importFilters(String filters) {
        String[] allfilters = filters.split(", ");

        clearFilterActivation();

        for (int i = 0; i < allfilters.length; i++) {
            String filter = allfilters[i];

            if (i == allfilters.length - 1) {
                if (ViewActivity.debugIt)
                    Log.i(TAG, "WarframeCfgimportFilters() on last filter[" + i + "].. listeners will now save prefs.");
                isAfterLoad = true;
            }

            setFilterActivation(filter);
        }

        // Redraws the grid so the boxes show the imported ticks.
        resGridAdapter.notifyDataSetChanged();
    }

    /**
     * Set in savePrefs after myFilters is emptied, so it holds 0 there; broadcastIntent compares
     * myFilters against it.
     */
    int prevLength = 0;

    /**
     * Rebuilds every stored value from the widgets rather than from the static fields, then
     * refreshes those fields, the labels and the filter text, commits and broadcasts. It walks
     * allInventoryCB by index, so ticking Kuva and then Argon Crystal stores "Argon Crystal,
     * Kuva".
     */
    public void savePrefs() {
        sharedPref = mContext.getSharedPreferences(ViewActivity.PREFS_FILE, Context.MODE_PRIVATE);

        editor = sharedPref.edit();
        use_alarm = cb_use_alarm.isChecked();

        editor.putBoolean("use_alarm", use_alarm);

        sendNotif = cb_notify.isChecked();
        editor.putBoolean("send_notifications", sendNotif);

        cetusNotify = cb_cetus.isChecked();
        editor.putBoolean("cetus_cycle_notifications", cetusNotify);

        useVibrate_Notifications = cb_vibrate.isChecked();
        editor.putBoolean("vibrate", useVibrate_Notifications);

        editor.putBoolean("enable_service", enableService);

        editor.putString("platform", platform);

        myFilters = "";

        int filtercount=0;
        // myFilters was just emptied, so prevLength is always 0 here.
        prevLength = myFilters.length();

        for (int i = 0; i < allInventoryCB.size(); i++) {
            CheckBox cb = allInventoryCB.get(i);

            if (cb.isChecked()) {
                myFilters += allInventoryCB.get(i).getText() + ", ";
                filtercount++;
            }
        }

        // Drops the trailing separator, so "Forma, Kuva, " becomes "Forma, Kuva".
        if (myFilters.endsWith(", "))
            myFilters = myFilters.substring(0, myFilters.length() - 2);

        if (ViewActivity.debugIt)
            Log.i(TAG, "filter selections: " + myFilters);

        timestamp.setText("Updated: " + sdf.format(new Date()));
        resource_label.setText("Selected Resource Filter Items (" + filtercount +")");

        // With no filter ticked, filter_selections is cleared only once loading is over; the save
        // that getPrefs triggers before the import leaves the saved filters as they were.
        if (myFilters.length() > 0) {
            // When no filter is ticked, this label is left as it was.
            tv_config_items.setText("Filters: " + myFilters);

            editor.putString("filter_selections", myFilters);
        } else if (isAfterLoad) {
            editor.putString("filter_selections", myFilters);
        }

        // commit writes before it returns, so any receiver of the broadcast below that reads these
        // preferences sees the new values.
        editor.commit();

        if (ViewActivity.debugIt)
            Log.i(TAG, "saved prefs: useAlarm: " + use_alarm + " enabled: " + enableService + " vibrate: " + useVibrate_Notifications + " Cetus Cycle Notifications: " + cetusNotify + " default platform: " + platform + " filters: " + myFilters);

        // Static, so it outlives this activity instance; onCreate sets it back to false once
        // loading is over.
        haveMadeChanges = true;

        // send an intent
        broadcastIntent();
    }

    /**
     * Sends CONFIG_INTENT with a type extra chosen by the caller through LocalBroadcastManager, so
     * only receivers registered with it in this process get it.
     */
    public void broadcastIntent(String type) {
        if (ViewActivity.debugIt)
            Log.i(TAG, "WarframeCfg-->Notify service of prefs config changes..");

        Intent intent = new Intent("com.zalvolor.warframealarm.CONFIG_INTENT");
        intent.putExtra("type", type);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends the same action, with the action string itself as the type. Because prevLength is 0,
     * the summary toast shows only when no filter is ticked; with filters ticked, only the debug
     * log line is written.
     */
    public void broadcastIntent() {
        Intent intent = new Intent("com.zalvolor.warframealarm.CONFIG_INTENT");
        intent.putExtra("type", "com.zalvolor.warframealarm.CONFIG_INTENT");

        if (myFilters.length() == prevLength)
            Toast.makeText(this, "Updating Prefs:\nUse Alarm Sound: " + use_alarm + "\nPlatform: " + platform + "\nService Enabled: " + enableService +
                    "\nVibrate: " + useVibrate_Notifications + "\nSend Notifications: " + sendNotif + "\nCetus Cycle Notifications: " + cetusNotify +
                    (myFilters.length() > 0 ? "\nSearch Filters:\n" + myFilters : "")
                    , Toast.LENGTH_SHORT).show();
        else
        if (ViewActivity.debugIt)
            Log.i(TAG, "Added filters: " + myFilters);

        if (ViewActivity.debugIt)
            Log.i(TAG, "WarframeCfg-->Saved Prefs sendBroadcast: Updating Prefs useAlarm: " + use_alarm + " vibrate: " + useVibrate_Notifications + " Cetus Cycle Notifications: " + cetusNotify + " enabled: " + enableService +
                    " default platform: " + platform + " filters: " + myFilters);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The time is read as UTC and shown in the default time zone; a trailing "Z" after the seconds
     * is ignored by parse. On any parse failure the result is an empty string.
     */
    public static String convertFromZulu(String zulu) {
        String dt = "";
        try {
            Date date = format.parse(zulu);

            dt = destFmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dt;
    }

    /**
     * applyDimension scales by display density and the cast truncates: 10 dp at density 1.5 gives
     * 15.0, so 15 px, but 5 dp gives 7.5, so 7 px, unlike the rounding in dpToPx.
     */
    public static int convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px ;
    }

    /**
     * Only logs the new orientation; the grid and its boxes are left as they are.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Nothing specific needs to happen here.
            if (ViewActivity.debugIt)
                Log.i(TAG, "landscape");

            if (gridview != null) {
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Nothing specific needs to happen here.
            if (ViewActivity.debugIt)
                Log.i(TAG, "portrait");

            if (gridview != null) {
            }
        }
    }

    /**
     * Keeps the AdView in step with the activity: resume is passed on after super.onResume, and
     * pause before super.onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (ViewActivity.debugIt)
            Log.i(TAG, "onResume()");

        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        if (mAdView != null)
            mAdView.pause();

        if (ViewActivity.debugIt)
            Log.i(TAG, "onPause()");

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The AdView is destroyed before super.onDestroy and must not be used after this.
        if (mAdView != null)
            mAdView.destroy();

        if (ViewActivity.debugIt)
            Log.i(TAG, "onDestroy()");

        super.onDestroy();
    }

    /**
     * super.onBackPressed is not called; returnActivityResult sets the result and finishes
     * instead, so back always returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (ViewActivity.debugIt)
            Log.i(TAG, "onBackPressed()");

        returnActivityResult();
    }

    /**
     * Puts made_changes as the string "true" or "false", not as a boolean, so the caller must read
     * it with getStringExtra. setResult has to come before finish for the result to reach the
     * caller.
     */
    public void returnActivityResult() {
        if (ViewActivity.debugIt)
            Log.i(TAG, "returnActivityResult() made_changes: " + haveMadeChanges);

        Intent returnIntent = new Intent();

        if (haveMadeChanges == true)
            returnIntent.putExtra("made_changes", "true");
        else
            returnIntent.putExtra("made_changes", "false");

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
