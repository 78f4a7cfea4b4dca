// Stand-in for the torn framework's TextInsertionModeSwitch: the Insert key toggles a text component between insert
// and overwrite mode; in overwrite mode typed text replaces the characters ahead of the caret.
package torn.editor.features;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

public class TextInsertionModeSwitch {
    private boolean overwriteMode;
    private final List<ChangeListener> listeners = new ArrayList<>();

    public void install(JTextComponent textComponent) {
        textComponent.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "toggle-insertion-mode");
        textComponent.getActionMap().put("toggle-insertion-mode", new AbstractAction("toggle-insertion-mode") {
            public void actionPerformed(ActionEvent e) {
                setOverwriteMode(!overwriteMode);
            }
        });
    }

    public boolean isOverwriteMode() {
        return overwriteMode;
    }

    public void setOverwriteMode(boolean overwriteMode) {
        this.overwriteMode = overwriteMode;
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.toArray(new ChangeListener[0]))
            l.stateChanged(e);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    // Called before replaceSelection(content): in overwrite mode selects the characters the content will replace.
    public void prepareReplaceSelection(JTextComponent textComponent, String content) {
        int pos = textComponent.getCaretPosition();
        if (!overwriteMode || content == null || textComponent.getSelectionStart() != textComponent.getSelectionEnd())
            return;
        Element root = textComponent.getDocument().getDefaultRootElement();
        int lineEnd = root.getElement(root.getElementIndex(pos)).getEndOffset() - 1;
        int n = Math.min(content.length(), lineEnd - pos);
        if (n > 0)
            textComponent.select(pos, pos + n);
    }
}
