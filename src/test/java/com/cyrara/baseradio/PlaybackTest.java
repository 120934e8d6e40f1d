/*
 * Drives playback end to end. A station is saved in the database and its stream URL is registered
 * with ShadowMediaPlayer so the fake player can prepare it. The list screen is then opened, a row
 * tapped, and the station screen built from the intent that tap started. Tests wait on the shared
 * AudioPlayerService's flags while the looper clock runs, then check both screens' buttons, the
 * foreground notification's target, favourites and the backend's report log. Every test ends by
 * stopping the backend and dropping the singletons, so the next one gets a fresh service and
 * database.
 */
package com.cyrara.baseradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrara.baseradio.activities.BrowserActivity;
import com.cyrara.baseradio.activities.StationActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.playback.AudioPlayerService;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same DatabaseManager instance the app uses, until newProcess clears it after this test.
     */
    private final DatabaseManager db = DatabaseManager.getInstance(app);
    private ActivityController<StationsActivity> list;
    private ActivityController<StationActivity> station;
    private AudioPlayerService service;

    @After
    public void tearDown() throws Exception {
        Host.stopBackend();
        Host.newProcess();
    }

    /**
     * String.matches must cover the whole file, so patterns that look past the first line need
     * (?s) and .* around them. Any read failure, such as the log not existing yet, counts as not
     * reported, and waitFor keeps polling.
     */
    private static boolean reported(String pattern) {
        try {
            return Files.readString(Host.reportLog).matches(pattern);
        } catch (Exception e) {
            return false;
        }
    }

    /** The host's part: the device can play this stream. */
    static void streamPlays(String url, int connectMillis) {
        // The MediaInfo gives a one-hour duration (3600000 ms) and a preparation delay of
        // connectMillis on the looper clock. The failure test leaves its stream unregistered, so
        // its playback fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, connectMillis));
    }

    /** Opens the list, taps the station at position and opens the screen the tap started. */
    private void openStation(int position) throws Exception {
        // The service is bound before the list is built, so the list's bind connects to this
        // instance.
        service = Host.bindPlayerService();
        list = Robolectric.buildActivity(StationsActivity.class).setup();
        Host.run(200);
        // The position counts on page 0, the All tab.
        StationListTest.row(list.get(), 0, position).performClick();
        Host.run(300);
        // The list starts the station screen itself; building that screen from this intent keeps
        // whatever extras the tap set.
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), open.getComponent().getClassName());
        station = Robolectric.buildActivity(StationActivity.class, open).setup();
        // Gives the new screen 600 ms of looper time to bind and start connecting.
        Host.run(600);
    }

    private static int visibility(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static Intent notificationTarget(AudioPlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aStationOpensPlaysWithSongAndNotificationAndStops() throws Exception {
        Host.startBackend();
        StationListTest.saveStations(db, "N");
        // A 100 ms preparation delay, so playback begins within the first waitFor rounds.
        streamPlays("http://localhost:8765/stream/1", 100);

        openStation(1);
        Host.waitFor(() -> service.playing);

        StationActivity screen = station.get();
        assertEquals("Hot Country", ((TextView) screen.findViewById(R.id.txtRadioName)).getText().toString());
        assertEquals(View.INVISIBLE, visibility(screen, R.id.loading_station));
        assertEquals("Hot Country", ((TextView) list.get().findViewById(R.id.play_station_name)).getText().toString());
        assertEquals(View.GONE, visibility(list.get(), R.id.progressBarLoading));
        assertEquals(View.VISIBLE, visibility(list.get(), R.id.player_buttons_wrapper));
        assertEquals(R.drawable.stop, drawable(list.get(), R.id.player_button));
        assertEquals(R.drawable.radio_stop, drawable(screen, R.id.btnAction));
        // While the station screen is the last one shown, the notification opens it.
        assertEquals(StationActivity.class.getName(), notificationTarget(service).getComponent().getClassName());
        Host.waitFor(() -> "Wagon Wheel".equals(((TextView) screen.findViewById(R.id.textSongName)).getText().toString()));
        Host.waitFor(() -> visibility(list.get(), R.id.song_name_wrapper) == View.VISIBLE);
        assertEquals("Wagon Wheel", ((TextView) list.get().findViewById(R.id.song_name)).getText().toString());
        // The report log must start with a good report naming nid 1; the [,}] after the 1 stops
        // nid 10 or 12 from matching.
        Host.waitFor(() -> reported("(?s)good\t\\{.*\"nid\":1[,}].*"));

        screen.findViewById(R.id.textSongName).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("Wagon Wheel", browser.getStringExtra("song_name"));
        Host.run(200);
        // After the song tap starts the browser, the notification points there. Resuming the list
        // then moves it back to the list, so the target follows the most recently resumed screen.
        assertEquals(BrowserActivity.class.getName(), notificationTarget(service).getComponent().getClassName());
        list.pause().resume();
        assertEquals(StationsActivity.class.getName(), notificationTarget(service).getComponent().getClassName());

        screen.findViewById(R.id.btnFavorites).performClick();
        // The favourite is written off the main thread, so the test polls the database rather than
        // checking at once.
        Host.waitFor(() -> "Y".equals(db.getStationByNid(1).getFavorite()));

        screen.findViewById(R.id.btnAction).performClick();
        Host.run(200);
        assertFalse(service.isActive());
        assertEquals(R.drawable.play, drawable(list.get(), R.id.player_button));
        assertEquals(R.drawable.radio_play, drawable(screen, R.id.btnAction));
    }

    /**
     * getCreatedFromResId gives the resource the shadow built the background from, so tests
     * compare drawable ids rather than bitmaps.
     */
    static int drawable(android.app.Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theStreamIsChosenByRelayAndPlayerType() throws Exception {
        service = Host.bindPlayerService();
        String[] urls = {"http://relay", "http://main", "rtmp://host", "rtsp://host/app/s"};
        for (String url : urls) streamPlays(url, 100);
        String[] chosen = new String[4];

        // A station with both a main and a relay URL. The first startPlayback uses the relay, and
        // the second uses the main URL and moves the first player to END.
        service.station = new Station(1, "A", "", "http://main", "http://relay", "", 1, 1);
        service.startPlayback();
        chosen[0] = dataSource();
        MediaPlayer first = ReflectionHelpers.getField(service, "platformPlayer");
        service.startPlayback();
        chosen[1] = dataSource();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        service.station = new Station(2, "B", "", "rtmp://host/app/s", "", "", 1, 2);
        service.startPlayback();
        chosen[2] = dataSource();
        service.station = new Station(3, "C", "", "rtmp://host/app/s", "", "", 1, 4);
        service.startPlayback();
        chosen[3] = dataSource();

        for (int i = 0; i < urls.length; i++) assertEquals(DataSource.toDataSource(urls[i]).toString(), chosen[i]);
        // The looper was never advanced, so the last 100 ms preparation has not finished and the
        // service is still connecting.
        assertTrue(service.connecting);
    }

    private String dataSource() {
        MediaPlayer player = ReflectionHelpers.getField(service, "platformPlayer");
        return shadowOf(player).getDataSource().toString();
    }

    /** The report dialog shown on the given screen, or null. */
    private static AlertDialog reportOn(android.app.Activity screen) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen && message.getText().toString()
                    .equals(screen.getString(R.string.could_not_be_reproduced_report))) return (AlertDialog) dialog;
        }
        return null;
    }

    /** The device's player reports an error, as a dropped stream would. */
    private void playerFails() throws InterruptedException {
        // Calls the service's error callback with its current player, as the player would do when
        // a stream drops.
        service.onError((MediaPlayer) ReflectionHelpers.getField(service, "platformPlayer"), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.run(300);
    }

    @Test
    public void failuresToastAndEveryThirdAsksToReportOnTheVisibleScreen() throws Exception {
        Host.startBackend();
        StationListTest.saveStations(db, "N");
        // The stored name is changed locally to see whether the failure path refreshes the row
        // from the backend.
        Station local = db.getStationByNid(1);
        local.setName("Local name");
        db.saveStation(local);

        openStation(1);
        // The stream was never registered, so opening the station fails; that is the first
        // failure, and it shows a toast.
        assertEquals(app.getString(R.string.could_not_be_reproduced), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> db.getStationByNid(1).getLast_check() > 0);
        // After the first failure the row is checked with the backend, so last_check is set and
        // the local name is replaced by the backend's.
        assertEquals("Hot Country", db.getStationByNid(1).getName());
        local = db.getStationByNid(1);
        local.setName("Local again");
        db.saveStation(local);
        playerFails();
        // Second failure: only a toast. The third failure, on the next line, asks to report on the
        // list screen.
        assertNull(reportOn(list.get()));
        playerFails();

        AlertDialog report = reportOn(list.get());
        // No refresh on the third failure: the local rename is kept.
        assertEquals("Local again", db.getStationByNid(1).getName());
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog sends a bad report for nid 1 to the backend, then shows the sent
        // toast.
        Host.waitFor(() -> reported("(?s).*bad\t\\{.*\"nid\":1[,}].*"));
        Host.waitFor(() -> app.getString(R.string.notify_sent).equals(ShadowToast.getTextOfLatestToast()));

        list.pause();
        // Failures four to six. With the list paused, the sixth asks on the station screen
        // instead.
        for (int i = 0; i < 3; i++) playerFails();
        assertNotNull(reportOn(station.get()));
    }

    @Test
    public void afterAnErrorAndARestartElsewhereTheStationScreenStopsPlayback() throws Exception {
        StationListTest.saveStations(db, "N");
        streamPlays("http://localhost:8765/stream/1", 100);
        openStation(1);
        Host.waitFor(() -> service.playing);
        playerFails();

        // Restarting through the service, not through the screen, must still leave the station
        // screen's button able to stop playback.
        service.startPlayback();
        Host.waitFor(() -> service.playing);
        Host.run(200);
        station.get().findViewById(R.id.btnAction).performClick();
        Host.run(200);

        assertFalse(service.isActive());
        assertEquals(R.drawable.radio_play, drawable(station.get(), R.id.btnAction));
    }

    @Test
    public void backWhilePlayingKeepsPlayingAndWhileConnectingAsksFirst() throws Exception {
        StationListTest.saveStations(db, "N");
        // A 3000 ms preparation keeps the service connecting while back is pressed.
        streamPlays("http://localhost:8765/stream/1", 3000);
        openStation(1);
        assertTrue(service.connecting);

        list.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.player_is_preparing), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // While connecting, back asks first and the task stays in front.
        assertFalse(shadowOf(list.get()).isTaskMovedToBack());

        Host.waitFor(() -> service.playing);
        // Once playing, back is handled (true) and moves the task to the back, and the audio keeps
        // playing.
        assertTrue(list.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(list.get()).isTaskMovedToBack());
        assertTrue(service.playing);
    }

    @Test
    public void audioFocusLossStopsAndTheNextGainRestartsAndCompletionStopsTheService() throws Exception {
        StationListTest.saveStations(db, "N");
        streamPlays("http://localhost:8765/stream/1", 100);
        openStation(1);
        Host.waitFor(() -> service.playing);

        // Losing focus stops playback; the gain that follows restarts it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isActive());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.waitFor(() -> service.playing);

        MediaPlayer player = ReflectionHelpers.getField(service, "platformPlayer");
        // Stream completion makes the service stop itself.
        shadowOf(player).invokeCompletionListener();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
