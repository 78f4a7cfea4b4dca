// Stand-in for the torn framework's Getter: supplies a value.
package torn.delegate;

public interface Getter {
    Object get();
}
