// Stand-in for the torn framework's Lists: factories of object lists (sorted set, concatenation, single object).
package torn.omea.gui.models.lists;

import java.util.Comparator;
import java.util.Objects;
import javax.swing.AbstractListModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.sets.ObjectSetModel;

public class Lists {

    public static <T> ObjectListModel<T> set(ObjectSetModel<T> set, ObjectFunctionModel sortKey, Comparator comparator) {
        return new SetBasedListModel<T>(set, sortKey, comparator);
    }

    public static <T> ObjectListModel<T> compound(ObjectListModel[] lists) {
        return new CompoundListModel<T>(lists);
    }

    public static <T> ObjectListModel<T> singleton(final T object) {
        class Singleton extends AbstractListModel<T> implements ObjectListModel<T> {
            public int getSize() {
                return 1;
            }

            public T getElementAt(int index) {
                return object;
            }

            public int indexOf(Object o) {
                return Objects.equals(o, object) ? 0 : -1;
            }
        }
        return new Singleton();
    }
}
