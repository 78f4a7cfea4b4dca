// Stand-in for the torn framework's CallCases: one-call queries and messages to a service.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public class CallCases {
    public static final String AUTHORIZED_USER = "torn.authorized-user";

    public interface CallCase {
        Object call() throws OmeaException;
    }

    public static CallCase getAuthorizedUser(Client client) {
        return query(client, AUTHORIZED_USER, null);
    }

    // the reply is returned as it comes, a Throwable included
    public static CallCase query(Client client, String service, Object request) {
        return () -> {
            Call call = client.newCall(service);
            try {
                call.say(request);
                return call.listenTo();
            }
            finally {
                client.finishCall(call);
            }
        };
    }

    public static CallCase message(Client client, String service, Object message) {
        return () -> {
            Call call = client.newCall(service);
            try {
                call.say(message);
                return null;
            }
            finally {
                client.finishCall(call);
            }
        };
    }
}
