package solvitix.tools.export;

import java.util.LinkedHashMap;
import java.util.Map;

// One record of a record file: its type (a pool id) and named text fields, in order.
public class Record {
    private final String type;
    final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Record(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    // null when the record has no such field
    public String getFieldValue(String name) {
        return fields.get(name);
    }

    public void addField(String name, String value) {
        fields.put(name, value);
    }
}
