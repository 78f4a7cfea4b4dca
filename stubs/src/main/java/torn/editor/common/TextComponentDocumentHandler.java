// Stand-in for the torn framework's TextComponentDocumentHandler: a DocumentListener that listens to the document of
// the text components it is installed on, following them when their document is replaced.
package torn.editor.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public abstract class TextComponentDocumentHandler implements DocumentListener {
    private final PropertyChangeListener documentFollower = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getOldValue() != null)
                ((Document) e.getOldValue()).removeDocumentListener(TextComponentDocumentHandler.this);
            if (e.getNewValue() != null)
                ((Document) e.getNewValue()).addDocumentListener(TextComponentDocumentHandler.this);
        }
    };

    public void install(JTextComponent textComponent) {
        textComponent.addPropertyChangeListener("document", documentFollower);
        textComponent.getDocument().addDocumentListener(this);
    }

    public void uninstall(JTextComponent textComponent) {
        textComponent.removePropertyChangeListener("document", documentFollower);
        textComponent.getDocument().removeDocumentListener(this);
    }

    public void changedUpdate(DocumentEvent e) {
    }
}
