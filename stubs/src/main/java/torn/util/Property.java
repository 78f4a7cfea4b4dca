// Stand-in for the torn framework's Property: a key and value pair, used for Action values.
package torn.util;

public class Property {
    private final String key;
    private final Object value;

    public Property(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
