/*
 * Shows the sleep-timer settings screen: an on/off switch plus a minutes list, both loaded from an
 * XML preference resource found by name. Choices go out as local broadcasts to the player side.
 * Status updates come back through a local receiver that is registered only between onStart and
 * onStop. onResume rebuilds the switch title and summary from shared preferences. Every summary
 * line is built by formatRemainder, which takes a time in seconds.
 */
package com.cyrara.baseradio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class SleepTimerActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * The minutes list is shown or hidden by adding it to or removing it from timerCategory, so
     * this reference must be kept while the list is detached.
     */
    ListPreference timerValuePreference;
    SwitchPreference statusPreference;
    PreferenceCategory timerCategory;
    String packageName;
    Resources resources;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int remainder;
    private BroadcastReceiver timerReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        packageName = getPackageName();
        // Resource IDs are looked up by name in this package at run time; getIdentifier returns 0
        // when the name is absent, and the later use of that ID then fails.
        int prefId = resources.getIdentifier("preference_sleep_timer", "xml", packageName);
        addPreferencesFromResource(prefId);
        remainder = 0;
        //get categories
        timerCategory = (PreferenceCategory) findPreference("pref_sleep_timer");
        //get preferences
        statusPreference = (SwitchPreference) findPreference("pref_sleep_timer_status");
        timerValuePreference = (ListPreference) findPreference("pref_sleep_timer_value");
        //bind preference
        statusPreference.setOnPreferenceChangeListener(this);
        timerValuePreference.setOnPreferenceChangeListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = prefs.edit();

        // Add a toolbar with an "up button" above the preference list
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                .getParent().getParent().getParent();
        Toolbar bar;
        int toolbar_id = resources.getIdentifier("settings_toolbar", "layout", packageName);
        bar = (Toolbar) LayoutInflater.from(this)
                .inflate(toolbar_id, root, false);
        bar.setNavigationOnClickListener(new NavigationClickListener());
        // Index 0 puts the toolbar above the preference list.
        root.addView(bar, 0);

        //Receiver to status update
        timerReceiver = new TimerReceiver();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The switch shows the minutes list when turned on, and cancels the timer when turned
        // off. A chosen minutes value starts the timer. Returning true keeps the change.
        if (preference == statusPreference) {
            if ((Boolean) newValue) {
                timerCategory.addPreference(timerValuePreference);
            } else {
                timerCategory.removePreference(timerValuePreference);
                statusPreference.setTitle(resources.getIdentifier("timer_off", "string", packageName));
                statusPreference.setSummary(resources.getIdentifier("click_turn_on_timer", "string", packageName));
                sendSleepSettings("0");
            }
        } else if (preference == timerValuePreference) {
            statusPreference.setTitle(resources.getIdentifier("timer_on", "string", packageName));
            // The list value is whole minutes as a string, multiplied by 60 because
            // formatRemainder takes seconds: "30" gives 1800 s and a summary of 30 minutes. The
            // unchanged string is sent to the player, and a non-numeric value makes parseInt
            // throw.
            statusPreference.setSummary(formatRemainder(Integer.parseInt((String) newValue) * 60));
            sendSleepSettings((String) newValue);
        }
        return true;
    }

    /**
     * StationsActivity's PlayerCommandReceiver starts, restarts or (with "0") cancels the timer.
     */
    private void sendSleepSettings(String minutes) {
        // LocalBroadcastManager delivers only inside this app's process, to receivers registered
        // for this action.
        Intent intent = new Intent("station_activity");
        intent.putExtra("message", "sleep_settings");
        intent.putExtra("extra", minutes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The stored remainder is in seconds and is passed straight to formatRemainder.
            Boolean timerOn = prefs.getBoolean("pref_sleep_timer_status", false);
            int timeLeft = prefs.getInt("pref_sleep_timer_remainder", 0);
            if (timerOn && timeLeft > 0) {
                statusPreference.setTitle(resources.getIdentifier("timer_on", "string", packageName));
                statusPreference.setSummary(formatRemainder(timeLeft));
            } else {
                // When the timer is off or has no time left, the minutes list is hidden. Any
                // exception while reading, such as a key stored with another type, is swallowed
                // and leaves the screen as loaded.
                timerCategory.removePreference(timerValuePreference);
            }

        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so the summary only tracks the timer while this
        // screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver,
                new IntentFilter("audio_player_service"));
    }

    /**
     * Builds the summary from seconds. Below 3600 s it shows whole minutes rounded up, e.g. 150 s
     * gives 3 minutes and 3599 s gives 59. From 3600 s on, it shows the whole hours and then the
     * minutes left, e.g. 5400 s gives 1 hour 30 minutes.
     */
    private String formatRemainder(int remainderTime) {
        float seconds;
        long minutes, hours;
        String summaryFormat = getString(resources.getIdentifier("player_will_stop", "string", packageName));
        seconds = remainderTime;

        if (seconds >= 60 * 60) {
            hours = Math.round(Math.floor(seconds / 3600));
            summaryFormat += " " + hours + " ";
            if (hours == 1) {
                summaryFormat += getString(resources.getIdentifier("hour", "string", packageName));
            } else {
                summaryFormat += getString(resources.getIdentifier("hours", "string", packageName));
            }
            // Keeps only the seconds beyond the whole hours for the minutes part: 5400 s leaves
            // 1800 s.
            seconds = (remainderTime - (hours * 3600));
        }
        minutes = Math.round(Math.ceil(seconds / 60));
        // Minutes is 0 for an exact hour count or zero input: 3600 s gives only the hour part, and
        // 0 s gives just the prefix and the period.
        if (minutes > 0) {
            // Rounding up can reach 60 even after hours are taken out: 7199 s gives 1 hour and
            // 3599 s left, ceil gives 60, and the clamp shows 59.
            if (minutes == 60) {
                minutes = 59;
            }
            summaryFormat += " " + minutes + " ";
            if (minutes == 1) {
                summaryFormat += getString(resources.getIdentifier("minute", "string", packageName));
            } else {
                summaryFormat += getString(resources.getIdentifier("minutes", "string", packageName));
            }
        }
        summaryFormat += ".";
        return summaryFormat;
    }

    private final class TimerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            switch (message) {
                case "player_stopped_by_sleep":
                    // The switch is unchecked only above API level 13 (HONEYCOMB_MR2); the title,
                    // summary and list are reset on every version.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                        statusPreference.setChecked(false);
                    }
                    timerCategory.removePreference(timerValuePreference);
                    statusPreference.setTitle(resources.getIdentifier("timer_off", "string", packageName));
                    statusPreference.setSummary(resources.getIdentifier("click_turn_on_timer", "string", packageName));
                    // Resets the list to "0" so it holds no stale choice when the switch is turned
                    // on again.
                    timerValuePreference.setValue("0");
                    break;
                case "update_remainder_sleep":
                    //Get the remainder time
                    try {
                        // Here the extra is whole minutes, turned into seconds for
                        // formatRemainder. A missing or non-numeric extra is swallowed and the
                        // summary is left unchanged.
                        int minutes = Integer.parseInt(intent.getStringExtra("extra"));
                        String summary = formatRemainder((minutes * 60));
                        statusPreference.setSummary(summary);
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    }

    private final class NavigationClickListener implements
            View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // The toolbar's up button just closes this screen.
            finish();
        }
    }
}
