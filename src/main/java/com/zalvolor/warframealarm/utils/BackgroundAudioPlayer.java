package com.zalvolor.warframealarm.utils;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zalvolor.warframealarm.R;
import com.zalvolor.warframealarm.service.DataCollectorService;

/**
 * IntentService that plays one alarm clip per intent on its worker thread, and stops and releases
 * it before the next intent, so the service is not destroyed while the clip plays.
 */
public class BackgroundAudioPlayer extends IntentService {
    public static final String TAG = "BkdAudioPlayer";
    MediaPlayer player;
    static Context myContext = null;
    boolean use_timer = true;
    int number_seconds = 10;
    private PowerManager.WakeLock mWakeLock = null;

    public BackgroundAudioPlayer() {
        super("BackgroundAudioPlayer");
        Log.i(TAG, "BackgroundAudioPlayer() default constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");
        myContext = getApplicationContext();
        // From API 26 the service is promoted to foreground with notification id 1, on the app's
        // notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DataCollectorService.registerNotificationChannel(this);
            startForeground(1, new Notification.Builder(this, DataCollectorService.NOTIFICATION_CHANNEL_ID).build());
        }
        new BackgroundSound().doInBackground();
    }

    public void startTimer() {
        Log.i(TAG, "startTimer");
        // Counts down number_seconds (10 gives 10000 ms) in 1 s ticks; only onFinish does any
        // work.
        CountDownTimer t = new CountDownTimer(number_seconds * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (player != null) {
                    try {
                        // Stop, reset and release happen only while the clip is still playing.
                        if (player.isPlaying()) {
                            player.stop();
                            player.reset();
                            player.release();
                        }
                    } catch (Exception e) {
                        // isPlaying throws IllegalStateException on a released player, which this
                        // catch absorbs.
                        Log.e(TAG, "illegal state " + e.getMessage());
                    }
                }
            }
        };
        t.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // player is null before a clip is created and after it has been released.
        if (this.player != null) {
            this.player.stop();
        }
    }

    public class BackgroundSound extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Siren is the default clip. With Cetus audio on, morning_alarm plays when
            // isCetusNight is set, and night_alarm otherwise.
            player = MediaPlayer.create(BackgroundAudioPlayer.this, R.raw.siren);
            if (DataCollectorService.useCetusAudio) {
                player.release();
                if (DataCollectorService.isCetusNight) {
                    player = MediaPlayer.create(BackgroundAudioPlayer.this, R.raw.morning_alarm);
                } else {
                    player = MediaPlayer.create(BackgroundAudioPlayer.this, R.raw.night_alarm);
                }
            }
            player.setLooping(false);
            player.setVolume(100.0f, 100.0f);
            // A partial wake lock keeps the CPU on during playback.
            player.setWakeMode(myContext, PowerManager.PARTIAL_WAKE_LOCK);
            player.start();
            try {
                // Example: a 4000 ms clip is stopped after 8000 ms.
                int repeateCount = 2;
                // stop playback after the clip's duration times repeateCount
                SystemClock.sleep(player.getDuration() * repeateCount);
                player.stop();
                player.release();
                player = null;
            } catch (Exception e) {
                Log.e(TAG, "error: " + e.getMessage());
            }
            return null;
        }
    }
}
