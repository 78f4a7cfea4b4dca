// Stand-in for the torn framework's ObjectChangesModel: a model that tells of changes to what it shows of objects.
package torn.omea.gui.models;

public interface ObjectChangesModel<T> {

    void addObjectChangesListener(ObjectChangesListener<T> listener);

    void removeObjectChangesListener(ObjectChangesListener<T> listener);
}
