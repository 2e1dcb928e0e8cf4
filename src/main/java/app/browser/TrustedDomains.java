package app.browser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * The list is built once, when the class loads.
 */
public abstract class TrustedDomains {
    public static final ArrayList trustedDomains;

    static {
        // Comma-separated host list: trimmed, lower-cased, empty entries dropped.
        Iterable split = f1.e_2.J("portal.example", new char[]{','});
        Collection<String> arrayList = new ArrayList(O0.e_2.F(split));
        Iterator<String> it = split.iterator();
        while (it.hasNext()) {
            String trim = f1.e_2.O(it.next()).toString();
            // Locale.ROOT keeps lower-casing the same on every device locale.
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
            // Drops empty entries, so " A.com, ,b.com," yields [a.com, b.com].
            if (((String) obj).length() > 0) {
                filtered.add(obj);
            }
        }
        trustedDomains = filtered;
    }
}
