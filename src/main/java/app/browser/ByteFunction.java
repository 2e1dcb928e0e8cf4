/*
 * Applies one of three actions to its argument, chosen by the fixed kind. Kind 0 formats a byte as
 * two lowercase hex digits. Kind 1 narrows a coroutine context element to a CoroutineDispatcher.
 * Any other kind prunes a heartbeat preferences store. The HeartBeatInfoStorage constructor always
 * selects kind 2 and keeps nothing from its argument.
 */
package app.browser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineDispatcher;

public final class ByteFunction implements Function1 {
    public final int kind;

    public ByteFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                Byte value = (Byte) arg;
                // Two digits with zero padding, so 10 gives "0a"; a negative byte is widened by
                // adding 256 first, so -1 gives "ff".
                return String.format("%02x", value.byteValue());
            case 1:
                CoroutineContext.Element element = (CoroutineContext.Element) arg;
                // Any element that is not a dispatcher, such as a Job, yields null instead of a
                // cast failure.
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
            default:
                // Keeps only today's entry in every date set and stores how many sets kept it.
                MutablePreferences store = (MutablePreferences) arg;
                long count = 0L;
                Iterator it = store.asMap().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Only set-valued entries count as date sets; other values, including the
                    // stored count, are not touched by this loop.
                    if (entry.getValue() instanceof Set) {
                        Preferences.Key key = (Preferences.Key) entry.getKey();
                        Set dates = (Set) entry.getValue();
                        String todayDate = HeartBeatInfoStorage.formatDate(System.currentTimeMillis());
                        Object[] elements = {todayDate};
                        // Example: a set holding yesterday and today is replaced by a one-element
                        // unmodifiable set of today and adds one to the count, while a set without
                        // today is removed outright.
                        if (dates.contains(todayDate)) {
                            HashSet set = new HashSet(1);
                            Object obj = elements[0];
                            Objects.requireNonNull(obj);
                            if (!set.add(obj)) {
                                throw new IllegalArgumentException("duplicate element: " + obj);
                            }
                            store.set(key, Collections.unmodifiableSet(set));
                            count++;
                        } else {
                            store.remove(key);
                        }
                    }
                }
                Preferences.Key key2 = HeartBeatInfoStorage.HEART_BEAT_COUNT;
                // With no surviving sets the count key is removed rather than stored as zero; both
                // branches return null.
                if (count == 0) {
                    store.remove(key2);
                    return null;
                } else {
                    store.set(key2, Long.valueOf(count));
                    return null;
                }
        }
    }

    public ByteFunction(HeartBeatInfoStorage storage) {
        this.kind = 2;
    }
}
