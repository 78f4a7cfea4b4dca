// Stand-in for the torn framework's FileFormatException: a checked exception for a data file that does not follow its format.
package torn.util;

public class FileFormatException extends Exception {
    public FileFormatException(String message) {
        super(message);
    }
}
