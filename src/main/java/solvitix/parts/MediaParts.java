/*
 * An action that opens one media-picking frame and is that frame's selection delegate, so a picked
 * item comes back to objectSelected and goes into the target. browseMedia opens the same frame at
 * a given media item.
 */
package solvitix.parts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.ResourceManager;

// Inserts a picked media item: an <img> tag for images, else the media's URL, both through $media.url(<id>).
public class MediaParts extends AbstractAction implements SelectionDelegate {
    private final Session session;
    private final TextInsertable target;
    private SelectMediaFrame frame;

    public MediaParts(Session session, TextInsertable target) {
        super(Language.getText("parts.media"), ResourceManager.getIcon("cool/picture.gif"));
        // The tooltip is the same text as the action's name.
        putValue(SHORT_DESCRIPTION, getValue(NAME));
        this.session = session;
        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        showFrame();
    }

    public void browseMedia(OmeaObjectId mediaId) {
        showFrame().selectMedia(mediaId);
    }

    private SelectMediaFrame showFrame() {
        // The frame is created, given its delegate and centred only once; later calls just show it
        // and bring it to the front.
        if (frame == null) {
            frame = new SelectMediaFrame(session);
            frame.setSelectionDelegate(this);
            GUIUtils.centerOnScreen(frame);
        }
        frame.setVisible(true);
        frame.toFront();
        return frame;
    }

    public void objectSelected(Object item) {
        // Checked first, so without an editor only an info message appears.
        if (!target.canInsert()) {
            Messages.showInfoMessage(null, Language.getText("parts.no-editor"));
        } else if (item instanceof ImageInfo) {
            ImageInfo image = (ImageInfo) item;
            // For example, 640 by 480 gives ' width="640" height="480"'; if either size is 0, no
            // size attributes are added.
            String size = image.width > 0 && image.height > 0
                    ? " width=\"" + image.width + "\" height=\"" + image.height + "\"" : "";
            target.insertText("<img src=\"$media.url(" + image.rowId + ")\"" + size + " alt=\"" + image.name + "\">");
        } else {
            // Any item that isn't an ImageInfo must be a SimplePool.Id, or this cast fails.
            target.insertText("$media.url(" + ((SimplePool.Id) item).getKey() + ")");
        }
    }
}
