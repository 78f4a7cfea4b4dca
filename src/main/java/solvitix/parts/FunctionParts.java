/*
 * An action that opens a function picker frame, created on first use and reused afterwards, and
 * acts as its selection delegate. A picked function's insertion text goes to the target, or a
 * message says there is no editor. browseFunction opens the same frame with a function of the
 * catalogue preselected.
 */
package solvitix.parts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import solvitix.modules.functions.FunctionInfo;
import solvitix.modules.functions.FunctionManager;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.util.ResourceManager;

// Inserts a call of a function picked from the server's module catalogue, e.g. $text.replace((String), (String), (String)).
public class FunctionParts extends AbstractAction implements SelectionDelegate {
    private final Session session;
    private final TextInsertable target;
    private SelectFunctionFrame frame;

    public FunctionParts(Session session, TextInsertable target) {
        super(Language.getText("parts.function"), ResourceManager.getIcon("bullets/function.gif"));
        putValue(SHORT_DESCRIPTION, getValue(NAME));
        this.session = session;
        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        showFrame();
    }

    // shows the picker with the function of the name ("module.function") selected
    public void browseFunction(String name) {
        // An unknown name still opens the picker, just without a selection.
        FunctionInfo function = FunctionManager.getFunctionManager(session).getFunctionInfo(name);
        showFrame();
        if (function != null)
            frame.setSelectedFunction(function);
    }

    private void showFrame() {
        // The frame is kept after closing, so the picker is built only once per action.
        if (frame == null) {
            frame = new SelectFunctionFrame(session);
            frame.setSelectionDelegate(this);
        }
        frame.setVisible(true);
        frame.toFront();
    }

    public void objectSelected(Object function) {
        // canInsert is checked when the function is picked, not when the frame was opened.
        if (target.canInsert())
            target.insertText(((FunctionInfo) function).textToInsert());
        else
            Messages.showInfoMessage(null, Language.getText("parts.no-editor"));
    }
}
