// Stand-in for the torn framework's CollectionUtils: array helpers.
package torn.util;

public class CollectionUtils {
    public static Object[] mapArray(Object[] array, Function function) {
        Object[] result = new Object[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = function.invoke(array[i]);
        return result;
    }

    public static Object[] join(Object[] a, Object[] b) {
        Object[] result = new Object[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static int indexOf(Object[] array, Object item) {
        for (int i = 0; i < array.length; i++)
            if (item == null ? array[i] == null : item.equals(array[i]))
                return i;
        return -1;
    }
}
