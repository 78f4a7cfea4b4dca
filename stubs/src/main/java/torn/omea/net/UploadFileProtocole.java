// Stand-in for the torn framework's UploadFileProtocole: a file sent over a call in acknowledged chunks.
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.server.ServerCall;

public class UploadFileProtocole {
    private static final int CHUNK = 64 * 1024;

    // Returns false when the transfer failed; after a cancel the end is sent and true returned,
    // so that the caller tells the server what to do with the partial file.
    public static boolean sendFile(InputStream source, Call call, LargeTransferMonitor monitor) {
        byte[] buffer = new byte[CHUNK];
        long sent = 0;
        try (source) {
            int n;
            while (!monitor.askForCancel() && (n = source.readNBytes(buffer, 0, CHUNK)) > 0) {
                call.say(Arrays.copyOf(buffer, n));
                Object reply = call.listenTo();
                if (reply instanceof Throwable) {
                    monitor.targetFailed((Throwable) reply);
                    return false;
                }
                sent += n;
                monitor.transferProgress(sent);
            }
            call.say(new byte[0]);
            return true;
        }
        catch (IOException e) {
            monitor.sourceFailed(e);
        }
        catch (OmeaIOException e) {
            monitor.targetFailed(e);
        }
        return false;
    }

    // Server side: writes the chunks to target until the empty end chunk.
    public static void receiveFile(ServerCall call, OutputStream target) throws IOException {
        for (byte[] chunk = (byte[]) call.listenTo(); chunk.length > 0; chunk = (byte[]) call.listenTo()) {
            try {
                target.write(chunk);
            }
            catch (IOException e) {
                call.say(e);
                throw e;
            }
            call.say(CallParts.CONFIRMATION);
        }
    }
}
