// Stand-in for the torn framework's Editor: a pane that edits the item it is given.
package torn.omea.gui.editors;

import java.awt.Component;

public interface Editor {

    Component getPane();

    void startEditing(Object item);

    void stopEditing();

    void cancelEditing();
}
