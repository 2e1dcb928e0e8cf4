/*
 * STAND-IN for the push service's heartbeat storage (Firebase): the DataStore keys and date
 * helpers that the shell's ByteFunction and BackPressCallback use, and nothing else.
 */
package com.google.firebase.heartbeatinfo;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class HeartBeatInfoStorage {
    /** How many date sets hold today's date. */
    public static final Preferences.Key<Long> HEART_BEAT_COUNT = PreferencesKeys.longKey("heart_beat_count");
    /** The date a heartbeat was last sent. */
    public static final Preferences.Key<String> LAST_SENT_DATE = PreferencesKeys.stringKey("last_sent_date");

    /** The UTC date of the given time, as yyyy-MM-dd. */
    public static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Takes the date out of every stored date set; a set left empty is removed. */
    @SuppressWarnings("unchecked")
    public static void removeDate(MutablePreferences prefs, String date) {
        for (Map.Entry<Preferences.Key<?>, Object> entry : prefs.asMap().entrySet()) {
            if (entry.getValue() instanceof Set && ((Set<?>) entry.getValue()).contains(date)) {
                Set<String> rest = new HashSet<>((Set<String>) entry.getValue());
                rest.remove(date);
                if (rest.isEmpty()) {
                    prefs.remove(entry.getKey());
                } else {
                    prefs.set((Preferences.Key<Set<String>>) entry.getKey(), rest);
                }
            }
        }
    }
}
