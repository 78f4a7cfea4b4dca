// Stand-in for the torn framework's Disposable: something that releases its listeners and resources.
package torn.util;

public interface Disposable {
    void dispose();
}
