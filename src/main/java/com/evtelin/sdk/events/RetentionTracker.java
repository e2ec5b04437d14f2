/*
 * Sends one-off day 1, day 7 and day 30 retention events, measured from a first-seen timestamp
 * kept in the default shared preferences. The timestamp is written once, on construction.
 * EventTracker calls trackRetention before each event it sends, and the call compares elapsed
 * whole days with the milestones. A milestone fires back through the tracker only on its exact day
 * and only once.
 */
package com.evtelin.sdk.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

public class RetentionTracker {
    private Context context;

    public RetentionTracker(Context context) {
        this.context = context;
        this.initInstallTime();
    }

    @SuppressLint("ApplySharedPref")
    private void initInstallTime() {
        SharedPreferences prefs = getPrefs();
        // Only the first construction on an install records the time; later instances keep it.
        if (!prefs.contains("pref_install_timestamp")) {
            prefs.edit().putLong("pref_install_timestamp", System.currentTimeMillis()).commit();
        }
    }

    private void fireRetentionEvent(EventTracker tracker, String event) {
        tracker.track(event);
    }

    private long getInstallTimestamp() {
        SharedPreferences prefs = getPrefs();
        // The Long.MAX_VALUE fallback makes the difference negative, so nothing is sent when the
        // timestamp is absent.
        return prefs.getLong("pref_install_timestamp", Long.MAX_VALUE);
    }

    ///// Day 1

    private boolean isDay1Tracked() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean("pref_day_1_ret_tracked", false);
    }

    @SuppressLint("ApplySharedPref")
    private void markDay1Tracked() {
        getPrefs().edit().putBoolean("pref_day_1_ret_tracked", true).commit();
    }

    ///// Day 7

    private boolean isDay7Tracked() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean("pref_day_7_ret_tracked", false);
    }

    @SuppressLint("ApplySharedPref")
    private void markDay7Tracked() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putBoolean("pref_day_7_ret_tracked", true).commit();
    }

    ///// Day 30

    private boolean isDay30Tracked() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean("pref_day_30_ret_tracked", false);
    }

    @SuppressLint("ApplySharedPref")
    private void markDay30Tracked() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putBoolean("pref_day_30_ret_tracked", true).commit();
    }

    ///// Helper methods

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public synchronized void trackRetention(EventTracker reporter) {
        long installTimestamp = getInstallTimestamp();
        long diff = System.currentTimeMillis() - installTimestamp;
        if (diff < 0) {
            // something went wrong - never report this
            return;
        }

        // convert truncates, so 47 hours gives 1 and 167 hours gives 6. A milestone fires only if
        // some event is tracked during its exact day; a missed day is never sent later.
        long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        if (diffInDays == 1 && !isDay1Tracked()) {
            // Marking before firing lets the nested trackRetention reached through track see the
            // flag and not fire twice.
            markDay1Tracked();
            fireRetentionEvent(reporter, "day_1_retention");
        } else if (diffInDays == 7 && !isDay7Tracked()) {
            markDay7Tracked();
            fireRetentionEvent(reporter, "day_7_retention");
        } else if (diffInDays == 30 && !isDay30Tracked()) {
            markDay30Tracked();
            fireRetentionEvent(reporter, "day_30_retention");
        }
    }
}
