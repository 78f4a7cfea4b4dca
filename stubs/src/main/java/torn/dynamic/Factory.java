// Stand-in for the torn framework's Factory: creates an object on demand.
package torn.dynamic;

public interface Factory {
    Object createObject();
}
