// Stand-in for the torn framework's EditContextAdapter: an EditContextListener that does nothing.
package torn.editor.context;

public class EditContextAdapter implements EditContextListener {
    public void itemModified(EditContextEvent e) {}
    public void changesSaved(EditContextEvent e) {}
    public void allChangesSaved(EditContextEvent e) {}
    public void changesRevoked(EditContextEvent e) {}
    public void allChangesRevoked(EditContextEvent e) {}
    public void itemReloaded(EditContextEvent e) {}
    public void allItemsReloaded(EditContextEvent e) {}
    public void itemDeleted(EditContextEvent e) {}
}
