/*
 * Builds the trusted host list once, in the static initializer, from a fixed comma-separated
 * string, and exposes it as a static ArrayList.
 */
package app.browser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class TrustedDomains {
    public static final ArrayList trustedDomains;

    static {
        // Comma-separated host list: trimmed, lower-cased, empty entries dropped.
        Iterable split = StringsKt.split("portal.example", new char[]{','}, false, 0);
        // Sized to the number of split pieces, which is an upper bound on the entries kept.
        Collection<String> arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(split, 10));
        Iterator<String> it = split.iterator();
        while (it.hasNext()) {
            String trim = StringsKt.trim((CharSequence) it.next()).toString();
            String lowerCase = trim.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            arrayList.add(lowerCase);
        }
        ArrayList filtered = new ArrayList();
        Iterator<String> it2 = arrayList.iterator();
        while (true) {
            if (!it2.hasNext()) {
                break;
            }
            Object obj = it2.next();
            // Example: " A, ,b" splits into three pieces, becomes "a", "" and "b", and keeps only
            // "a" and "b".
            if (((String) obj).length() > 0) {
                filtered.add(obj);
            }
        }
        trustedDomains = filtered;
    }
}
