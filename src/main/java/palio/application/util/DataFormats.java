package palio.application.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

// Formats of values shown in forms and tables.
public class DataFormats {
    public static final DateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final DateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
