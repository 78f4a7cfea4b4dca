// Stand-in for the torn framework's EditContextListener: what happens to the items of an EditContext.
package torn.editor.context;

import java.util.EventListener;

public interface EditContextListener extends EventListener {
    void itemModified(EditContextEvent e);
    void changesSaved(EditContextEvent e);
    void allChangesSaved(EditContextEvent e);
    void changesRevoked(EditContextEvent e);
    void allChangesRevoked(EditContextEvent e);
    void itemReloaded(EditContextEvent e);
    void allItemsReloaded(EditContextEvent e);
    void itemDeleted(EditContextEvent e);
}
