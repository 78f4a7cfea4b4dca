package solvitix.project;

import solvitix.prefs.TimeoutsManager;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.GenericClient;

// Connects to a Palio server without logging on to an instance: the server answers only public calls.
public class AnonymousConnector {
    public static Client anonymousClient(String host, int port) {
        return new DefaultClient(host, port, 1, new GenericClient.Delegate() {
            public void subscriptionStarted() {
            }

            public void subscriptionFailed(OmeaException ex) {
            }

            // says nothing: an anonymous client
            public void authorization(Call call) {
            }
        }, TimeoutsManager.getInstance());
    }
}
