/*
 * Tests the sleep timer through its settings screen. The list's menu opens SleepTimerActivity, and
 * the switch and the minutes list are driven by calling their change listeners as a tap would. The
 * running timer lives in the static AudioPlayerService.sleepTimer, which tests watch and which
 * tearDown stops before newProcess clears it. Remaining time is read back from the preferences, in
 * seconds, and from the switch's summary.
 */
package com.cyrara.baseradio;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrara.baseradio.activities.SleepTimerActivity;
import com.cyrara.baseradio.activities.StationActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.playback.AudioPlayerService;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        // Nulling the field alone would leave the old timer running, so it is stopped first.
        if (AudioPlayerService.sleepTimer != null) AudioPlayerService.sleepTimer.stopTimer();
        Host.newProcess();
    }

    private static SleepTimerActivity openFrom(StationsActivity list) {
        shadowOf(list).clickMenuItem(R.id.action_sleep_timer);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(SleepTimerActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(SleepTimerActivity.class, open).setup().get();
    }

    /** The user's taps: the switch, then a value of the minutes list. */
    private static void turn(SleepTimerActivity timer, boolean on) {
        SwitchPreference status = (SwitchPreference) timer.findPreference("pref_sleep_timer_status");
        // The value is applied only when the listener accepts it, the same rule a Preference
        // follows on a tap. Idling then runs whatever the listener posted to the main thread.
        if (status.getOnPreferenceChangeListener().onPreferenceChange(status, on)) status.setChecked(on);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(SleepTimerActivity timer, String minutes) {
        ListPreference value = (ListPreference) timer.findPreference("pref_sleep_timer_value");
        if (value.getOnPreferenceChangeListener().onPreferenceChange(value, minutes)) value.setValue(minutes);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(SleepTimerActivity timer) {
        return timer.findPreference("pref_sleep_timer_status").getSummary().toString();
    }

    @Test
    public void aChosenTimeStopsPlaybackOnBothScreensAtZero() throws Exception {
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        AudioPlayerService service = ReflectionHelpers.getField(list, "playerService");
        PlaybackTest.streamPlays("http://localhost:8765/stream/1", 100);
        StationListTest.row(list, 0, 1).performClick();
        Host.run(300);
        StationActivity station = Robolectric.buildActivity(StationActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> service.playing);
        SleepTimerActivity timer = openFrom(list);
        PreferenceCategory category = (PreferenceCategory) timer.findPreference("pref_sleep_timer");
        // With the switch off, the category holds only the switch; turning it on adds the minutes
        // list.
        assertEquals(1, category.getPreferenceCount());

        turn(timer, true);
        assertEquals(2, category.getPreferenceCount());
        choose(timer, "1");

        assertEquals(app.getString(R.string.timer_on), timer.findPreference("pref_sleep_timer_status").getTitle().toString());
        Host.waitFor(() -> AudioPlayerService.sleepTimer != null && AudioPlayerService.sleepTimer.running);
        Host.waitFor(() -> "Playback will stop in 1 minute.".equals(summary(timer)));
        // Cuts the remaining minute to two seconds, so the stop comes well within waitFor's limit.
        ReflectionHelpers.setField(AudioPlayerService.sleepTimer, "remainingSeconds", 2);
        Host.waitFor(() -> !service.isActive() && !((SwitchPreference) timer.findPreference("pref_sleep_timer_status")).isChecked());

        assertEquals(app.getString(R.string.player_stopped_by_sleep), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play, PlaybackTest.drawable(list, R.id.player_button));
        assertEquals(R.drawable.radio_play, PlaybackTest.drawable(station, R.id.btnAction));
        // When the timer reaches zero, the switch preference goes back to false and the stored
        // remainder to 0.
        assertFalse(prefs.getBoolean("pref_sleep_timer_status", true));
        assertEquals(0, prefs.getInt("pref_sleep_timer_remainder", -1));
    }

    @Test
    public void turningTheSwitchOffCancelsTheTimer() throws Exception {
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        SleepTimerActivity timer = openFrom(StationListTest.open());
        turn(timer, true);
        choose(timer, "30");
        // 30 minutes is 1800 seconds; the remainder preference holds seconds.
        Host.waitFor(() -> prefs.getInt("pref_sleep_timer_remainder", 0) == 1800);
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayerService.SleepTimer running = AudioPlayerService.sleepTimer;

        turn(timer, false);

        // Switching off clears the static timer and stops the instance that was running. It
        // restores the prompt summary and hides the minutes list again.
        assertNull(AudioPlayerService.sleepTimer);
        assertFalse(running.running);
        assertEquals(app.getString(R.string.click_turn_on_timer), summary(timer));
        assertEquals(1, ((PreferenceCategory) timer.findPreference("pref_sleep_timer")).getPreferenceCount());
    }

    @Test
    public void theSummaryRoundsUpToMinutesAndShowsHoursWithTheMinutesLeft() throws Exception {
        // 150 seconds is 2.5 minutes, which the summary rounds up to "3 minutes".
        prefs.edit().putBoolean("pref_sleep_timer_status", true).putInt("pref_sleep_timer_remainder", 150).apply();
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        assertEquals("Playback will stop in 3 minutes.", summary(timer));

        // Broadcast extras are minutes: 60 shows as "1 hour", and 61 as "1 hour 1 minute".
        // Singular and plural follow the number.
        String[][] cases = {{"1", "1 minute"}, {"59", "59 minutes"}, {"60", "1 hour"}, {"61", "1 hour 1 minute"}, {"120", "2 hours"}};
        for (String[] c : cases) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("audio_player_service")
                    .putExtra("message", "update_remainder_sleep").putExtra("extra", c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Playback will stop in " + c[1] + ".", summary(timer));
        }
    }
}
