// Stand-in for the torn framework's TextUtils: text helpers.
package torn.util;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {
    // Splits at every separator; empty parts are kept.
    public static String[] split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
