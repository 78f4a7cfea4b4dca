// Stand-in for the torn framework's ResultUnavailableException: a function's result cannot be computed now.
package torn.omea.gui.models;

public class ResultUnavailableException extends Exception {

    public ResultUnavailableException(Throwable cause) {
        super(cause);
    }
}
