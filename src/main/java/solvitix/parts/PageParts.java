/*
 * An action that pops up a page picker near the target and, as its delegate, inserts a link call
 * to the chosen page at the caret. The target must accept text both when the action runs and when
 * the page is picked, and picks outside the "pages" pool are ignored.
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
import torn.omea.framework.errors.OmeaException;
import torn.util.ResourceManager;

// Inserts a link to a picked page: $page.url("<code>").
public class PageParts extends AbstractAction implements SelectionDelegate {
    private final Session session;
    private final TextInsertable target;

    public PageParts(Session session, TextInsertable target) {
        super(Language.getText("parts.page"), ResourceManager.getIcon("cool/page.gif"));
        putValue(SHORT_DESCRIPTION, getValue(NAME));
        this.session = session;
        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        if (target.canInsert())
            Shared.getSelectionFramePopupProxy(session.palio(), "pages", target.getPane(), this).popupWindow();
        else
            Messages.showInfoMessage(null, Language.getText("parts.no-editor"));
    }

    public void objectSelected(Object item) {
        OmeaObjectId id = (OmeaObjectId) item;
        if (!target.canInsert() || !id.getPool().getId().equals("pages"))
            return;
        try {
            // The page's code goes between the quotes exactly as read.
            target.insertText("$page.url(\"" + session.palio().context().get(id).getAttribute("code") + "\")");
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }
}
