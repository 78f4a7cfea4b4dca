// Stand-in for the torn framework's server side of torn.omea.net: accepts clients, authenticates them and serves their calls.
package torn.omea.net.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import torn.omea.net.CallCases;

// The frames are described in torn.omea.net.GenericClient.
public class Server {
    private final int port;
    private final Authenticator authenticator;
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;

    public Server(int port, Authenticator authenticator) {
        this.port = port;
        this.authenticator = authenticator;
        register(CallCases.AUTHORIZED_USER, call -> {
            call.listenTo();
            call.say(call.getPrincipal());
        });
    }

    public void register(String service, Service handler) {
        services.put(service, handler);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        new Thread(this::accept, "omea-server").start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
            for (Connection connection : connections)
                connection.socket.close();
        }
        catch (IOException e) {
            // closed anyway
        }
    }

    public void notify(String service, Object message, Predicate<Object> principalFilter) {
        for (Connection connection : connections) {
            if (principalFilter.test(connection.principal)) {
                try {
                    connection.send("notify", service, message);
                }
                catch (IOException e) {
                    // the connection is being lost
                }
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                Connection connection = new Connection(serverSocket.accept());
                Thread thread = new Thread(connection::run, "omea-server-connection");
                thread.setDaemon(true);
                thread.start();
            }
        }
        catch (IOException e) {
            // stopped
        }
    }

    private class Connection {
        final Socket socket;
        final Map<Integer, BlockingQueue<Object[]>> calls = new ConcurrentHashMap<>();
        ObjectOutputStream out;
        Object principal;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (socket) {
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                Object[] hello = (Object[]) in.readObject();
                try {
                    principal = authenticator.authenticate((Object[]) hello[2]);
                }
                catch (Exception e) {
                    send("refused", null, e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                send("welcome", null, null);
                connections.add(this);
                while (true) {
                    Object[] frame = (Object[]) in.readObject();
                    Integer id = (Integer) frame[1];
                    if (frame[0].equals("open")) {
                        BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
                        calls.put(id, queue);
                        Thread thread = new Thread(() -> serve(id, (String) frame[2], queue), "omea-server-call " + frame[2]);
                        thread.setDaemon(true);
                        thread.start();
                    }
                    else {
                        BlockingQueue<Object[]> queue = calls.get(id);
                        if (queue != null)
                            queue.add(frame);
                    }
                }
            }
            catch (IOException | ClassNotFoundException e) {
                // the client is gone
            }
            finally {
                connections.remove(this);
                for (BlockingQueue<Object[]> queue : calls.values())
                    queue.add(new Object[] {"close"});
            }
        }

        void serve(Integer id, String service, BlockingQueue<Object[]> queue) {
            String error = null;
            try {
                Service handler = services.get(service);
                if (handler == null)
                    throw new IOException("Unknown service " + service);
                handler.serve(new ServerCall() {
                    public Object listenTo() throws IOException {
                        Object[] frame;
                        try {
                            frame = queue.take();
                        }
                        catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                        if (frame[0].equals("close")) {
                            queue.add(frame);
                            throw new EOFException("The client finished the call to " + service);
                        }
                        return frame[2];
                    }

                    public void say(Object message) throws IOException {
                        send("reply", id, message);
                    }

                    public Object getPrincipal() {
                        return principal;
                    }
                });
            }
            catch (Exception e) {
                error = e.toString();
            }
            calls.remove(id);
            try {
                send("end", id, error);
            }
            catch (IOException e) {
                // the client is gone
            }
        }

        synchronized void send(String kind, Object key, Object value) throws IOException {
            out.writeObject(new Object[] {kind, key, value});
            out.reset();
            out.flush();
        }
    }
}
