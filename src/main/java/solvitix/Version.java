package solvitix;

// The Designer's version: the oldest Palio server it works with, and its build number (an integer).
public class Version {
    public static String getRequiredPalioVersion() {
        return "7.4";
    }

    public static String getBuildNumber() {
        return "100";
    }
}
