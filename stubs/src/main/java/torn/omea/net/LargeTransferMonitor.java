// Stand-in for the torn framework's LargeTransferMonitor: follows and may cancel a file upload.
package torn.omea.net;

public interface LargeTransferMonitor {
    boolean askForCancel();

    void transferProgress(long bytesSoFar);

    void sourceFailed(Throwable error);

    void targetFailed(Throwable error);
}
