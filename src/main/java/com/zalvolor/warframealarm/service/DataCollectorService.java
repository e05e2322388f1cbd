/*
 * Polls a JSON world-state feed for one game platform, turns its alerts, events, invasions,
 * syndicate missions, trader stock and daily deals into reward items, matches them against the
 * user's filter words, and raises sound, vibration and a notification on a match. Each poll starts
 * in getAsyncData, which runs RetrieveFeedTask; its onPostExecute hands the text to processData,
 * or to refreshResults for an explicit refresh. Those methods run the per-category parsers through
 * createReward and then gatherUpRewards. Nearly all state is static and shared by the service, the
 * task and the broadcast receiver. Static methods that reach system services need mContext, which
 * onCreate sets. Local broadcasts on the CONFIG_INTENT action control the timer and preferences,
 * and results go back to the app on the CUSTOM_INTENT action.
 */
package com.zalvolor.warframealarm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.zalvolor.warframealarm.MainActivity;
import com.zalvolor.warframealarm.R;
import com.zalvolor.warframealarm.ViewActivity;
import com.zalvolor.warframealarm.WarframeRewardItem;
import com.zalvolor.warframealarm.net.SocketUtils;
import com.zalvolor.warframealarm.utils.BackgroundAudioPlayer;
import com.zalvolor.warframealarm.utils.MyAlarmManagerBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataCollectorService extends Service {
    public static final String TAG = "DCService";
    public static final String NOTIFICATION_CHANNEL_ID = "warframe_alarm_channel";
    /**
     * Poll interval in seconds, derived from the minute setting (POLLTIME_MIN * 60). It reaches
     * the alarm only when onCreate first builds it, so changing this field later does not retune
     * an alarm that already exists.
     */
    public int repeatTime = ViewActivity.POLLTIME_MIN * 60; // in seconds
    IBinder mBinder = new LocalBinder();
    final static String myPackage = "com.zalvolor.warframealarm";
    final static String myPackageURI = "android.resource://com.zalvolor.warframealarm/";
    /**
     * Maps the platform keys "ps4", "xbox" and "pc" to feed addresses. Until initDataSources fills
     * it the map is empty, so getAsyncData finds no URL and starts no download.
     */
    public static HashMap<String, String> dsources = new HashMap<String, String>();
    /**
     * Filled by initDataSources with every tracked item name mapped to false. put replaces an
     * existing key, so the map holds one entry per name.
     */
    public static HashMap<String, Boolean> initialDataFilterList = new HashMap<String, Boolean>();
    public static ArrayList<String> dataRewards = new ArrayList<String>();
    /**
     * The user's filter words. getPrefs and importFilters always replace this list rather than
     * edit it, and gatherUpRewards compares each entry case-insensitively.
     */
    public static ArrayList<String> myFiltersToMatch = new ArrayList<String>();

    public static String WARFRAME_DATA_PROVIDER_URL_PS4= "https://ws.warframestat.us/ps4";
    public static String WARFRAME_DATA_PROVIDER_URL_XB1= "https://ws.warframestat.us/xb1";
    public static String WARFRAME_DATA_PROVIDER_URL_PC= "https://ws.warframestat.us/pc";


    public static String WARFRAME_DATA_PROVIDER_NAME= "warframestat";
    public static String serviceError = "";
    /**
     * Holds the raw JSON of the last successful download, or the error text set by
     * genServiceError; getWarframeData returns it as is.
     */
    public static String myTextWarframeData = "";
    public static Boolean hasServiceError = false;
    public static Intent serviceIntent = null;
    /**
     * Set by gatherUpRewards when any item is newly matched and cleared at the start of each
     * getAsyncData. processData reads it to decide between starting and stopping the audio
     * service.
     */
    public static boolean haveMatchAlert = false;
    public static boolean playAlarm = false;
    public static boolean enableService = false; // service that polls for rewards.
    /**
     * Snapshot of enableService taken on "configure_start" and restored on "configure_end", so the
     * timer stays off while settings are edited.
     */
    public static boolean _prevEnableService = false;
    public static boolean useVibrate = false; // vibrate on alerts
    /**
     * Application context set in onCreate. Static helpers that reach system services, preferences
     * or broadcasts dereference it, so they need the service to have been created first.
     */
    static Context mContext = null;
    static SharedPreferences sharedPref = null;
    static SharedPreferences.Editor editor;
    static final int oneMinInMS = 60000;
    public static String platform = "ps4";
    public static String myFilters = "";
    // lists to hold a snapshot of all current events
    static ArrayList<JSONObject> WarframeEventList = new ArrayList<JSONObject>();
    static ArrayList<JSONObject> WarframeAlertList = new ArrayList<JSONObject>();
    static ArrayList<JSONObject> WarframeInvasionList = new ArrayList<JSONObject>();
    static ArrayList<JSONObject> WarframeSyndicateMissionList = new ArrayList<JSONObject>();
    static ArrayList<JSONObject> WarframeVoidTraderList = new ArrayList<JSONObject>();
    static ArrayList<JSONObject> WarframeDarvoDailyDealsList = new ArrayList<JSONObject>();
    // list to hold all reward items
    public static ArrayList<WarframeRewardItem> eventRewards = new ArrayList<WarframeRewardItem>();
    public static ArrayList<WarframeRewardItem> alertRewards = new ArrayList<WarframeRewardItem>();
    public static ArrayList<WarframeRewardItem> invasionRewards = new ArrayList<WarframeRewardItem>();
    public static ArrayList<WarframeRewardItem> eidolonRewards = new ArrayList<WarframeRewardItem>();
    public static ArrayList<WarframeRewardItem> syndicateRewards = new ArrayList<WarframeRewardItem>();
    public static ArrayList<WarframeRewardItem> voidTraderRewards = new ArrayList<WarframeRewardItem>();
    public static ArrayList<WarframeRewardItem> darvoDailyRewards = new ArrayList<WarframeRewardItem>();
    // total snapshot from all rewards
    public static ArrayList<WarframeRewardItem> allCurrentRewardItems = new ArrayList<WarframeRewardItem>();
    /**
     * Items from allCurrentRewardItems that matched a filter. Its size becomes the count in the
     * notification title, and contains() on it stops one item from being announced twice in one
     * pass.
     */
    public static ArrayList<WarframeRewardItem> myMatchingRewardItems = new ArrayList<WarframeRewardItem>();
    /**
     * Parses only the leading date and time; any text after the seconds is not read. The feed's
     * times are in UTC, so it parses in UTC; the formats below show local time. Shared by every
     * conversion method below.
     */
    static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Formats in the device's default zone, so a UTC feed time comes out as local HH:mm.
     */
    static SimpleDateFormat destFmt = new SimpleDateFormat("HH:mm");
    static SimpleDateFormat destFmt2 = new SimpleDateFormat("MM-dd HH:mm");
    static Boolean isRefresh = false; // refreshing data explicitly when opening view activity..
    static Date newDate;
    public static String myPlatform = "PS4"; // default PS4

    public static boolean sendNotif = false;
    public static boolean cetusNotify = false;
    public static Boolean haveSentAlert = false; // have already sent for a given alert category so dont keep sending same notifications.
    /**
     * Notification id, starting at 100. It is incremented after every notify, so each alert is
     * posted as a separate notification rather than replacing the previous one.
     */
    public static int notificationID = 100;
    /**
     * Text of the last notification sent. processData compares a new message to it so that an
     * unchanged set of matches is not posted again.
     */
    static String _prevWarningMessage = "";
    /**
     * Rebuilt by gatherUpRewards on every pass, with one line per newly matched item. An empty
     * value means nothing matched, and processData then sends no notification.
     */
    static String matchAlertMessage = "";
    /**
     * Set in onPreExecute and cleared when the download returns and at the end of gatherUpRewards.
     * While it is set, getAsyncData starts no new download.
     */
    public static boolean serviceIsBusy = false;
    /**
     * Nanosecond mark taken when processData arms cetus_handler. getRemainingTime subtracts it
     * from the current nanoTime to work out how much of cetusMsRemaining has passed.
     */
    public static long startTime = System.nanoTime();
    public static Handler cetus_handler = null;
    public static boolean useCetusAudio = false;
    public static Boolean isCetusNight = false;
    public static Boolean isEarthNight = false;
    public static String cetusCycle = "";
    public static String earthCycle = "";
    /**
     * Milliseconds left in the current cycle phase, as parsed by convertToMS. It keeps its
     * previous value when a parse fails, and it is 0 before any successful parse.
     */
    public static int cetusMsRemaining = 0;
    public static int earthMsRemaining = 0;
    // vibrate
    static Vibrator mVibrate;

    // initialize AlarmManager references
    private static MyAlarmManagerBroadcastReceiver alarm;

    /**
     * Every bind returns the same LocalBinder, which hands the client this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "onBind");
        }
        return mBinder;
    }

    /**
     * Must run before getAsyncData, because the platform URLs are only looked up from dsources.
     * The tracked names are copied from MainActivity.allTrackedItems, and the text cache is reset
     * to empty.
     */
    public void initDataSources() {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "creating dsources..");
        }

        dsources = new HashMap<String, String>();
        dsources.put("ps4", WARFRAME_DATA_PROVIDER_URL_PS4);
        dsources.put("xbox", WARFRAME_DATA_PROVIDER_URL_XB1);
        dsources.put("pc", WARFRAME_DATA_PROVIDER_URL_PC);
        for (int i=0;i<MainActivity.allTrackedItems.length;i++) {
            dataRewards.add(MainActivity.allTrackedItems[i]);
            initialDataFilterList.put(MainActivity.allTrackedItems[i], false);
        }
        myTextWarframeData = "";

    }

    /**
     * Order matters here. mContext comes first because sharedPrefsExist and getPrefs use it. The
     * preferences are loaded before the alarm exists, and the timer is decided only after the
     * alarm is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (ViewActivity.debugIt) {
            Log.i(TAG, "onCreate");
        }
        mContext = getApplicationContext();
        // When no preferences file exists the static defaults are kept, and getPrefs, with its
        // timer side effects, is not run at all.
        if (sharedPrefsExist()) {
            getPrefs();
        }
        initDataSources();
        if (serviceIntent == null) {
            serviceIntent = new Intent(mContext, BackgroundAudioPlayer.class);
        }
        // initialize AlarmManager
        if (alarm == null) {
            // alarm is static, so it is built only on the first creation in a process. A service
            // created again later skips this whole block, including the timer start.
            alarm = new MyAlarmManagerBroadcastReceiver();
            alarm.setRepeateTime(repeatTime);
            if (ViewActivity.debugIt) {
                Log.i(TAG, "onCreate-->MyAlarmManagerBroadcastReceiver alarm created.");
            }
            // setup recurring timer to check for changes in events
            if (enableService) {
                // Any timer call made by getPrefs above happened while alarm was still null, so it
                // only logged an error. This is where enableService actually starts or cancels the
                // repeating timer.
                startRepeatingTimer();
            } else {
                cancelRepeatingTimer();
            }
        }
        // The receiver is registered for the CONFIG_INTENT action only. The "type" extra then
        // selects the command inside onReceive.
        if (bReceiver != null) {
            try {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "registering broadcast receiver");
                }
                LocalBroadcastManager.getInstance(this).registerReceiver(bReceiver, new IntentFilter("com.zalvolor.warframealarm.CONFIG_INTENT"));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // A value of 6 falls in the 6..10 branch of adjustVolume, so the music stream is set to
        // exactly level 6 each time the service is created.
        adjustVolume(6);
    }

    /**
     * Checks for the XML file Android keeps for the named SharedPreferences under the app's data
     * directory. It returns true only if that file is already on disk.
     */
    public static Boolean sharedPrefsExist() {
        Boolean haveIt = false;
        File f = new File(mContext.getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/" + ViewActivity.PREFS_FILE + ".xml");
        if (f.exists()) {
            if (ViewActivity.debugIt) {Log.i("TAG", "SharedPreferences " + ViewActivity.PREFS_FILE + " : exists.");}
            haveIt = true;
        } else {
            if (ViewActivity.debugIt) {Log.i("TAG", "No preferences.. Setup default preferences.");}
            haveIt = false;
        }
        return haveIt;
    }

    /**
     * Cancelling here stops polling when the service goes away. Because alarm stays non-null, a
     * later onCreate will not restart the timer; an "enable" broadcast or getPrefs must do that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ViewActivity.debugIt) {
            Log.i(TAG, "onDestroy");
        }
        // cancel timer
        cancelRepeatingTimer();
        // bReceiver is static, so a service created again registers it again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
    }

    /**
     * The error and match flags are reset even when no download starts, so a caller sees a clean
     * state. A refresh request is remembered in isRefresh for onPostExecute.
     */
    public static void getAsyncData(boolean refresh) {
        serviceError = "";
        hasServiceError = false;
        haveMatchAlert = false;
        isRefresh = refresh;
        String url = "";
        // Any platform other than ps4 or xbox (ignoring case) falls through to the pc feed.
        // myPlatform gets the capitalised label that is stored in each reward item.
        if (platform.equalsIgnoreCase("ps4")) {
            url = dsources.get("ps4");
            myPlatform = "PS4";
        } else if (platform.equalsIgnoreCase("xbox")) {
            url = dsources.get("xbox");
            myPlatform = "XBOX";
        } else {
            url = dsources.get("pc");
            myPlatform = "PC";
        }
        if (url != null && url.length() > 0) {
            if (ViewActivity.debugIt) {
                Log.i(TAG, "calling service endpoint: " + url);
            }
            // While a download is running the call returns quietly and no request is queued. The
            // flags set above still take effect.
            if (!serviceIsBusy) {
                new RetrieveFeedTask().execute(url);
            }
        }
    }

    /**
     * Marks the failure in the shared fields, overwrites the cached text with the error message,
     * and broadcasts "service_error" so the app can show it.
     */
    public static void genServiceError() {
        serviceError = "No data available ";
        myTextWarframeData = serviceError;
        Log.e(TAG, serviceError);
        hasServiceError = true;
        sendAlertDataReadyToApp("service_error");
    }

    /**
     * Logs one line per item. Items with an expiry show the time left until it; the others show
     * their eta text.
     */
    public static void printOutArrayList(ArrayList<WarframeRewardItem> li) {
        for (int i=0;i<li.size();i++) {
            WarframeRewardItem item = li.get(i);
            Log.i(TAG, i + ". " + item.missionNodeName + "  (" + item.enemyLevel + ") " + item.missionType + " (" + item.missionFaction + ") Reward: " + item.desc + " expires: " + ((item.expiry.length() > 0) ? getTimeRemaining(convertFromZuluToTime(item.expiry)) : item.eta));
        }
    }

    /**
     * Reads "earthCycle" and inverts its "isDay" flag into isEarthNight. On any parse failure the
     * shared fields keep their previous values and the method returns an empty string.
     */
    public static String getEarthCycle(String jsonString) {
        String timeOfDay = "";
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONObject cycleObj = jo.getJSONObject("earthCycle");
            isEarthNight = !cycleObj.getBoolean("isDay");
            String timeLeft = cycleObj.getString("timeLeft");
            timeOfDay = timeLeft + ((isEarthNight) ? " to Day" : " to Night");
            earthCycle = "On Earth: " + timeOfDay;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ViewActivity.debugIt) {
            Log.i(TAG, "isNight: " + isEarthNight + " getEarthCycle: " + timeOfDay);
        }
        return timeOfDay;
    }

    /**
     * Stores shortString with a ten-character "On Cetus: " prefix, which convertToMS strips off.
     * If the object is missing, cetusCycle keeps the text from the last good poll.
     */
    public static String getCetusCycle(String jsonString) {
        String timeOfDay = "";
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONObject cycleObj = jo.getJSONObject("cetusCycle");
            timeOfDay = cycleObj.getString("shortString");
            isCetusNight = !cycleObj.getBoolean("isDay");
            cetusCycle = "On Cetus: " + timeOfDay;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ViewActivity.debugIt) {
            Log.i(TAG, "isNight: " + isCetusNight + " getCetusCycle: " + timeOfDay);
        }
        return timeOfDay;
    }

    // parses a cycle string like "On Cetus: 1h 20m to Night" into milliseconds
    public static int convertToMS(String st_time) {
        // skip the "On Cetus: " prefix
        String myTime = st_time.substring(10, st_time.length());
        String hr = "";
        String mn = "";
        int int_hr = 0;
        int int_mn = 0;
        if (myTime.indexOf(" to Night") != -1) {
            myTime = myTime.substring(0, myTime.indexOf(" to Night"));
        } else if (myTime.indexOf(" to Day") != -1) {
            myTime = myTime.substring(0, myTime.indexOf(" to Day"));
        }
        // Example: "On Cetus: 1h 20m to Night" becomes "1h 20m" once the prefix and suffix are
        // removed. The hours part is "1" and the minutes part is "20", giving 3,600,000 +
        // 1,200,000 = 4,800,000 ms.
        if (myTime.indexOf("h") != -1) {
            hr = myTime.substring(0, myTime.indexOf("h"));
        }
        if (myTime.indexOf("m") != -1) {
            if (myTime.indexOf(" ") != -1) {
                // "1h 20m" -> minutes follow the space, drop the trailing "m"
                mn = myTime.substring(myTime.indexOf(" ") + 1, myTime.length() - 1);
            } else {
                mn = myTime.substring(0, myTime.indexOf("m"));
            }
        }
        if (ViewActivity.debugIt) {
            Log.i(TAG, "hr: [" + hr + "] mn: [" + mn + "]");
        }
        // Either part may be missing: "45m" gives minutes only, and "2h" gives hours only, because
        // it has no "m". Text that is not a number makes parseInt throw, which the caller in
        // processData catches.
        if (hr.length() > 0) {
            int_hr = Integer.parseInt(hr) * 3600000;
        }
        if (mn.length() > 0) {
            int_mn = Integer.parseInt(mn) * oneMinInMS;
        }
        int count = (int_hr > 0) ? int_hr + int_mn : int_mn;
        if (count > 0 && ViewActivity.debugIt) {
            if (count >= 3600000) {
                Log.i(TAG, "hrs left " + (count / 3600000));
            } else {
                Log.i(TAG, "min left " + (count / oneMinInMS));
            }
        }
        return count;
    }

    /**
     * Each event's "rewards" entries become "Event" items, and its optional "jobs" entries become
     * "Eidolon Job" items. Both kinds are also added to allCurrentRewardItems.
     */
    public static ArrayList<JSONObject> getEvents(String jsonString) {
        ArrayList<JSONObject> el = new ArrayList<JSONObject>();
        try {
            JSONObject jo = new JSONObject(jsonString);
            // A missing "events" array or a missing "rewards" array ends the whole loop in the
            // outer catch. Items added so far stay in the lists, and unlike getAlerts no service
            // error is raised.
            JSONArray jel = jo.getJSONArray("events");
            for (int i=0;i<jel.length();i++) {
                JSONObject event =  jel.getJSONObject(i);
                JSONArray rewards = event.getJSONArray("rewards");
                JSONArray jobs = null;
                try {
                    // jobs are optional
                    jobs = event.getJSONArray("jobs");
                } catch(Exception ee) {
                    Log.e(TAG, "no jobs in this event: " + ee.getLocalizedMessage());
                }
                for (int j=0;j<rewards.length();j++) {
                    JSONObject rewardItem = rewards.getJSONObject(j);
                    JSONArray rewardItems = rewardItem.getJSONArray("items");
                    for (int k=0;k<rewardItems.length();k++) {
                        String wfRewardItem = rewardItems.getString(k);
                        WarframeRewardItem ritem = createReward(wfRewardItem, event, null, rewardItem, "Event");
                        // contains() relies on WarframeRewardItem.equals, so whatever that method
                        // treats as equal is stored once, both per category and in the combined
                        // list.
                        if (!eventRewards.contains(ritem)) {eventRewards.add(ritem);}
                        if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                    }
                }
                if (jobs != null) {
                    for (int j=0;j<jobs.length();j++) {
                        JSONObject rewardItem = jobs.getJSONObject(j);
                        JSONArray rewardItems = rewardItem.getJSONArray("rewardPool");
                        for (int k=0;k<rewardItems.length();k++) {
                            String wfRewardItem = rewardItems.getString(k);
                            WarframeRewardItem ritem = createReward(wfRewardItem, event, null, rewardItem, "Eidolon Job");
                            if (!eidolonRewards.contains(ritem)) {eidolonRewards.add(ritem);}
                            if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                        }
                    }
                }
                el.add(event);
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "Event-->" + event.toString());
                }
            }
            if (ViewActivity.debugIt) {
                Log.i(TAG, el.size() + " events");
            }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return el;
    }

    /**
     * Each alert yields one item per plain reward name and one per counted item's "type". The
     * event lists above are filled first, so allCurrentRewardItems holds items in the order they
     * are parsed.
     */
    public static ArrayList<JSONObject> getAlerts(String jsonString) {
        ArrayList<JSONObject> al = new ArrayList<JSONObject>();
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONArray jal = jo.getJSONArray("alerts");
            for (int i = 0; i < jal.length(); i++) {
                JSONObject alert = jal.getJSONObject(i);
                JSONObject mission = alert.getJSONObject("mission");
                JSONObject reward = mission.getJSONObject("reward");
                JSONArray rewardItems = reward.getJSONArray("items");
                // countedItems and rewardTypes are required. If either key is missing the whole
                // remaining parse stops in the catch below.
                JSONArray countedItems = reward.getJSONArray("countedItems");
                JSONArray rewardTypes = alert.getJSONArray("rewardTypes");
                for (int j = 0; j < rewardItems.length(); j++) {
                    String rewardItem = rewardItems.getString(j);
                    WarframeRewardItem ritem = createReward(rewardItem, alert, mission, reward, "Alert");
                    if (!alertRewards.contains(ritem)) {alertRewards.add(ritem);}
                    if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                }
                for (int k=0;k<countedItems.length();k++) {
                    String crewardItem = countedItems.getJSONObject(k).getString("type");
                    WarframeRewardItem citem = createReward(crewardItem, alert, mission, reward, "Alert");
                    if (!alertRewards.contains(citem)) {alertRewards.add(citem);}
                    if (!allCurrentRewardItems.contains(citem)) {allCurrentRewardItems.add(citem);}
                }
                // Only when both item arrays are empty is each reward type combined with the
                // reward's "asString" text. The alert therefore still yields a searchable item.
                if (countedItems.length() == 0 && rewardItems.length() == 0) {
                    // rewards not indicating items (forma bp's etc) so markup the reward type and asString
                    for (int m=0;m<rewardTypes.length();m++) {
                        String rewardType = rewardTypes.getString(m) + " " + reward.getString("asString");
                        WarframeRewardItem rtitem = createReward(rewardType, alert, mission, reward, "Alert");
                        if (!alertRewards.contains(rtitem)) {alertRewards.add(rtitem);}
                        if (!allCurrentRewardItems.contains(rtitem)) {allCurrentRewardItems.add(rtitem);}
                    }
                }
                al.add(alert);
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "Alert-->" + alert.toString());
                }
            }
            if (ViewActivity.debugIt) {
                Log.i(TAG, al.size() + " alerts");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the event and syndicate parsers, an alert parse failure is reported to the
            // app. The alerts parsed before the failure are still returned.
            genServiceError();
        }
        return al;
    }

    /**
     * Attacker and defender rewards are both read for every invasion; all four arrays must exist
     * or the parse stops. The type string tells createReward which faction field to use.
     */
    public static ArrayList<JSONObject> getInvasions(String jsonString) {
        ArrayList<JSONObject> il = new ArrayList<JSONObject>();
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONArray jil = jo.getJSONArray("invasions");
            for (int i = 0; i < jil.length(); i++) {
                JSONObject invasion =  jil.getJSONObject(i);
                JSONObject attackerReward = invasion.getJSONObject("attackerReward");
                JSONArray rewardItems = attackerReward.getJSONArray("items");
                JSONArray countedItems = attackerReward.getJSONArray("countedItems");

                JSONObject defenderReward = invasion.getJSONObject("defenderReward");
                JSONArray defenderItems = defenderReward.getJSONArray("items");
                JSONArray defenderCountedItems = defenderReward.getJSONArray("countedItems");

                // The same reward on both sides gives items that differ in type and faction.
                // Whether both are kept depends on WarframeRewardItem.equals.
                for (int j = 0; j < rewardItems.length(); j++) {
                    String rewardItem = rewardItems.getString(j);
                    WarframeRewardItem ritem = createReward(rewardItem, invasion, null, attackerReward, "invasion_attacking");
                    if (!invasionRewards.contains(ritem)) {invasionRewards.add(ritem);}
                    if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                }
                for (int j = 0; j < countedItems.length(); j++) {
                    String rewardItem = countedItems.getJSONObject(j).getString("type");
                    WarframeRewardItem ritem = createReward(rewardItem, invasion, null, attackerReward, "invasion_attacking");
                    if (!invasionRewards.contains(ritem)) {invasionRewards.add(ritem);}
                    if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                }

                for (int j = 0; j < defenderItems.length(); j++) {
                    String rewardItem = defenderItems.getString(j);
                    WarframeRewardItem ritem = createReward(rewardItem, invasion, null, defenderReward, "invasion_defending");
                    if (!invasionRewards.contains(ritem)) {invasionRewards.add(ritem);}
                    if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                }
                for (int j = 0; j < defenderCountedItems.length(); j++) {
                    String rewardItem = defenderCountedItems.getJSONObject(j).getString("type");
                    WarframeRewardItem ritem = createReward(rewardItem, invasion, null, defenderReward, "invasion_defending");
                    if (!invasionRewards.contains(ritem)) {invasionRewards.add(ritem);}
                    if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                }

                il.add(invasion);
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "Invasion-->" + invasion.toString());
                }
            }
            if (ViewActivity.debugIt) {
                Log.i(TAG, il.size() + " invasions");
            }
        } catch (Exception e) {
            e.printStackTrace();
            genServiceError();
        }
        return il;
    }

    /**
     * Every job's "rewardPool" entry becomes an "Eidolon Bounty" item. Any failure is swallowed
     * without a log or service error, which leaves an empty or partial list.
     */
    public static ArrayList<JSONObject> getSyndicateMissions(String jsonString) {
        ArrayList<JSONObject> sm = new ArrayList<JSONObject>();
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONArray jil = jo.getJSONArray("syndicateMissions");
            for (int i = 0; i < jil.length(); i++) {
                JSONObject smission =  jil.getJSONObject(i);
                JSONArray jobs = smission.getJSONArray("jobs");
                for (int j = 0; j < jobs.length(); j++) {
                    JSONObject rewardItem = jobs.getJSONObject(j);
                    JSONArray rewardItems = rewardItem.getJSONArray("rewardPool");
                    for (int k=0;k<rewardItems.length();k++) {
                        String wfRewardItem = rewardItems.getString(k);
                        WarframeRewardItem ritem = createReward(wfRewardItem, smission, null, rewardItem, "Eidolon Bounty");
                        if (!syndicateRewards.contains(ritem)) {syndicateRewards.add(ritem);}
                        if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
                    }
                }
                // Missions with no jobs are left out of the returned list, although they produce
                // no reward items anyway.
                if (jobs.length() > 0) {
                    sm.add(smission);
                    if (ViewActivity.debugIt) {
                        Log.i(TAG, "Syndicate Mission-->" + smission.toString());
                    }
                }
            }
        } catch (Exception e) {
            // missing syndicate data is ignored.
        }
        return sm;
    }



    /**
     * Each deal's "item" name is added to the list before its reward is created. A deal that fails
     * in createReward therefore still appears in the returned list.
     */
    public static ArrayList<JSONObject> getDarvoDailyDeals(String jsonString) {
        ArrayList<JSONObject> dd = new ArrayList<JSONObject>();
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONArray jil = jo.getJSONArray("dailyDeals");
            for (int i = 0; i < jil.length(); i++) {
                JSONObject item =  jil.getJSONObject(i);
                String name = item.getString("item");
                dd.add(item);
                WarframeRewardItem ritem = createReward(name, item, null, item, "Darvo Daily Deals");
                if (!darvoDailyRewards.contains(ritem)) {darvoDailyRewards.add(ritem);}
                if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
            }
            if (dd.size() > 0) {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "Darvo Daily Deals-->" + dd.toString());
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();

        }
        return dd;
    }

    /**
     * Reads no feed data and always returns a new, empty list.
     */
    public static ArrayList<JSONObject> getVoidTraderItems() {
        ArrayList<JSONObject> vil = new ArrayList<JSONObject>();
        return vil;
    }

    /**
     * One "Void Trader" item is created per inventory entry. The trader object supplies expiry and
     * location, and each entry supplies its own prices. A missing "voidTrader" key leaves the list
     * empty.
     */
    public static ArrayList<JSONObject> getVoidTraderDeals(String jsonString) {
        ArrayList<JSONObject> vt = new ArrayList<JSONObject>();
        try {
            JSONObject jo = new JSONObject(jsonString);
            JSONObject vtd =  jo.getJSONObject("voidTrader");
            JSONArray inv = vtd.getJSONArray("inventory");
            for (int i=0;i<inv.length();i++) {
                JSONObject item = inv.getJSONObject(i);
                vt.add(item);
                WarframeRewardItem ritem = createReward(item.getString("item"), vtd, null, item, "Void Trader");
                if (!voidTraderRewards.contains(ritem)) {voidTraderRewards.add(ritem);}
                if (!allCurrentRewardItems.contains(ritem)) {allCurrentRewardItems.add(ritem);}
            }
            if (inv.length() > 0) {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "Void Trader Inventory-->" + inv.toString());
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();

        }
        return vt;
    }

    /**
     * The common fields are set first; the type string then picks which JSON fields fill the rest.
     * A type that matches no branch keeps only type, name, shortDesc and platform.
     */
    public static WarframeRewardItem createReward(String rewardItem, JSONObject alert_event, JSONObject mission, JSONObject reward, String type) {
        WarframeRewardItem item = new WarframeRewardItem();
        try {
            item.type = type;
            item.name = rewardItem;
            item.shortDesc = rewardItem;
            item.platform = myPlatform;
            // Alerts take their text from the reward, their times from the alert, and node, type,
            // faction and level range from the mission. Only "description" is optional.
            if (type.equalsIgnoreCase("alert")) {
                item.desc = reward.getString("asString");
                item.expiry = alert_event.getString("expiry");
                // note: if have expiry use that for notifications, else, use eta.
                item.eta = alert_event.getString("eta");
                item.missionNodeName = mission.getString("node");
                item.missionType = mission.getString("type");
                try {
                    item.eventDesc = mission.getString("description");
                } catch (Exception e) {
                    // description is optional.
                }
                item.missionFaction = mission.getString("faction");
                item.enemyLevel ="Level " + mission.getString("minEnemyLevel") + "-" + mission.getString("maxEnemyLevel");
                // The flag is read as text and compared with "true". A missing key throws, and any
                // other value counts as false.
                if (mission.getString("nightmare").equalsIgnoreCase("true")) {
                    item.isNightmare = true;
                } else {
                    item.isNightmare = false;
                }
            } else if (type.equalsIgnoreCase("event")) {
                item.desc = reward.getString("asString");
                item.expiry = alert_event.getString("expiry");
                item.isNightmare = false; // no such thing as nightmare mode..
                item.eventDesc = alert_event.getString("description");
                item.missionNodeName = alert_event.getString("node");
                item.missionType = item.eventDesc; // could be sortie or event type..
                item.missionFaction = alert_event.getString("faction");
            } else if (type.contains("invasion")) {
                item.desc = reward.getString("asString");
                item.isNightmare = false; // no such thing as nightmare mode..
                if (alert_event.getString("vsInfestation").equalsIgnoreCase("true")) {
                    item.vsInfestation = true;
                } else {
                    item.vsInfestation = false;
                }
                item.eta = alert_event.getString("eta");
                item.eventDesc = alert_event.getString("desc");
                item.missionNodeName = alert_event.getString("node");
                item.missionType = item.eventDesc; // could be sortie or event type..
                // Type strings containing "defending" take defendingFaction, and all other
                // invasion types take attackingFaction. That is why getInvasions encodes the side
                // into the type.
                if (type.contains("defending")) {
                    item.missionFaction = alert_event.getString("defendingFaction");
                    item.invasionPosition = "Defending";
                } else {
                    item.missionFaction = alert_event.getString("attackingFaction");
                    item.invasionPosition = "Attacking";
                }
            } else if (type.equalsIgnoreCase("Eidolon Job")) {
                item.desc = alert_event.getString("affiliatedWith") + " Reward Pool: " + rewardItem;
                item.expiry = alert_event.getString("expiry");
                item.isNightmare = false; // no such thing as nightmare mode..
                item.eventDesc = alert_event.getString("description");
                item.missionNodeName = "Eidolon";
                try {
                    // For the "Ghoul Purge" description the job's own "type" is appended and the
                    // faction is fixed to "Grineer". Missing keys inside this block leave faction
                    // and mission type unset without raising an error.
                    if (item.eventDesc.equalsIgnoreCase("Ghoul Purge")) {
                        item.missionType = item.eventDesc + " - " + reward.getString("type");
                        item.missionFaction = "Grineer";
                    } else {
                        item.missionFaction = alert_event.getString("faction");
                        item.missionType = item.eventDesc;
                    }
                } catch(Exception ee) {
                    // faction and type are optional.
                }
            } else if (type.equalsIgnoreCase("Eidolon Bounty")) {
                // Bounties have no faction. The job's "type" becomes the mission type, and the
                // syndicate name prefixes the description.
                item.desc = alert_event.getString("syndicate") + " Reward Pool: " + rewardItem;
                item.expiry = alert_event.getString("expiry");
                item.eta = alert_event.getString("eta");
                item.isNightmare = false; // no such thing as nightmare mode..
                item.eventDesc = rewardItem;
                item.missionFaction = "";
                item.missionNodeName = "Eidolon";
                item.missionType = reward.getString("type");
            } else if (type.equalsIgnoreCase("Void Trader")) {
                // The description is built from the entry's "ducats" and "credits" values; the
                // trader's "location" becomes the node name.
                item.desc = rewardItem + " " + reward.getString("ducats") + " ducats + " + reward.getString("credits") + " credits";
                item.expiry = alert_event.getString("expiry");
                item.isNightmare = false; // no such thing as nightmare mode..
                item.eventDesc = rewardItem;
                item.missionFaction = "";
                item.missionNodeName = alert_event.getString("location");
                item.missionType = "";
            } else if (type.equalsIgnoreCase("Darvo Daily Deals")) {
                // Deals take their prices from the deal object itself, which is passed as both
                // alert_event and reward, and the node is fixed to "Relay".
                item.desc = rewardItem + " Original Price: " + reward.getString("originalPrice") + ". Sale Price: " + reward.getString("salePrice") + " platinum.";
                item.eta = alert_event.getString("eta");
                item.isNightmare = false; // no such thing as nightmare mode..
                item.eventDesc = rewardItem;
                item.missionFaction = "";
                item.missionNodeName = "Relay";
                item.missionType = "";

            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing required key stops filling at that point, reports a service error, and
            // still returns the partly filled item, which the caller then adds to its lists.
            genServiceError();
        }
        return item;
    }

    /**
     * The difference is taken in whole seconds before formatting. A time 5,430 seconds ahead gives
     * 5,430, which formatElapsedTime renders as an hours:minutes:seconds string.
     */
    public static String getTimeRemaining(Date then) {
        Date now = new Date();
        long seconds = (then.getTime() - now.getTime())/1000;
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * Only "event" items show their expiry, converted to local HH:mm; every other type shows its
     * raw eta text. If the expiry cannot be parsed, the message ends in "expires ".
     */
    public static String formatAlertNotificationMessage(WarframeRewardItem item) {
        // [reward] from [mission node]  expires [time]
        String compiledMessage = item.desc + " from " + item.missionNodeName + "  expires " + ((item.type.equalsIgnoreCase("event")) ? convertFromZuluString(item.expiry) : item.eta);
        return compiledMessage;
    }


    /**
     * Matches every current item against every filter and appends one message line per newly
     * matched item. myMatchingRewardItems is not cleared here, so an item matched earlier in this
     * snapshot is neither re-added nor announced again; clearPastResults resets it.
     * haveMatchAlert is only ever set here and only cleared in getAsyncData.
     */
    public static void gatherUpRewards() {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "All current rewards size: " + allCurrentRewardItems.size() + " myFilters size: " + myFiltersToMatch.size());
        }
        Boolean _isNightmare = false;
        matchAlertMessage = "";
        // Filters form the outer loop, so messages are grouped by filter. For example, with
        // filters ["Nitain", "nightmare"], a nightmare item whose desc holds "Nitain" is announced
        // under "Nitain" without the "Nightmare!" prefix, because the second filter finds it
        // already matched.
        for (int j=0;j<myFiltersToMatch.size();j++) {
            for (int i=0;i<allCurrentRewardItems.size();i++) {
                _isNightmare = allCurrentRewardItems.get(i).isNightmare;
                // A "nightmare" filter on an item that is not nightmare is not skipped. It falls
                // through to the text match below and matches only if the item's text contains the
                // word.
                if (myFiltersToMatch.get(j).toLowerCase().equalsIgnoreCase("nightmare") && _isNightmare) {
                    if (ViewActivity.debugIt) {
                        Log.i(TAG, "reward item ["+i+"] matched for Nightmare..");
                    }

                    if (!myMatchingRewardItems.contains(allCurrentRewardItems.get(i))) {
                        if (ViewActivity.debugIt) {
                            Log.i(TAG, "new Nightmare item. Adding.. [" + allCurrentRewardItems.get(i).desc +"]");
                        }
                        haveMatchAlert = true;
                        matchAlertMessage += "Nightmare!" + formatAlertNotificationMessage(allCurrentRewardItems.get(i)) + "\n";
                        myMatchingRewardItems.add(allCurrentRewardItems.get(i));
                    }
                } else if (myFiltersToMatch.get(j).toLowerCase().equalsIgnoreCase("kuva") && allCurrentRewardItems.get(i).missionNodeName.toLowerCase().contains("kuva")) {
                    // A "kuva" filter is tested against the mission node name instead of the
                    // reward text, so it catches every item on such a node whatever the reward is.
                    if (ViewActivity.debugIt) {
                        Log.i(TAG, "reward item ["+i+"] matched for Kuva..");
                    }
                    if (!myMatchingRewardItems.contains(allCurrentRewardItems.get(i))) {
                        if (ViewActivity.debugIt) {
                            Log.i(TAG, "new Kuva item. Adding.. [" + allCurrentRewardItems.get(i).desc +"]");
                        }
                        haveMatchAlert = true;
                        matchAlertMessage += "Kuva: " + formatAlertNotificationMessage(allCurrentRewardItems.get(i))  + "\n";
                        myMatchingRewardItems.add(allCurrentRewardItems.get(i));
                    }
                } else if (allCurrentRewardItems.get(i).desc.toLowerCase().contains(myFiltersToMatch.get(j).toLowerCase()) ||
                        allCurrentRewardItems.get(i).name.toLowerCase().contains(myFiltersToMatch.get(j).toLowerCase()) ||
                        allCurrentRewardItems.get(i).shortDesc.toLowerCase().contains(myFiltersToMatch.get(j).toLowerCase()) ||
                        allCurrentRewardItems.get(i).eventDesc.toLowerCase().contains(myFiltersToMatch.get(j).toLowerCase()))
                {
                    // A plain filter matches when it is a substring of desc, name, shortDesc or
                    // eventDesc, ignoring case; the first of these that contains it is enough.
                    if (ViewActivity.debugIt) {
                        Log.i(TAG, "reward item [" + i + "] matched: " + allCurrentRewardItems.get(i).desc + " with " + myFiltersToMatch.get(j));
                    }
                    // some items aren't rewards items that have to add up (like flakes/self-destruct/etc) so this is an easy place to do this.
                    //  for instance -- "Gift from Clem" .. but it isn't worth anything but expect message, so just display message.
                    if (!myMatchingRewardItems.contains(allCurrentRewardItems.get(i))) {
                        haveMatchAlert = true;
                        // For items whose eventDesc contains "gift from", that description is put
                        // in front of the message line, so the line names the gift and not only
                        // the reward.
                        if (allCurrentRewardItems.get(i).eventDesc.toLowerCase().contains("gift from")) {
                            matchAlertMessage += allCurrentRewardItems.get(i).eventDesc + " " + formatAlertNotificationMessage(allCurrentRewardItems.get(i))  + "\n";
                        } else {
                            matchAlertMessage += formatAlertNotificationMessage(allCurrentRewardItems.get(i))  + "\n";
                        }
                        if (ViewActivity.debugIt) {
                            Log.i(TAG, "new reward item. Adding.. [" + allCurrentRewardItems.get(i).desc +"]");
                        }
                        myMatchingRewardItems.add(allCurrentRewardItems.get(i));
                    }
                }
            }
        }

        if (ViewActivity.debugIt) {
            Log.i(TAG, "Number of rewards matched: " + myMatchingRewardItems.size() + "\n" + matchAlertMessage);
        }
        // Only an explicit refresh broadcasts "refresh" here; processData clears isRefresh first
        // and sends its own "have_new_alerts" broadcast after matching.
        if (isRefresh) {
            sendAlertDataReadyToApp("refresh");
            isRefresh = false;
        }
        // This also releases the busy flag when gatherUpRewards is called from getPrefs or the
        // receiver, not only at the end of a download.
        serviceIsBusy = false;
    }

    /**
     * Rebuilds the entire snapshot from one feed text and returns that text unchanged, which
     * onPostExecute stores as the cached data. An empty string leaves every list empty, so nothing
     * can match.
     */
    public static String refreshResults(String jsonServiceString) {
        if (ViewActivity.debugIt) {Log.i(TAG, "refreshResults");}
        // Clearing first means every poll starts from nothing. As a result, matches that are still
        // current count as new again on every poll.
        clearPastResults();
        if (jsonServiceString.length() > 0) {
            WarframeEventList = getEvents(jsonServiceString);
            WarframeAlertList = getAlerts(jsonServiceString);
            WarframeInvasionList = getInvasions(jsonServiceString);
            WarframeSyndicateMissionList = getSyndicateMissions(jsonServiceString);
            WarframeVoidTraderList = getVoidTraderDeals(jsonServiceString);
            WarframeDarvoDailyDealsList = getDarvoDailyDeals(jsonServiceString);
            if (ViewActivity.debugIt) {
                printOutArrayList(eventRewards);
                printOutArrayList(alertRewards);
                printOutArrayList(invasionRewards);
                printOutArrayList(eidolonRewards);
                printOutArrayList(syndicateRewards);
                printOutArrayList(voidTraderRewards);
                printOutArrayList(darvoDailyRewards);
            }
        }
        gatherUpRewards();
        return jsonServiceString;
    }

    /**
     * The combined and matched lists are emptied in place, so a reference to them sees the empty
     * list. Each category list is replaced by a new object, so a reference taken earlier keeps the
     * old snapshot.
     */
    public static void clearPastResults() {
        allCurrentRewardItems.clear();
        myMatchingRewardItems.clear();
        eventRewards = new ArrayList<WarframeRewardItem>();
        eidolonRewards = new ArrayList<WarframeRewardItem>();
        syndicateRewards = new ArrayList<WarframeRewardItem>();
        alertRewards = new ArrayList<WarframeRewardItem>();
        invasionRewards = new ArrayList<WarframeRewardItem>();
        voidTraderRewards = new ArrayList<WarframeRewardItem>();
        darvoDailyRewards = new ArrayList<WarframeRewardItem>();
    }

    /**
     * Full poll handling: rebuild and match, sound or stop the alarm, broadcast "have_new_alerts",
     * post a notification if the message changed, and re-arm the cycle timer. It returns its input
     * unchanged.
     */
    public static String processData(String jsonString) {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "processData - warframe data for platform: " + platform + " cetusNotify: " + cetusNotify);
        }
        // Clearing the flag keeps gatherUpRewards from sending a "refresh" broadcast during a
        // normal poll.
        isRefresh = false;
        refreshResults(jsonString);
        // Because the match list is rebuilt each poll, the sound and a 10,000 ms vibration repeat
        // on every poll for as long as any match remains current.
        if (haveMatchAlert) {
            if (serviceIntent == null) {
                serviceIntent = new Intent(mContext, BackgroundAudioPlayer.class);
            }
            if (serviceIntent != null) {
                // useCetusAudio is cleared before starting, so this start is marked as a match
                // alarm rather than a cycle alarm. API 26 and later require startForegroundService
                // for a start from the background.
                if (playAlarm) {
                    useCetusAudio = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        mContext.startForegroundService(serviceIntent);
                    } else {
                        mContext.startService(serviceIntent);
                    }
                }
            }
            if (useVibrate) {
                vibratePhone(10000);
            }
        } else {
            // With no matches, any audio still playing from an earlier poll or cycle alarm is
            // stopped.
            if (serviceIntent != null) {
                mContext.stopService(serviceIntent);
            }
        }
        // notify the app that new data is ready
        sendAlertDataReadyToApp("have_new_alerts");
        // send notification if not already sent.
        if (sendNotif && matchAlertMessage.length() > 0) {
            // Deduplication is by exact text. If a poll produces the same message lines as the
            // last one sent, no notification is posted; if one line changes, the whole list is
            // posted again.
            haveSentAlert = _prevWarningMessage.equals(matchAlertMessage);
            if (!haveSentAlert) {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "sendNotif-->sending notification for " + matchAlertMessage + " [" + notificationID + "]" + "--> on " + new Date());
                }
                _prevWarningMessage = matchAlertMessage;
                sendAlertNotification(matchAlertMessage);
            } else {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "sendNotif-->already sent notification for: " + matchAlertMessage);
                }
            }
        }

        // update Cetus Cycle for next run.
        try {
            // Runs on every poll, even with cycle notifications off, so getRemainingTime has a
            // current value. A failed parse leaves cetusMsRemaining as it was.
            getCetusCycle(jsonString);
            cetusMsRemaining = convertToMS(DataCollectorService.cetusCycle);
            if (DataCollectorService.isCetusNight) {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "Cetus ms remaining until Day: " + cetusMsRemaining);
                }
            } else {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "Cetus ms remaining until Night: " + cetusMsRemaining);
                }
            }
        } catch (Exception ee) {
            // may not find a useful value.
            ee.printStackTrace();
        }
        // For example, with 4,800,000 ms left the handler fires cetusAlarm 80 minutes after this
        // poll, unless a later poll replaces it first.
        if (cetusNotify) {
            if (ViewActivity.debugIt) {
                Log.i(TAG, "creating cetus_handler.." + " notify in [" + cetusMsRemaining + "] ms.");
            }
            // Handler() binds to the calling thread's looper; processData runs from onPostExecute
            // on the main thread. A delay of 0 runs cetusAlarm on the next pass of that looper.
            // The last poll's callback is dropped, so each cycle change alarms once.
            if (cetus_handler != null) {
                cetus_handler.removeCallbacksAndMessages(null);
            }
            cetus_handler = new Handler();
            startTime = System.nanoTime();
            cetus_handler.postDelayed(new Runnable() {
                public void run() {
                    cetusAlarm();
                }
            }, cetusMsRemaining);
        } else {
            if (cetus_handler != null) {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "removing cetus_handler notifications..");
                }
                cetus_handler.removeCallbacksAndMessages(null); // should clean up the remnants.
            }
        }
        return jsonString;
    }


    /**
     * Example: cetusMsRemaining 4,800,000 and 30 minutes elapsed give 3,000,000 ms, below one
     * hour, so "50m until Night." is shown by day. Whole units are truncated, so 5,400,000 ms
     * reads "1h".
     */
    public static String getRemainingTime() {
        String response = "On Cetus: ";
        if (cetusMsRemaining > 0) {
            // startTime is in nanoseconds, cetusMsRemaining in milliseconds
            long elapsedTime = (System.nanoTime() - startTime) / 1000000L;
            // The elapsed time counts from startTime, which is reset only when processData arms
            // cetus_handler.
            long tempTime = cetusMsRemaining - elapsedTime;
            if (isCetusNight) {
                if (tempTime >= 3600000) {
                    response += (tempTime / 3600000) + "h until Day.";
                } else {
                    response += (tempTime / oneMinInMS) + "m until Day.";
                }
            } else {
                if (tempTime >= 3600000) {
                    response += (tempTime / 3600000) + "h until Night.";
                } else {
                    response += (tempTime / oneMinInMS) + "m until Night.";
                }
            }
        } else {
            response = "To get the current time cycle on Cetus enable the Service and check the 'Cetus Cycle Notify' checkbox.";
        }
        return response;
    }

    /**
     * Fires when the phase measured at the last poll runs out. It does nothing unless cycle
     * notifications are still on at that moment.
     */
    public static void cetusAlarm() {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "cetus notify.." + " After [" + cetusMsRemaining + "] ms.");
        }
        if (serviceIntent == null) {
            serviceIntent = new Intent(mContext, BackgroundAudioPlayer.class);
        }
        if (serviceIntent != null) {
            if (cetusNotify) {
                useCetusAudio = true;
                // show message if the view is active
                if (ViewActivity.active) {
                    // isCetusNight describes the phase that has just ended. A night flag therefore
                    // means a new day has begun, and a day flag means night has begun.
                    String msg = (isCetusNight) ? "It is a new Day on Cetus!" : "It is now Night on Cetus! Happy Eidolon Hunting.";
                    ViewActivity.updateForCetusAlarm(msg);
                }

                // useCetusAudio was set above, marking this start as a cycle alarm rather than a
                // match alarm.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    mContext.startForegroundService(serviceIntent);
                } else {
                    mContext.startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Reads the whole response into memory and decodes it as UTF-8. On any exception it reports a
     * service error and returns null, and onPostExecute treats null as failure.
     */
    public static String directDownload(String urlStr) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        String feedText = null;
        try {
            if (ViewActivity.debugIt) {
                Log.i(TAG, "directDownload: " + urlStr);
            }

            URL url = new URL(urlStr);
            in = SocketUtils.getIS(url);
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies 1,024-byte chunks until read returns -1 at end of stream.
            for (int count = -1; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }

            byte[] response = out.toByteArray();
            if (response == null) {
                Log.e(TAG, "Download error: No data available.");
                genServiceError();
            } else {
                feedText = new String(response, "UTF-8");
                if (ViewActivity.debugIt) {
                    Log.i("directDownload", response.length + " bytes returned.");
                }
            }
        } catch (Exception ioEx) {
            ioEx.printStackTrace();
            Log.e(TAG, "download error: " + ioEx.getLocalizedMessage());
            genServiceError();
        } finally {
            // The input stream is closed in finally, so it is closed on both success and failure.
            // The byte buffer holds no system resource.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return feedText;
    }


    /* Async Task */
    static class RetrieveFeedTask extends AsyncTask<String, Void, String> {
        /**
         * Records the failure from doInBackground.
         */
        private Exception exception;
        String mydata = "";
        /**
         * Runs before doInBackground. Setting the busy flag here makes getAsyncData skip any
         * request made while this download is in flight.
         */
        protected void onPreExecute() {
            serviceIsBusy = true;
            if (ViewActivity.debugIt) {
                Log.i(TAG, "onPreExecute()..");
            }
        }

        /**
         * Runs on a background thread, so the network read stays off the main thread. Its result,
         * possibly null, goes to onPostExecute.
         */
        protected String doInBackground(String... params) {
            try {
                mydata = directDownload(params[0]);
            } catch (Exception e) {
                exception = e;
                Log.e(TAG, e.getMessage());
                genServiceError();
                return null;
            }
            return mydata;
        }

        protected void onPostExecute(String result) {
            // a failed download must not block the next poll
            serviceIsBusy = false;
            if (result != null) {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "data size: " + result.length());
                }
                if (result.length() == 0) {
                    genServiceError();
                } else {
                    // The refresh path only rebuilds and matches. It raises no sound, vibration or
                    // notification and does not re-arm the cycle timer.
                    if (isRefresh) {
                        myTextWarframeData = DataCollectorService.refreshResults(result);
                    } else {
                        myTextWarframeData = DataCollectorService.processData(result);
                    }
                }
            } else {
                genServiceError();
            }
        }
    }

    /**
     * Returns the last feed text or error message; it is empty until the first download finishes.
     */
    public static String getWarframeData() {
        return myTextWarframeData;
    }

    /**
     * Needs mContext and looks the vibrator up again on every call. The argument is the duration
     * in milliseconds.
     */
    public static void vibratePhone(int msTime) {
        mVibrate = (Vibrator)
                mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mVibrate.vibrate(msTime); // ms
    }

    /**
     * Sends a "found_match" type on the same local CUSTOM_INTENT action used for data broadcasts.
     * Nothing is sent before onCreate sets mContext.
     */
    private static void sendFoundMatch() {
        if (mContext != null) {
            Intent intent = new Intent("com.zalvolor.warframealarm.CUSTOM_INTENT");
            intent.putExtra("type", "found_match");
            if (ViewActivity.debugIt) {
                Log.i(TAG, "found_match on " + new Date());
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Types sent from this class are "service_error", "refresh" and "have_new_alerts".
     * LocalBroadcastManager delivers them only within this app's process.
     */
    private static void sendAlertDataReadyToApp(String type) {
        if (mContext != null) {
            Intent intent = new Intent("com.zalvolor.warframealarm.CUSTOM_INTENT");
            intent.putExtra("type", type);
            if (ViewActivity.debugIt) {
                Log.i(TAG, "DCService-->sendBroadcast sendAlertDataReadyToApp on " + new Date());
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }


    /**
     * receiver for configuration and service control messages.
     */
    private static BroadcastReceiver bReceiver = new BroadcastReceiver() {
        // The "type" extra selects the command. A missing extra makes equalsIgnoreCase throw on
        // null, and the outer catch then drops the message.
        public void onReceive(Context context, Intent intent) {
            try {
                String type = intent.getStringExtra("type");

                // Reloading the preferences also starts or cancels the timer and re-runs matching,
                // because getPrefs does both.
                if (type.equalsIgnoreCase("com.zalvolor.warframealarm.CONFIG_INTENT")) {
                    if (ViewActivity.debugIt) {Log.i(TAG, "received: " + type);}
                    getPrefs();

                } else if (type.equalsIgnoreCase("enable")) {
                    enableService = true;
                    startRepeatingTimer();
                } else if (type.equalsIgnoreCase("disable")) {
                    enableService = false;
                    cancelRepeatingTimer();
                } else if (type.equalsIgnoreCase("configure_start")) {
                    // The timer is cancelled but enableService is left unchanged, so the snapshot
                    // taken here still records whether polling was on.
                    _prevEnableService = enableService;
                    cancelRepeatingTimer();
                } else if (type.equalsIgnoreCase("configure_end")) {
                    // If polling was off before configuring, nothing is started; the timer was
                    // already cancelled by "configure_start".
                    enableService = _prevEnableService;
                    if (_prevEnableService) {
                        startRepeatingTimer();
                    }
                } else if (type.equalsIgnoreCase("clear_results")) {
                    clearPastResults();
                } else if (type.equalsIgnoreCase("show_results")) {
                    // Re-matches the current snapshot against the current filters. If a refresh is
                    // pending it also sends the "refresh" broadcast.
                    gatherUpRewards(); // update the UI
                }


            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    };



    /**
     * Before onCreate has built the alarm this only logs an error. getPrefs reaches it that way on
     * first creation.
     */
    public static void startRepeatingTimer() {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "startRepeatingTimer-->at " + new Date());
        }
        if (alarm != null) {
            alarm.SetAlarm(mContext);
        } else {
            Log.e(TAG, "alarm is null");
        }
    }

    /**
     * Like startRepeatingTimer, this only logs when the alarm has not been built yet.
     */
    public static void cancelRepeatingTimer() {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "cancelRepeatingTimer-->at " + new Date());
        }

        if (alarm != null) {
            alarm.CancelAlarm(mContext);
        }
        else {
            Log.e(TAG, "alarm is null");
        }
    }

    /**
     * Uses this instance's application context rather than the static mContext, so it can only be
     * called on a live service.
     */
    public void onetimeTimer() {
        if (ViewActivity.debugIt) {
            Log.i(TAG, "onetimeTimer-->at " + new Date());
        }
        Context context = getApplicationContext();
        if (alarm != null) {
            alarm.setOnetimeTimer(context);
        }
        else {
            Log.e(TAG, "alarm is null");
        }
    }

    // Binder
    public class LocalBinder extends Binder {
        /**
         * Lets a bound client call this service's instance methods directly.
         */
        public DataCollectorService getServerInstance() {
            return DataCollectorService.this;
        }
    }


    // filters are stored as a ", " separated list.
    public static void importFilters(String st) {
        // Example: "Nitain, Kuva" gives ["Nitain", "Kuva"], but "Nitain,Kuva" stays one filter,
        // because the separator must include the space.
        String[] parts = st.split(", "); // break apart the list
        myFiltersToMatch = new ArrayList<String>();
        for (int i=0;i<parts.length;i++) {
            myFiltersToMatch.add(parts[i]);
        }
    }

    /**
     * Reloads every setting from the private preferences file, using the defaults shown when a key
     * is absent, then applies the timer state. myPlatform is uppercased for display, so "xbox"
     * becomes "XBOX".
     */
    public static void getPrefs() {
        // set values from prefs.
        sharedPref = mContext.getSharedPreferences(ViewActivity.PREFS_FILE, Context.MODE_PRIVATE);
        playAlarm = sharedPref.getBoolean("use_alarm", false);
        enableService = sharedPref.getBoolean("enable_service", false);
        platform = sharedPref.getString("platform", "ps4");
        myPlatform = platform.toUpperCase(); // use capitalized version for display
        useVibrate = sharedPref.getBoolean("vibrate", false);
        sendNotif = sharedPref.getBoolean("send_notifications", false);
        cetusNotify = sharedPref.getBoolean("cetus_cycle_notifications", false);
        myFilters = sharedPref.getString("filter_selections", "");
        // An empty setting is not split, because "".split gives one empty filter, and an empty
        // string is contained in every text, so it would match every item.
        if (myFilters.length() > 0) {
            importFilters(myFilters);
        } else {
            myFiltersToMatch = new ArrayList<String>();
        }
        if (ViewActivity.debugIt) {
            Log.i(TAG, "DCService-->received prefs update: playAlarm: " + playAlarm + " platform: " + platform
                    + " enabled: " + enableService + " vibrate: " + useVibrate
                    + " Send Notifications: " + sendNotif + " Cetus Cycle Notifications: " + cetusNotify
                    + " filters: " + myFilters);
        }

        // update alarm
        if (enableService) {
            // With polling on, the current snapshot is matched again at once, so a filter change
            // takes effect before the next download.
            startRepeatingTimer();
            // re-match rewards with the current filters
            gatherUpRewards();
        } else {
            cancelRepeatingTimer();
        }
    }

    /**
     * Turns a UTC feed timestamp into local HH:mm. Any parse failure returns an empty string.
     */
    public static String convertFromZuluString(String z) {
        String dt = "";
        try {

            Date date = format.parse(z);
            dt = destFmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dt;
    }

    /**
     * Returns the parsed instant, or null when the text does not start with the expected pattern.
     */
    public static Date convertFromZuluToTime(String z) {
        Date date = null;
        try {

            date = format.parse(z);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Like convertFromZuluString, but the local output includes month and day ("MM-dd HH:mm").
     */
    public String convertFromZulu(String z) {
        String dt = "";
        try {

            Date date = format.parse(z);
            dt = destFmt2.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dt;
    }

    /**
     * Describes how long ago a UTC timestamp was. Anything under 24 hours is given in hours;
     * longer spans are rounded to days and then grouped into weeks, months or years.
     */
    public String getDate(String dtStart) {
        String s = "";
        try {
            Date date = format.parse(dtStart);
            long diff = (System.currentTimeMillis() - date.getTime());

            // Example: 30 hours ago gives hours = 30, so days = round(1.25) = 1 and the result is
            // "yesterday"; 45 days gives "1 months ago" (45/30 truncated).
            long hours = Math.round(diff / (60 * 60 * 1000));

            if (hours < 24) {
                s = hours + " hours ago";
            } else {
                long days = Math.round(diff / (24 * 60 * 60 * 1000.0));
                if (days == 0) {
                    s = "today";
                } else if (days == 1) {
                    s = "yesterday";
                } else if (days < 14) {
                    s = days + " days ago";
                } else if (days < 30) {
                    s = (int)(days/7) + " weeks ago";
                } else if (days < 365) {
                    s = (int)(days/30) + " months ago";
                } else {
                    s = (int)(days/365) + " years ago";
                }
            }


        } catch (Exception e) {e.printStackTrace();}

        return s;
    }

    // val selects the music stream volume: <= 5 half, 6..10 that level, 10..15 max
    public static void adjustVolume(int val) {
        // First raises the volume by one step with the system sound, then sets the music stream
        // directly, so the raise is overridden whenever a branch below runs.
        AudioManager am =
                (AudioManager)mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // raise volume
        am.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        // set vol
        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (ViewActivity.debugIt) {Log.i(TAG, "max vol=" + maxVol);}

        // Example: with a maximum of 15, val 3 sets the stream to 7, because integer division
        // halves 15 to 7. A val of 10 takes the 6..10 branch, and values above 15 change nothing
        // further.
        if (val <= 5) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
            if (ViewActivity.debugIt) {Log.i(TAG, "mid vol");}
        }
        else if (val >= 6 && val <= 10) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
            if (ViewActivity.debugIt) {Log.i(TAG, "specific vol=" + val);}
        } else if (val >= 10 && val <= 15) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            if (ViewActivity.debugIt) {Log.i(TAG, "max vol");}

        }
    }

    /**
     * Returns null below Lollipop, so every caller that builds from it must be guarded for API 21
     * or later.
     */
    public static AudioAttributes.Builder getAudioAttrs() {
        AudioAttributes.Builder audio_attrs = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            audio_attrs = new AudioAttributes.Builder();
            audio_attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            audio_attrs.setUsage(AudioAttributes.USAGE_ALARM);
        }
        return audio_attrs;
    }

    // create channel for notifications
    public static void registerNotificationChannel(Context context) {
        // Does nothing below API 26. On newer versions an existing channel is left untouched, so
        // its settings come from the first call.
        int importance = 0;
        String channelId = NOTIFICATION_CHANNEL_ID;
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
            NotificationManager mngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String chnlName = "";
            String chnlDescr = "";

            chnlName = context.getString(R.string.notification_chnnl_location);
            chnlDescr = context.getString(R.string.notification_chnnl_location_descr);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is created once. useVibrate at that moment decides whether it vibrates,
            // with the pattern below.
            if (mngr.getNotificationChannel(channelId) == null) {
                NotificationChannel channel =  new NotificationChannel(channelId, chnlName, importance);
                // creates mAttrs
                AudioAttributes.Builder audio_attrs = getAudioAttrs();
                channel.setDescription(chnlDescr);
                channel.enableLights(true);

                channel.setLightColor(Color.RED);
                // getAudioAttrs is non-null here because this code runs only on API 26 or later.
                // The channel sound is the default notification tone, tagged as an alarm.
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audio_attrs.build());

                if (useVibrate) {
                    long[] vPatt = new long[]{0, 1000, 500, 1000};
                    channel.setVibrationPattern(vPatt);
                    channel.enableVibration(true);
                }

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                mngr.createNotificationChannel(channel);

            }
        }
    }


    /**
     * Posts one notification listing every newly matched reward. It opens ViewActivity on top of
     * its declared parent stack when tapped.
     */
    public static void sendAlertNotification(String warningMessage) {
        // haveSentAlert is set true after posting. A second call does nothing until processData
        // recomputes the flag by comparing messages.
        if (warningMessage.length() > 0 && !haveSentAlert) {
            NotificationManager nm =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create channel for Android 8+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                registerNotificationChannel(mContext);
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
            mBuilder.setSmallIcon(R.drawable.alarmlogo_small);

            mBuilder.setOnlyAlertOnce(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(warningMessage + "\nDate: " + new Date()));
            }
            // The count is the size of the matched list. For example, 1 gives "1 Match found." and
            // 3 gives "3 Matches found!".
            mBuilder.setContentTitle("Warframe Alarm [" + myPlatform + "]: " + myMatchingRewardItems.size() + ((myMatchingRewardItems.size() == 1) ? " Match found." : " Matches found!"));
            mBuilder.setContentText(warningMessage);

            // Below Lollipop the sound is set on the builder. From Lollipop on it is set on the
            // built Notification with alarm attributes instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            if (useVibrate) {
                mBuilder.setVibrate(new long[]{1000, 1000});
            }
            mBuilder.setLights(Color.RED, 3000, 3000);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating it each
            // time, so every notification opens the same back stack.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent resultIntent = new Intent(mContext, ViewActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

                MainActivity.haveMadeChanges = false;
                // Adds the back stack
                stackBuilder.addParentStack(ViewActivity.class);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            Notification myNote = mBuilder.build();


            // These fields are written after build(), so they replace what the builder set. The
            // category marks the notification as an alarm, and the attributes give its sound alarm
            // usage.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                myNote.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                myNote.category = Notification.CATEGORY_ALARM;
                myNote.audioAttributes = getAudioAttrs().build();
            }

            // notificationID was assigned before the increment, so the next alert gets a new id
            // and this notification stays visible.
            nm.notify(notificationID, myNote);
            haveSentAlert = true;
            notificationID++;
        }
    }
}
