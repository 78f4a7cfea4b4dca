package solvitix.util;

import java.util.logging.Logger;

// Loggers of the Designer: plain java.util.logging loggers; the log view takes their records with a Handler.
public class DesignerLogger {
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
