package app.browser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class ByteFunction implements Function1 {
    public final int kind;

    public ByteFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                Object[] objArr = new Object[1];
                Byte value = (Byte) arg;
                objArr[0] = value;
                value.byteValue();
                // %02x gives two lowercase hex digits, treating the byte as unsigned. For example,
                // (byte)10 gives "0a" and (byte)-1 gives "ff".
                return String.format("%02x", Arrays.copyOf(objArr, 1));
            case 1:
                P0.g_2 element = (P0.g_2) arg;
                // Elements of any other type give null.
                return element instanceof g1.r ? (g1.r) element : null;
            default:
                // Keeps only today's entry in every date set and stores how many sets kept it.
                u.b_2 store = (u.b_2) arg;
                long count = 0L;
                Iterator it = store.a().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Entries whose value is not a Set are left unchanged.
                    if (entry.getValue() instanceof Set) {
                        u.d_2 key = (u.d_2) entry.getKey();
                        Set dates = (Set) entry.getValue();
                        String todayDate = z0.i_2.b(System.currentTimeMillis());
                        Object[] elements = {todayDate};
                        // A set holding today shrinks to an immutable {today}, and a set without
                        // it is removed. For example, three sets with two holding today leave two
                        // entries and store 2.
                        if (dates.contains(todayDate)) {
                            HashSet set = new HashSet(1);
                            Object obj = elements[0];
                            Objects.requireNonNull(obj);
                            if (!set.add(obj)) {
                                throw new IllegalArgumentException("duplicate element: " + obj);
                            }
                            store.d(key, Collections.unmodifiableSet(set));
                            count++;
                        } else {
                            store.c(key);
                        }
                    }
                }
                u.d_2 key2 = z0.i_2.c;
                // A zero count removes the counter key instead of storing 0.
                if (count == 0) {
                    store.c(key2);
                    return null;
                } else {
                    store.d(key2, Long.valueOf(count));
                    return null;
                }
        }
    }

    /**
     * The storage argument is not kept. This constructor only selects kind 2.
     */
    public ByteFunction(z0.i_2 storage) {
        this.kind = 2;
    }
}
