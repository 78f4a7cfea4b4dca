package solvitix.parts;

import java.awt.Component;

// A place where text can be inserted at the caret (the active source editor).
public interface TextInsertable {
    void insertText(String text);

    boolean canInsert();

    Component getPane();
}
