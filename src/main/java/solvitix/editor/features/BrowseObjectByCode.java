/*
 * Finds the open session whose main window holds this Object Manager. It resolves the code to an
 * object id in that session and shows the object, or shows an error naming the code.
 */
package solvitix.editor.features;

import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;

import solvitix.main.MainFrame;
import solvitix.modules.ObjectManager;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObjectId;

// Shows the object with a given code in the Object Manager.
public class BrowseObjectByCode {
    private final ObjectManager objectManager;

    public BrowseObjectByCode(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    public void browse(String code) {
        for (CommonsSession session : WorkspaceManager.getSessions()) {
            // the session whose main window holds this manager
            if (!(session instanceof Session) || MainFrame.getFrame((Session) session) != objectManager.getFrame())
                continue;
            OmeaObjectId id = ((Session) session).palio().codeToObject().getObjectForValue(code);
            if (id != null)
                objectManager.showItem(id);
            else
                Messages.showErrorMessage(Language.getText("objects.no-object-with-code", code));
            // Stops at the first matching session; when no session matches, nothing is shown.
            return;
        }
    }
}
