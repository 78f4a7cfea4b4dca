// Stand-in for the torn framework's SelectionDelegate: receives an object the user selected.
package torn.delegate;

public interface SelectionDelegate {
    void objectSelected(Object object);
}
