/*
 * An action that pops up an object picker near the target and, as its delegate, writes a reference
 * to the chosen object at the caret. Both the click and the pick check that the target accepts
 * text, and picks from pools other than "objects" are ignored.
 */
package solvitix.parts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.util.ResourceManager;

// Inserts a reference to a picked object: o-<code>, or o-<id> when the code cannot form a reference.
public class ObjectParts extends AbstractAction implements SelectionDelegate {
    private final Session session;
    private final TextInsertable target;

    public ObjectParts(Session session, TextInsertable target) {
        super(Language.getText("parts.object"), ResourceManager.getIcon("cool/objects.gif"));
        putValue(SHORT_DESCRIPTION, getValue(NAME));
        this.session = session;
        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        if (target.canInsert())
            Shared.getSelectionFramePopupProxy(session.palio(), "objects", target.getPane(), this).popupWindow();
        else
            Messages.showInfoMessage(null, Language.getText("parts.no-editor"));
    }

    public void objectSelected(Object item) {
        OmeaObjectId id = (OmeaObjectId) item;
        if (!target.canInsert() || !id.getPool().getId().equals("objects"))
            return;
        try {
            String code = (String) session.palio().context().get(id).getAttribute("code");
            // A code forms a reference only if it is word characters with inner dots (not starting
            // or ending with a dot) and is not all digits. So "menu.top" is used, while "42", ".x"
            // or "a-b" fall back to the key, e.g. o-17.
            boolean byCode = code != null && code.matches("\\w([\\w.]*\\w)?") && !code.matches("\\d+");
            target.insertText("o-" + (byCode ? code : ((SimplePool.Id) id).getKey()));
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }
}
