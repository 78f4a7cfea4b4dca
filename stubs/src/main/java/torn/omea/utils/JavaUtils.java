// Stand-in for the torn framework's JavaUtils: small string helpers.
package torn.omea.utils;

public class JavaUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // compares dotted versions part by part, numerically where both parts are numbers; null is the oldest
    public static int compareVersions(String a, String b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        String[] pa = a.trim().split("[.\\-_ ]"), pb = b.trim().split("[.\\-_ ]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+"))
                c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            else
                c = x.compareTo(y);
            if (c != 0)
                return c;
        }
        return 0;
    }
}
