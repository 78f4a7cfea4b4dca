/*
 * Runs one portal export or import operation from the command line against a remote server. The
 * arguments are an operation name, host[:port], instance, login and password, plus a file path for
 * the upload operations. A DefaultClient is built whose delegate answers authorization with the
 * instance, login and password. The two send-* operations stream a local file over a
 * "palio.portal-files" call. Every other name becomes a single request on a "palio.admin-export"
 * call that waits for confirmation or an error. Usage text is printed when the operation or its
 * argument count does not match, and the client is shut down in every case.
 */
package solvitix.main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import solvitix.util.Language;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.net.LargeTransferMonitor;
import torn.omea.net.UploadFileProtocole;

public class ExportConsole {
    public static synchronized void main(String[] args) throws Throwable {
        System.out.println("Palio Export/Import Console");

        // Five arguments fit the operations without a file and six fit those that name one; the
        // exact count for each operation is checked again in serverSideUsages and localSideUsages.
        if (args.length != 5 && args.length != 6) {
            printUsage();
            return;
        }

        String process = args[0];
        String host = args[1];
        // Default port, kept when the host argument has no colon.
        int port = 5465;
        // The split is at the first colon, so "srv:8080" gives host "srv" and port 8080. A colon
        // at either end (":8080", "srv:") or a non-numeric tail such as "a:b:c" prints usage
        // instead.
        if (host.contains(":")) {
            int dots = host.indexOf(":");
            assert dots != -1;
            if (dots == 0 || dots == host.length() - 1) {
                printUsage();
                return;
            }
            try {
                port = Integer.parseInt(host.substring(dots + 1));
                host = host.substring(0, dots);
            }
            catch (NumberFormatException e) {
                printUsage();
                return;
            }
        }
        final String instance = args[2];
        final String login = args[3];
        final String password = args[4];

        // Only the authorization callback does work: it sends the three credentials when the
        // server asks for them. The subscription callbacks are left empty.
        GenericClient client = new DefaultClient(host, port, 1, new GenericClient.Delegate() {
            public void subscriptionStarted() {
            }

            public void subscriptionFailed(OmeaException ex) {
            }

            public void authorization(Call call) throws OmeaException {
                call.say(new Object[]{instance, login, password});
            }
        }, new DefaultTimeouts());
        // service returns false for an unknown operation or a wrong argument count. The finally
        // block shuts the client down even when a call throws.
        try {
            if (!service(client, process, args))
                printUsage();
        }
        finally {
            client.shutdown();
        }
    }

    /**
     * Only the two send-* names are handled locally. Every other name, including unknown ones,
     * goes to serverSideUsages, which returns false for anything it does not recognise.
     */
    private static boolean service(GenericClient client, String process, String[] args) throws Throwable {
        if (process.equals("send-upload") || process.equals("send-truncate-upload"))
            return localSideUsages(client, process, args);
        else
            return serverSideUsages(client, process, args);
    }

    /**
     * Each branch sends a request name, followed by the server-side file path for the two upload
     * variants, and then blocks until confirmation or an error. finishCall in the finally block
     * releases the call on every path, including the early false returns.
     */
    private static boolean serverSideUsages(GenericClient client, String operation, String[] args) throws OmeaException {
        Call call = client.newCall("palio.admin-export");
        try {
            if (operation.equals("truncate")) {
                if (args.length != 5)
                    return false;
                call.say("palio.admin-export.truncate");
                CallParts.listenForConfirmationOrError(call);
                return true;
            }
            else if (operation.equals("dump")) {
                if (args.length != 5)
                    return false;
                call.say("palio.admin-export.dump");
                CallParts.listenForConfirmationOrError(call);
                return true;
            }
            else if (operation.equals("upload")) {
                if (args.length != 6)
                    return false;
                call.say(new Object[]{"palio.admin-export.upload", args[5]});
                CallParts.listenForConfirmationOrError(call);
                return true;
            }
            else if (operation.equals("truncate-upload")) {
                if (args.length != 6)
                    return false;
                call.say(new Object[]{"palio.admin-export.truncate-upload", args[5]});
                CallParts.listenForConfirmationOrError(call);
                return true;
            }
            else
                return false;
        }
        finally {
            client.finishCall(call);
        }
    }

