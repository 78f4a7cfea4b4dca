// Stand-in for the torn framework's NodeDescription: the description of one Preferences node (one per node).
package torn.prefs;

public class NodeDescription {
    private final Preferences node;

    NodeDescription(Preferences node) {
        this.node = node;
    }

    public Preferences getNode() {
        return node;
    }

    public String toString() {
        return node.getName().isEmpty() ? "<root>" : node.getName();
    }
}
