// Stand-in for the torn framework's FormatHandlers: text form of attribute values (String, Boolean, numbers...).
package torn.util;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

public class FormatHandlers {
    public interface FormatHandler {
        Object parse(String text) throws ParseException;

        String format(Object value);
    }

    public static FormatHandler formatHandlerForClass(final Class clazz) {
        return new FormatHandler() {
            public Object parse(String text) throws ParseException {
                if (clazz == String.class)
                    return text;
                if (clazz == Boolean.class)
                    return Boolean.valueOf(text);
                if (clazz == Character.class)
                    return Character.valueOf(text.charAt(0));
                try {
                    // Numbers and other classes with a constructor taking their text form.
                    return clazz.getConstructor(String.class).newInstance(text);
                } catch (InvocationTargetException e) {
                    throw new ParseException("Cannot parse \"" + text + "\" as " + clazz.getName(), 0);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("No format for " + clazz.getName(), e);
                }
            }

            public String format(Object value) {
                return String.valueOf(value);
            }
        };
    }
}
