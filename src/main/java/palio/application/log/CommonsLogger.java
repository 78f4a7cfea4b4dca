package palio.application.log;

import java.util.logging.Logger;

// Loggers of Palio applications: plain java.util.logging loggers, so a log view can take their records
// with a Handler added to the logger (or to the root logger "").
public class CommonsLogger {
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
