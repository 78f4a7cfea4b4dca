package solvitix.util;

import java.util.Collection;

// The items with unsaved edits and their edited text.
public interface ModificationInfo {
    Collection getModifiedItems();

    /**
     * The edited text of a modified item, looked up by its id.
     */
    Object getItemContent(Object itemID);
}
