package solvitix.editor;

import java.util.Objects;

// The "DOCUMENT" content of an object: its object type and source text; compared by value.
public class DocumentContent {
    private final Long typeId;
    private final String tag;

    public DocumentContent(Long typeId, String tag) {
        this.typeId = typeId;
        this.tag = tag == null ? "" : tag;
    }

    public Long getTypeId() {
        return typeId;
    }

    public String getTag() {
        return tag;
    }

    public boolean equals(Object o) {
        return o instanceof DocumentContent && Objects.equals(typeId, ((DocumentContent) o).typeId) && tag.equals(((DocumentContent) o).tag);
    }

    public int hashCode() {
        return Objects.hash(typeId, tag);
    }
}
