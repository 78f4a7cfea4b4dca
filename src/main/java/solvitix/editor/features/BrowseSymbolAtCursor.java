/*
 * Ctrl+B action that reads the syntax token at the caret and passes it to the
 * BrowseRequestHandler. It does nothing unless the document is a SyntaxDocument with a tokenizer.
 * Numeric object references become an object id through PalioMetaData, while code references and
 * function names go on as strings.
 */
package solvitix.editor.features;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;

import solvitix.editor.BrowseRequestHandler;
import solvitix.util.Language;

import palio.services.designer.PalioMetaData;

import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenInfo;
import torn.gui.ExtendedAction;
import torn.util.Property;

// Shows what the token at the caret names: an object reference (o-<id>, o-<code>) or a $module.function.
public class BrowseSymbolAtCursor extends ExtendedAction {
    private final JEditorPane editor;
    private final BrowseRequestHandler handler;

    public BrowseSymbolAtCursor(JEditorPane editor, BrowseRequestHandler handler) {
        super(Language.getText("editor.browse-symbol-at-cursor"),
            new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK)));
        this.editor = editor;
        this.handler = handler;
        // Maps Ctrl+B in the editor's input map to the name "browse-symbol-at-cursor"; the key
        // works only if the editor's action map holds an action under that name.
        editor.getInputMap().put((KeyStroke) getValue(Action.ACCELERATOR_KEY), "browse-symbol-at-cursor");
    }

    public void actionPerformed(ActionEvent e) {
        if (!(editor.getDocument() instanceof SyntaxDocument))
            return;
        SyntaxDocument document = (SyntaxDocument) editor.getDocument();
        if (document.getTokenizer() == null)
            return;
        // the caret may stand just after the token
        for (int pos = editor.getCaretPosition(); pos >= Math.max(0, editor.getCaretPosition() - 1); pos--) {
            TokenInfo token = document.getTokenInfoForPosition(pos);
            String style = token.getTokenStyle(), text = token.getTokenText();
            if (style.equals("ObjectReference")) {
                // substring(2) drops the two-character "o-" prefix, so "o-125" is looked up as
                // 125.
                handler.browse("object", PalioMetaData.objects().getObjectId(Long.valueOf(text.substring(2))));
            } else if (style.equals("ObjectReferenceCode")) {
                // The same prefix is cut, and the code is passed as a string.
                handler.browse("object", text.substring(2));
            } else if (style.equals("PalioFunction")) {
                // Drops the leading '$', so "$mod.fn" is passed as "mod.fn".
                handler.browse("function", text.substring(1));
            } else {
                continue;
            }
            // Stops after the first handled token, so a match at the caret wins over one just
            // before it.
            return;
        }
    }
}
