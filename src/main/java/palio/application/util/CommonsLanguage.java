package palio.application.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

// Texts shared by Palio applications, read from commons-language.properties beside this class.
public class CommonsLanguage {
    private static final Properties texts = new Properties();

    static {
        try (Reader in = new InputStreamReader(CommonsLanguage.class.getResourceAsStream("commons-language.properties"), StandardCharsets.UTF_8)) {
            texts.load(in);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // The text of the key, or the key itself when missing.
    public static String getText(String key) {
        return texts.getProperty(key, key);
    }
}