    /**
     * The exchange runs in this order: open the call, send a header, read the reply, stream the
     * file, send CONFIRMATION, and read the final reply.
     */
    private static boolean localSideUsages(Client client, String process, String[] args) throws Throwable {
        if (args.length != 6)
            return false;

        Call call = client.newCall("palio.portal-files", true);
        try {
            {
                Object data;
                // The header is ["delete-all"] for send-truncate-upload and an empty array for
                // send-upload. If the connection fails, the call is restarted and the header is
                // resent once; a second failure propagates to the caller.
                try {
                    call.say(process.equals("send-truncate-upload")? new String[]{"delete-all"}: new String[0]);
                    data = call.listenTo();
                }
                catch (OmeaIOException e1) //server lost connection - restart transfer
                {
                    client.restartCall(call);
                    call.say(process.equals("send-truncate-upload")? new String[]{"delete-all"}: new String[0]);
                    data = call.listenTo();
                }
                // The server reports a failure by replying with a Throwable, which is rethrown
                // here.
                if (data instanceof Throwable)
                    throw (Throwable) data;
            }
            final File sourceFile = new File(args[5]);
            // The size is read before streaming starts so that progress can be expressed as a
            // percentage.
            final long fileSize = sourceFile.length();
            boolean completed = UploadFileProtocole.sendFile(new BufferedInputStream(new FileInputStream(sourceFile)), call, new LargeTransferMonitor() {
                public boolean askForCancel() {
                    return false;
                }

                int percents = 0;

                public void transferProgress(long fileTransferred) {
                    // With fileSize 2000 and 500 bytes transferred, newPercents is 25, and the
                    // loop prints dots until percents reaches 25. The result is one dot per
                    // percent, up to 100 in all.
                    int newPercents = (int) (100.0f * fileTransferred / fileSize);
                    while (newPercents > percents) {
                        System.out.print(".");
                        percents++;
                    }
                }

                public void sourceFailed(Throwable error) {
                    error.printStackTrace();
                }

                public void targetFailed(Throwable error) {
                    error.printStackTrace();
                }
            });
            // An incomplete transfer still returns true, so no usage text is printed and no
            // confirmation is sent.
            if (!completed)
                return true;

            // The confirmation token closes the transfer. The reply is either a Throwable, which
            // is rethrown, or a value that is compared against CONFIRMATION.
            call.say(CallParts.CONFIRMATION);

            Object data = call.listenTo();
            if (data instanceof Throwable) {
                throw (Throwable) data;
            }
            // Ends the line of progress dots before any message is printed.
            System.out.println();
            if (data.equals(CallParts.CONFIRMATION)) {
                System.out.println(Language.getText("portal-files.execution-started"));
            }
        }
        finally {
            client.finishCall(call);
        }
        return true;
    }

    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println();
        System.out.println("Dump portal to (server-side) file:");
        System.out.println("            dump host[:port] instance login password");
        System.out.println("Upload portal from (server-side) file: ");
        System.out.println("            upload host[:port] instance login password server-file");
        System.out.println("Clear portal:");
        System.out.println("            truncate host[:port] instance login password");
        System.out.println("Replace portal from (server-side) file:");
        System.out.println("            truncate-upload host[:port] instance login password server-file");
        System.out.println("Send local file to server and upload portal:");
        System.out.println("            send-upload host[:port] instance login password local-file");
        System.out.println("Send local file to server and replace portal:");
        System.out.println("            send-truncate-upload host[:port] instance login password local-file");
    }
}
