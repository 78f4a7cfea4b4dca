// Stand-in for the torn framework's StorageErrorHandler: told when an EditContext cannot load an item's content.
package torn.editor.context;

public interface StorageErrorHandler {
    void handleStorageError(Object itemID, String contentType, StorageException ex);
}
