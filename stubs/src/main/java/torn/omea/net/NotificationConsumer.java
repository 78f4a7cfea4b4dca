// Stand-in for the torn framework's NotificationConsumer: reads the notifications the server pushes on one service.
package torn.omea.net;

public interface NotificationConsumer {
    void subscriptionStarted();

    void subscriptionStoped();

    void consumeNotification(Object message);
}
