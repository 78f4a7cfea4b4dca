package solvitix.util;

// Helpers on Palio codes, dotted like Java class names (e.g. "shop.cart.Item").
public class PalioUtils {

    // the part before the last dot, or "" when there is none
    public static String getPackage(String code) {
        int dot = code.lastIndexOf('.');
        return dot < 0 ? "" : code.substring(0, dot);
    }

    // the part after the last dot
    public static String getName(String code) {
        return code.substring(code.lastIndexOf('.') + 1);
    }
}
