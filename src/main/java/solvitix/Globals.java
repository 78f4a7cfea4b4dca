package solvitix;

// Parameters of the Designer given at start as system properties (-Dapplication.mode=multiple-sites).
public class Globals {
    public static String getStringParameter(String name) {
        return System.getProperty(name);
    }
}
