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
import android.util.Log;

import com.zalvolor.warframealarm.R;
import com.zalvolor.warframealarm.service.DataCollectorService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * IntentService that plays one alarm clip per intent; playback runs on an AsyncTask and a Timer
 * stops it.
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
        // From API 26 the service is promoted to foreground with notification id 1.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(1, new Notification());
        }
        new BackgroundSound().execute(new Void[0]);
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
                if (BackgroundAudioPlayer.this.player != null) {
                    try {
                        // Stop, reset and release happen only while the clip is still playing.
                        if (BackgroundAudioPlayer.this.player.isPlaying()) {
                            BackgroundAudioPlayer.this.player.stop();
                            BackgroundAudioPlayer.this.player.reset();
                            BackgroundAudioPlayer.this.player.release();
                        }
                    } catch (Exception e) {
                        // isPlaying throws IllegalStateException on a released player, which this
                        // catch absorbs.
                        Log.e(BackgroundAudioPlayer.TAG, "illegal state " + e.getMessage());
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
        // player is still null if onDestroy runs before the AsyncTask has created it.
        if (this.player != null) {
            this.player.stop();
        }
    }

    public class BackgroundSound extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Siren is the default clip. With Cetus audio on, morning_alarm plays when
            // isCetusNight is set, and night_alarm otherwise.
            BackgroundAudioPlayer.this.player = MediaPlayer.create(BackgroundAudioPlayer.this, R.raw.siren);
            if (DataCollectorService.useCetusAudio) {
                if (DataCollectorService.isCetusNight) {
                    BackgroundAudioPlayer.this.player = MediaPlayer.create(BackgroundAudioPlayer.this, R.raw.morning_alarm);
                } else {
                    BackgroundAudioPlayer.this.player = MediaPlayer.create(BackgroundAudioPlayer.this, R.raw.night_alarm);
                }
            }
            BackgroundAudioPlayer.this.player.setLooping(false);
            BackgroundAudioPlayer.this.player.setVolume(100.0f, 100.0f);
            // Wake mode 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU on during
            // playback.
            BackgroundAudioPlayer.this.player.setWakeMode(BackgroundAudioPlayer.myContext, 1);
            BackgroundAudioPlayer.this.player.start();
            try {
                // Example: a 4000 ms clip schedules the stop at 8000 ms.
                int repeateCount = 2;
                // stop playback after the clip's duration times repeateCount
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BackgroundAudioPlayer.this.player.stop();
                    }
                }, BackgroundAudioPlayer.this.player.getDuration() * repeateCount);
            } catch (Exception e) {
                Log.e(BackgroundAudioPlayer.TAG, "error: " + e.getMessage());
            }
            return null;
        }
    }
}
