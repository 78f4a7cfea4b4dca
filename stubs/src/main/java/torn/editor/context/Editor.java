// Stand-in for the torn framework's Editor: a view that shows and edits one content type of an item for an EditContext.
package torn.editor.context;

import javax.swing.event.ChangeListener;

public interface Editor {
    String getContentType();
    Object getEditedItem();
    Object getContent();
    void clearContent();
    void setContent(Object itemID, Object content);
    void addContentChangeListener(ChangeListener listener);
    void removeContentChangeListener(ChangeListener listener);
}
