// Stand-in for the torn framework's ObjectSetListener: told of objects entering and leaving a set.
package torn.omea.gui.models.sets;

public interface ObjectSetListener<T> {

    void contentChanged();

    void objectInserted(T object);

    void objectRemoved(T object);
}
