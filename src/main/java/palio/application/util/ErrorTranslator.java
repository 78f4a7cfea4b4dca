package palio.application.util;

// Turns exceptions into messages for the user: the text for the first kind of error in the chain of causes
// that has one (key "errors.<class simple name>"), followed by that exception's own message.
public class ErrorTranslator {
    public static String getErrorMessage(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            String key = "errors." + t.getClass().getSimpleName();
            String text = CommonsLanguage.getText(key);
            if (!text.equals(key))
                return t.getLocalizedMessage() == null ? text : text + ": " + t.getLocalizedMessage();
        }
        String message = error.getLocalizedMessage();
        return message == null || message.isEmpty() ? error.getClass().getSimpleName() : message;
    }
}
