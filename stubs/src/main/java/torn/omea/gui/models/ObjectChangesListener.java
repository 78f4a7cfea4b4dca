// Stand-in for the torn framework's ObjectChangesListener: told when what a model shows of an object changed.
package torn.omea.gui.models;

public interface ObjectChangesListener<T> {

    void objectChanged(T object);

    void allObjectsChanged();
}
