/*
 * Binds Ctrl+Z and Ctrl+Y to undo and redo. A document's UndoManager is created on first use,
 * limited to 1000 edits, stored as a document property and registered as its undoable edit
 * listener. The actions look it up at each use, so they follow whatever document the component
 * holds. clear discards a history without creating one.
 */
package solvitix.editor.features;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import solvitix.util.Language;

import torn.gui.ExtendedAction;
import torn.util.Property;

// Undo and redo with one history per document (kept in the document's property "undo-manager"), so that views
// sharing a document share its history.
public class UndoRedoFeature {
    private static final String KEY = "undo-manager";

    static void install(final JTextComponent textComponent) {
        add(textComponent, "undo", KeyEvent.VK_Z, true);
        add(textComponent, "redo", KeyEvent.VK_Y, false);
        // Created now so edits are recorded from the start; the listener gives a document set
        // later a history of its own.
        history(textComponent.getDocument());
        textComponent.addPropertyChangeListener("document", e -> history(textComponent.getDocument()));
    }

    private static void add(final JTextComponent textComponent, String name, int key, final boolean undo) {
        KeyStroke stroke = KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK);
        textComponent.getInputMap().put(stroke, name);
        textComponent.getActionMap().put(name, new ExtendedAction(Language.getText("editor." + name), new Property(Action.ACCELERATOR_KEY, stroke)) {
            public void actionPerformed(ActionEvent e) {
                UndoManager history = history(textComponent.getDocument());
                // Nothing happens when there is nothing to undo or redo.
                if (undo && history.canUndo())
                    history.undo();
                else if (!undo && history.canRedo())
                    history.redo();
            }
        });
    }

    private static UndoManager history(Document document) {
        UndoManager history = (UndoManager) document.getProperty(KEY);
        if (history == null) {
            history = new UndoManager();
            // The manager keeps at most 1000 edits and drops the oldest beyond that.
            history.setLimit(1000);
            document.putProperty(KEY, history);
            document.addUndoableEditListener(history);
        }
        return history;
    }

    // Forgets the document's history.
    public static void clear(Document document) {
        UndoManager history = (UndoManager) document.getProperty(KEY);
        // A document that never got a history is left as it is.
        if (history != null)
            history.discardAllEdits();
    }
}
