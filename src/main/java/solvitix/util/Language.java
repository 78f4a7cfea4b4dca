package solvitix.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

// The Designer's texts, read from language.properties beside this class.
public class Language {
    private static final Properties texts = new Properties();

    static {
        try (Reader in = new InputStreamReader(Language.class.getResourceAsStream("language.properties"), StandardCharsets.UTF_8)) {
            texts.load(in);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // The text of the key (the key itself when missing), with {0}, {1}... replaced by args.
    public static String getText(String key, String... args) {
        String text = texts.getProperty(key, key);
        return args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
    }
}
