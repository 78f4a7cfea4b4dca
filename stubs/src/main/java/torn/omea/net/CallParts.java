// Stand-in for the torn framework's CallParts: the confirmation reply and its check.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public class CallParts {
    public static final Object CONFIRMATION = "torn.confirmation";

    public static void listenForConfirmationOrError(Call call) throws OmeaException {
        Object reply = call.listenTo();
        if (reply instanceof Throwable)
            throw new OmeaException((Throwable) reply);
        if (!CONFIRMATION.equals(reply))
            throw new OmeaException("Unexpected reply: " + reply);
    }
}
