/*
 * Bound Android service that plays one radio station's stream and keeps a foreground notification
 * up while it is connecting or playing. It uses Vitamio when that library loads in onCreate, and
 * otherwise the platform MediaPlayer. Clients reach the instance through LocalBinder, set station
 * and originActivity, then call startPlayback. Preparation is asynchronous, and the listener
 * callbacks update connecting and playing and report through local broadcasts whose "message"
 * extra carries codes such as "2" (started), "4" (error) and "5" (Vitamio stream ended). Losing
 * audio focus stops playback and a later gain restarts it, while the static SleepTimer thread
 * counts down, saves its state to default preferences and stops playback at zero.
 */
package com.cyrara.baseradio.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrara.baseradio.activities.BrowserActivity;
import com.cyrara.baseradio.activities.StationActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;

import io.vov.vitamio.Vitamio;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener, io.vov.vitamio.MediaPlayer.OnCompletionListener,
        io.vov.vitamio.MediaPlayer.OnErrorListener,
        io.vov.vitamio.MediaPlayer.OnInfoListener,
        io.vov.vitamio.MediaPlayer.OnPreparedListener {


    /**
     * Static, so saveSleepTimerPrefs can reach it without an instance; it is null until assigned,
     * and both readers here check for that.
     */
    public static SleepTimer sleepTimer;
    // state
    public boolean sleepTimerOn;
    /**
     * playing and connecting together form isActive; connecting runs from startPlayback until
     * onPrepared, and stopPlayback or an error clears both.
     */
    public boolean playing;
    public boolean connecting;

    public Station station;
    /**
     * Chooses which activity the notification opens; onCreate sets it to "stations_activity", and
     * showNotification switches on it, so it must not be null.
     */
    public String originActivity;
    // local
    private final IBinder binder = new LocalBinder();
    /**
     * Set only when focus is lost during playback, so a later focus gain restarts the stream.
     */
    private boolean resumeOnFocusGain;
    /**
     * Minimum gap in seconds between two uses of a station's relay URL, compared against the
     * "last_relay" time kept by DatabaseManager.
     */
    private int relayIntervalSeconds;

    private boolean vitamioAvailable;

    /**
     * Shared by the notification's content intent and broadcastMessage, each of which replaces it
     * before use.
     */
    private Intent serviceIntent;

    /**
     * After onCreate only one of the two players exists: vitamioPlayer when Vitamio loaded,
     * platformPlayer otherwise.
     */
    private MediaPlayer platformPlayer;
    private io.vov.vitamio.MediaPlayer vitamioPlayer;

    private AudioManager audioManager;
    private NotificationManager notificationManager;

    /**
     * When a timer exists, stores its state under three preference keys: minutes and remaining
     * seconds while it runs, or a cleared "0"/0 state. apply writes asynchronously.
     */
    public static void saveSleepTimerPrefs() {
        if (sleepTimer != null) {
            if (sleepTimer.running) {
                sleepTimer.editor.putBoolean("pref_sleep_timer_status", true);
                sleepTimer.editor.putString("pref_sleep_timer_value", String.valueOf(sleepTimer.minutes));
                sleepTimer.editor.putInt("pref_sleep_timer_remainder", sleepTimer.remainingSeconds);
            } else {
                sleepTimer.editor.putBoolean("pref_sleep_timer_status", false);
                sleepTimer.editor.putString("pref_sleep_timer_value", "0");
                sleepTimer.editor.putInt("pref_sleep_timer_remainder", 0);
            }
            sleepTimer.editor.apply();
        }
    }

    /**
     * Posts the notification with id 111 and then promotes the service to foreground under that
     * same id, so only one notification is shown. Tapping it opens the activity named by
     * originActivity.
     */
    private void showNotification() {
        Intent backIntent;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.getApplicationContext(), getString(R.string.notification_channel_id));

        switch (this.originActivity) {
            case "stations_activity":
                backIntent = new Intent(this, StationsActivity.class);
                break;
            case "station_activity":
                backIntent = new Intent(this, StationActivity.class);
                break;
            case "song_name_activity":
                backIntent = new Intent(this, BrowserActivity.class);
                break;
            default:
                backIntent = new Intent(this, StationsActivity.class);
                break;
        }
        serviceIntent = backIntent;
        // App name and launcher icon are resolved by name at runtime from this package's
        // resources.
        builder.setContentTitle(getString(getResources().getIdentifier("app_name", "string", this.getApplicationContext().getPackageName())))
                .setContentText(this.station.getName())
                .setContentIntent(PendingIntent.getActivity(this, 0, serviceIntent, 0));
        builder.setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", this.getApplicationContext().getPackageName()));
        Notification notification = builder.build();
        this.notificationManager.notify(111, notification);
        this.startForeground(111, notification);
    }

    private boolean useVitamio() {
        boolean result = (this.vitamioAvailable && this.vitamioPlayer != null);
        Log.d("[AUDIO_SERVICE]", "useVitamio: " + String.valueOf(result));
        return result;
    }

    /**
     * Drops the foreground notification and shows it again only while connecting or playing, so an
     * idle service loses it.
     */
    public final void refreshNotification() {
        this.stopForeground(true);
        if (this.connecting || this.isActive())
            this.showNotification();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process with action
     * "audio_player_service" get the code.
     */
    public final void broadcastMessage(String message) {
        this.serviceIntent = new Intent("audio_player_service");
        this.serviceIntent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(this.serviceIntent);
    }

    public final boolean isActive() {
        return this.connecting || this.playing;
    }

    /**
     * Synchronized together with stopPlayback, so a start and a stop never interleave. It first
     * stops any current stream. With no station or an empty stream URL it returns with both flags
     * cleared.
     */
    public final synchronized void startPlayback() {
        this.stopPlayback();

        if (this.station == null || this.station.getStreaming().equals(""))
            return;

        String streaming = this.station.getStreaming().trim();

        // Relay choice, for example: stored 1000, now 1700, interval 600; 700 > 600, so the relay
        // URL is used and 1700 is stored. A start at 1800 then falls back to the main stream. The
        // default "0" lets the first start use the relay.
        Long relayed = Long.valueOf(DatabaseManager.getInstance(this).getVariable("last_relay", "0"));
        Long now = java.lang.System.currentTimeMillis() / 1000;
        if (!this.station.getRelay().trim().equals("") && now - relayed > relayIntervalSeconds) {
            streaming = this.station.getRelay().trim();
            DatabaseManager.getInstance(this).setVariable("last_relay", String.valueOf(now));
        }
        try {
            // Set before the player is rebuilt so that isActive is true while preparing; the catch
            // block clears it if setup fails.
            this.connecting = true;
            // A fresh player is made for every start after releasing the old one, so no state from
            // an earlier stream or failed prepare carries over and no native player is leaked.
            if (this.useVitamio()) {
                this.vitamioPlayer.release();
                this.vitamioPlayer = new io.vov.vitamio.MediaPlayer(this);
                this.vitamioPlayer.reset();
            } else {
                this.platformPlayer.release();
                this.platformPlayer = new android.media.MediaPlayer();
                this.platformPlayer.reset();
            }
            switch (this.station.getPlayer_type()) {
                case 2:
                    if (!this.useVitamio()) {
                        String[] parsed = streaming.replace("rtmp://", "").split("/");
                        if (parsed.length == 3) {
                            this.platformPlayer.setDataSource("rtmp://" + parsed[0]);
                        } else {
                            this.platformPlayer.setDataSource(streaming);
                        }
                    } else {
                        String[] parsed = streaming.replace("rtmp://", "").split("/");
                        if (parsed.length == 3) {
                            Map<String, String> rtmpParams = new HashMap<>();
                            rtmpParams.put("rtmp_app", parsed[1]);
                            rtmpParams.put("rtmp_playpath", parsed[2]);
                            this.vitamioPlayer.setDataSource("rtmp://" + parsed[0], rtmpParams);
                        } else {
                            this.vitamioPlayer.setDataSource(streaming);
                        }
                    }
                    break;
                case 4:
                    if (!this.useVitamio()) {
                        if (streaming.matches("(?i).*rtmp://.*"))
                            streaming = streaming.replaceAll("(?i)rtmp://", "rtsp://");
                        this.platformPlayer.setDataSource(streaming);
                    } else {
                        if (streaming.matches("(?i).*rtmp://.*"))
                            streaming = streaming.replaceAll("(?i)rtmp://", "rtsp://");
                        this.vitamioPlayer.setDataSource(streaming);
                    }
                    break;
                default:
                    if (!this.useVitamio())
                        this.platformPlayer.setDataSource(streaming);
                    else
                        this.vitamioPlayer.setDataSource(streaming);
                    break;
            }
            // Listeners are attached to the freshly made player each time, since the old player
            // went away with its registrations.
            if (this.useVitamio()) {
                this.vitamioPlayer.setOnErrorListener(this);
                this.vitamioPlayer.setOnPreparedListener(this);
                this.vitamioPlayer.setOnInfoListener(this);
                this.vitamioPlayer.setOnBufferingUpdateListener(this);
                this.vitamioPlayer.setOnCompletionListener(this);
                this.vitamioPlayer.prepareAsync();
            } else {
                this.platformPlayer.setOnErrorListener(this);
                this.platformPlayer.setOnPreparedListener(this);
                this.platformPlayer.setOnInfoListener(this);
                this.platformPlayer.setOnBufferingUpdateListener(this);
                this.platformPlayer.setOnCompletionListener(this);
                this.platformPlayer.prepareAsync();
            }
            // Shown while still connecting; onPrepared does not touch the notification.
            this.showNotification();
        } catch (Exception exc) {
            // Any setup failure, such as setDataSource throwing, clears the flags and sends the
            // same "4" code that onError uses.
            this.stopPlayback();
            broadcastMessage("4");
        }
    }

    /**
     * stop can throw when the player was never prepared; that is ignored so the reset and flag
     * clearing still happen. The notification stays up here, and shutdownPlayback also removes it.
     */
    public final synchronized void stopPlayback() {
        try {
            if (this.useVitamio()) {
                this.vitamioPlayer.stop();
                this.vitamioPlayer.reset();
            } else {
                this.platformPlayer.stop();
                this.platformPlayer.reset();
            }
        } catch (Exception ignored) {
        }
        this.connecting = false;
        this.playing = false;
    }

    public final void shutdownPlayback() {
        this.stopForeground(true);
        this.stopPlayback();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus-gain constants are positive and loss constants negative, so the sign alone
        // separates the two cases.
        if (focusChange > 0) {
            if (this.resumeOnFocusGain) {
                this.startPlayback();
            }
        }
        else if (this.isActive()) {
            // Losing focus while idle clears the flag below, so a later gain does not start
            // playback that was never running.
            this.resumeOnFocusGain = true;
            this.stopPlayback();
        } else {
            this.resumeOnFocusGain = false;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return this.binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int progress) {
    }

    @Override
    public void onBufferingUpdate(io.vov.vitamio.MediaPlayer mediaPlayer, int progress) {
    }

    /**
     * The two players end differently: a finished platform stream stops the whole service, while a
     * finished Vitamio stream reports "5" and reconnects.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.stopSelf();
    }

    @Override
    public void onCompletion(io.vov.vitamio.MediaPlayer mediaPlayer) {
        this.broadcastMessage("5");
        this.startPlayback();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.sleepTimerOn = false;
        this.resumeOnFocusGain = false;
        this.playing = false;
        this.connecting = false;
        // An empty Station is in place so startPlayback can read it before a client assigns one.
        this.station = new Station();

        try {
            // isInitialized is called before loadSuccess is checked; if the native library did not
            // load, the thrown exception falls through to the platform player.
            Vitamio.isInitialized(this);
            boolean success = io.vov.vitamio.MediaPlayer.loadSuccess;
            if (success)
                this.vitamioPlayer = new io.vov.vitamio.MediaPlayer(this);
            else
                throw new Exception("Vitamio not loaded");
            this.vitamioAvailable = true;
        } catch (Exception e) {
            this.vitamioPlayer = null;
            this.platformPlayer = new android.media.MediaPlayer();
            this.vitamioAvailable = false;
            Log.d("[AUDIO_SERVICE]", e.toString(), e);
        }

        Log.d("[AUDIO_SERVICE]", this.vitamioAvailable + ".." +
                this.vitamioPlayer + ".." + this.platformPlayer);

        // 600 seconds, so a station's relay URL is used at most once every ten minutes.
        this.relayIntervalSeconds = 600;
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        this.serviceIntent = new Intent("com.cyrara.baseradio.audioplayerService");

        this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Focus is requested once when the service is created, not at each startPlayback, and is
        // given up in onDestroy.
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        this.originActivity = "stations_activity";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it; the start intent is not
        // read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping may throw from a player in an unexpected state. Focus is still abandoned
        // afterwards. The player is released and the sleep timer stopped with the service.
        try {
            // Also removes the foreground notification before the current player is released.
            this.shutdownPlayback();
            if (this.useVitamio())
                this.vitamioPlayer.release();
            else
                this.platformPlayer.release();
        } catch (Exception ignored) {
        }
        if (sleepTimer != null)
            sleepTimer.stopTimer();
        this.audioManager.abandonAudioFocus(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the platform player does not go on to call
        // onCompletion.
        this.stopPlayback();
        this.stopForeground(true);
        this.broadcastMessage("4");
        return true;
    }

    @Override
    public boolean onError(io.vov.vitamio.MediaPlayer mediaPlayer, int i, int i1) {
        this.stopPlayback();
        this.stopForeground(true);
        this.broadcastMessage("4");
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        return false;
    }

    @Override
    public boolean onInfo(io.vov.vitamio.MediaPlayer mediaPlayer, int what, int i1) {
        // For info code 704 with Vitamio in use, the player's own audio-track setup result is
        // passed back to it; every other code is ignored.
        switch (what) {
            case 704:
                if (useVitamio()) {
                    this.vitamioPlayer.audioInitedOk(this.vitamioPlayer.audioTrackInit());
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The flags change and "2" is sent before start. If start throws, only playing is reset,
        // so both flags end up false.
        this.playing = true;
        this.connecting = false;
        try {
            this.broadcastMessage("2");
            player.start();
        } catch (Exception ignored) {
            this.playing = false;
        }
    }

    @Override
    public void onPrepared(io.vov.vitamio.MediaPlayer mediaPlayer) {
        this.playing = true;
        this.connecting = false;
        try {
            this.broadcastMessage("2");
            // Starts the field's player, which is the one startPlayback registered this listener
            // on.
            this.vitamioPlayer.start();
        } catch (Exception ignored) {
            this.playing = false;
        }
    }


    /**
     * In-process clients cast the binder from onBind and call getService to use the running
     * instance directly.
     */
    final public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Countdown thread that needs an enclosing service, since it uses that service's context,
     * broadcasts and playback methods. setMinutes must be called before start; otherwise running
     * is false and run returns at once.
     */
    public final class SleepTimer extends Thread {

        private SharedPreferences prefs;
        /**
         * Volatile so that stopTimer, called from another thread, ends the loop on its next check.
         */
        public volatile boolean running;
        int remainingSeconds;
        int minutes;
        SharedPreferences.Editor editor;

        public SleepTimer() {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            this.editor = this.prefs.edit();
        }

        /**
         * For example, 15 minutes arms 900 seconds.
         */
        public final void setMinutes(int minutes) {
            this.running = true;
            this.minutes = minutes;
            this.remainingSeconds = (60 * minutes);
        }

        public final void stopTimer() {
            this.running = false;
            this.remainingSeconds = 0;
        }

        @Override
        public final void run() {
            while (this.running) {
                // Fires on whole minutes: with 900 it sends "15", at 840 it sends "14", and
                // finally "0". Each time it also stores the remaining seconds.
                if (this.remainingSeconds % 60 == 0) {
                    Intent broadcastIntent = new Intent("audio_player_service");
                    broadcastIntent.putExtra("message", "update_remainder_sleep");
                    broadcastIntent.putExtra("extra", this.remainingSeconds / 60 + "");
                    LocalBroadcastManager.getInstance(AudioPlayerService.this).sendBroadcast(broadcastIntent);
                    this.editor.putInt("pref_sleep_timer_remainder", this.remainingSeconds);
                    this.editor.apply();
                }
                try {
                    // At zero it clears the stored timer state, stops a live stream and tells
                    // listeners that the stop came from the sleep timer.
                    if (this.remainingSeconds <= 0) {
                        this.editor.putBoolean("pref_sleep_timer_status", false);
                        this.editor.putString("pref_sleep_timer_value", "0");
                        this.editor.putInt("pref_sleep_timer_remainder", 0);
                        this.editor.apply();
                        if (isActive()) {
                            stopPlayback();
                            broadcastMessage("player_stopped_by_sleep");
                        }
                        this.running = false;
                        stopTimer();
                        break;
                    }
                    // One second per pass, so the countdown only roughly follows wall time. An
                    // interrupt just restarts the pass, and the loop keeps going unless running
                    // was cleared.
                    this.remainingSeconds--;
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
