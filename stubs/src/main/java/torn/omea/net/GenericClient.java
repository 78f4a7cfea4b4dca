// Stand-in for the torn framework's GenericClient: one connection carrying many calls at once and the server's notifications.
package torn.omea.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

// Frames are Object[]{kind, call id or service, value}. The client sends "hello" (the credentials the delegate
// said, null if none), then "open", "say" and "close"; the server answers "welcome" or "refused" (the reason),
// then "reply", "end" (the call's handler finished, with its error or null) and "notify".
// The connection is made on the first call and made again on the next call after a loss.
public abstract class GenericClient implements Client {
    public static interface Delegate {
        void subscriptionStarted();

        void subscriptionFailed(OmeaException ex);

        void authorization(Call call) throws OmeaException;
    }

    protected final Timeouts timeouts;
    private final Delegate delegate;
    private final Map<String, NotificationConsumer> readers = new ConcurrentHashMap<>();
    private final Map<Integer, ClientCall> calls = new ConcurrentHashMap<>();
    // callbacks run here, in order, so that they may make calls themselves
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "omea-client-events");
        thread.setDaemon(true);
        return thread;
    });
    private Socket socket;
    private ObjectOutputStream out;
    private int lastCallId;
    private boolean shutdown;

    protected GenericClient(Delegate delegate, Timeouts timeouts) {
        this.delegate = delegate;
        this.timeouts = timeouts;
    }

    protected abstract Socket openSocket() throws IOException;

    public Call newCall(String service) throws OmeaIOException {
        return newCall(service, false);
    }

    public Call newCall(String service, boolean largeTransfer) throws OmeaIOException {
        ClientCall call = new ClientCall(service);
        open(call);
        return call;
    }

    public void restartCall(Call call) throws OmeaException {
        finishCall(call);
        open((ClientCall) call);
    }

    public synchronized void finishCall(Call call) {
        Integer id = ((ClientCall) call).id;
        if (calls.remove(id) != null) {
            try {
                send("close", id, null);
            }
            catch (OmeaIOException e) {
                // the connection is gone, and the call with it
            }
        }
    }

    // operating until shut down: a lost connection is opened again on the next call
    public synchronized boolean isOperating() {
        return !shutdown;
    }

    public synchronized void setReaderForService(String service, NotificationConsumer consumer) {
        readers.put(service, consumer);
        if (socket != null)
            dispatcher.execute(consumer::subscriptionStarted);
    }

    public synchronized void shutdown() {
        shutdown = true;
        if (socket != null)
            close("The client is shut down");
        dispatcher.shutdown();
    }

    private synchronized void open(ClientCall call) throws OmeaIOException {
        if (shutdown)
            throw new OmeaIOException("The client is shut down");
        if (socket == null)
            connect();
        call.id = ++lastCallId;
        call.replies.clear();
        calls.put(call.id, call);
        send("open", call.id, call.service);
    }

    private void connect() throws OmeaIOException {
        OmeaIOException failure;
        try {
            Object[] credentials = new Object[1];
            delegate.authorization(new Call() {
                public void say(Object message) {
                    credentials[0] = message;
                }

                public Object listenTo() throws OmeaIOException {
                    throw new OmeaIOException("The server answers the authorization itself");
                }
            });
            Socket s = openSocket();
            ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
            o.writeObject(new Object[] {"hello", null, credentials[0]});
            o.reset();
            o.flush();
            s.setSoTimeout(timeouts.getReplyTimeout());
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            Object[] answer = (Object[]) in.readObject();
            if (answer[0].equals("welcome")) {
                s.setSoTimeout(0);
                socket = s;
                out = o;
                Thread reader = new Thread(() -> read(s, in), "omea-client-reader");
                reader.setDaemon(true);
                reader.start();
                dispatcher.execute(delegate::subscriptionStarted);
                for (NotificationConsumer consumer : readers.values())
                    dispatcher.execute(consumer::subscriptionStarted);
                return;
            }
            s.close();
            failure = new OmeaIOException((String) answer[2]);
        }
        catch (OmeaException e) {
            failure = e instanceof OmeaIOException ? (OmeaIOException) e : new OmeaIOException(e);
        }
        catch (IOException | ClassNotFoundException e) {
            failure = new OmeaIOException(e);
        }
        OmeaIOException ex = failure;
        dispatcher.execute(() -> delegate.subscriptionFailed(ex));
        throw failure;
    }

    private void read(Socket s, ObjectInputStream in) {
        try {
            while (true) {
                Object[] frame = (Object[]) in.readObject();
                if (frame[0].equals("notify")) {
                    NotificationConsumer consumer = readers.get(frame[1]);
                    if (consumer != null)
                        dispatcher.execute(() -> consumer.consumeNotification(frame[2]));
                }
                else {
                    ClientCall call = calls.get(frame[1]);
                    if (call != null)
                        call.replies.add(frame);
                }
            }
        }
        catch (Exception e) {
            lost(s, new OmeaIOException("Connection to the server lost: " + e));
        }
    }

    private synchronized void lost(Socket s, OmeaIOException ex) {
        if (socket != s)
            return; // shut down
        close(ex.getMessage());
        dispatcher.execute(() -> delegate.subscriptionFailed(ex));
    }

    // ends the connection and every open call, and tells the readers
    private void close(String reason) {
        try {
            socket.close();
        }
        catch (IOException e) {
            // closed anyway
        }
        socket = null;
        out = null;
        for (ClientCall call : calls.values())
            call.replies.add(new Object[] {"end", call.id, reason});
        calls.clear();
        for (NotificationConsumer consumer : readers.values())
            dispatcher.execute(consumer::subscriptionStoped);
    }

    private synchronized void send(String kind, Object key, Object value) throws OmeaIOException {
        if (out == null)
            throw new OmeaIOException("Not connected to the server");
        try {
            out.writeObject(new Object[] {kind, key, value});
            out.reset();
            out.flush();
        }
        catch (IOException e) {
            throw new OmeaIOException(e);
        }
    }

    private class ClientCall implements Call {
        final String service;
        final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
        Integer id;

        ClientCall(String service) {
            this.service = service;
        }

        public void say(Object message) throws OmeaIOException {
            send("say", id, message);
        }

        public Object listenTo() throws OmeaIOException {
            Object[] frame;
            try {
                frame = replies.poll(timeouts.getReplyTimeout(), TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                throw new OmeaIOException(e);
            }
            if (frame == null)
                throw new OmeaIOException("No reply from " + service + " in " + timeouts.getReplyTimeout() + " ms");
            if (frame[0].equals("end")) {
                replies.add(frame);
                throw new OmeaIOException(frame[2] != null ? (String) frame[2] : "The server ended the call to " + service);
            }
            return frame[2];
        }
    }
}
