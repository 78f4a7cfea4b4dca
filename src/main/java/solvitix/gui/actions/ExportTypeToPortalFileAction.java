/*
 * Exports a type hierarchy and optionally its related content into a portal zip file through a
 * form. setRoot picks the starting type, and with no root every type without a parent becomes a
 * start, with descendants always gathered. performAction first adds type ids to a
 * CreatePortalFileProcess. It then uses the set of types the process has recorded to select
 * objects, pages (with their mime types and page privileges) and media (with mime types), so types
 * must be added before these. After that come the optional ancestors of the root and an object to
 * execute on import, and the process writes the file.
 */
package solvitix.gui.actions;

import java.awt.Component;
import java.io.File;
import java.util.LinkedList;

import solvitix.portal.CreatePortalFileProcess;
import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.gui.FormUtils;
import palio.services.designer.PalioMetaData;

import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.util.Property;

public class ExportTypeToPortalFileAction extends FormBasedAction {
    private final PalioEnvironment env;
    /**
     * The starting type, set through setRoot. Null means the whole type tree, and it also disables
     * the ancestor and descendant options in setupFrame.
     */
    private OmeaObjectId root;


    /*---------------------------------------------
    |	CONSTRUCTOR ...
    ---------------------------------------------*/

    public ExportTypeToPortalFileAction(PalioEnvironment env, Component parent) {
        super(
            Language.getText("navigator.export-type.title"),
            Language.getText("navigator.export-type.title"),
            parent,
            new Property("ShortDescription", Language.getText("navigator.export-type.description")));

        this.env = env;
    }


    /*---------------------------------------------
    |	UTILITIES
    ---------------------------------------------*/

    public void setRoot(OmeaObjectId root) {
        this.root = root;
    }


    /*---------------------------------------------
    |	FORM ...
    ---------------------------------------------*/

    protected void createForm(StandardForm form) {
        // The target path field, limited to "*.zip" files.
        FormUtils.addSaveFileField(
            form,
            "file",
            Language.getText("navigator.export-type.file-description"),
            Language.getText("navigator.export-type.file-title"),
            "*.zip");

        form.addBevelSeparator();
        form.addYesNoField("ancestors", Language.getText("navigator.export-type.ancestors"));
        form.addYesNoField("descendants", Language.getText("navigator.export-type.descendants"));

        form.addBevelSeparator();
        form.addYesNoField("include-objects", Language.getText("navigator.export-type.include-objects"));
        form.addYesNoField("include-pages", Language.getText("navigator.export-type.include-pages"));
        form.addYesNoField("include-media", Language.getText("navigator.export-type.include-media"));

        form.addBevelSeparator();
        Shared.addChoiceField(env, form, "object-to-execute", Language.getText("navigator.export-type.object-to-execute"), "objects", false);
        form.setFieldToolTipText("object-to-execute", Language.getText("navigator.export-type.object-to-execute-description"));
    }

    /**
     * Sets the defaults: descendants and objects on, ancestors, pages and media off, no target and
     * no object to execute. The ancestor and descendant switches are disabled without a root,
     * because performAction then ignores ancestors and always gathers the whole tree.
     */
    protected boolean setupFrame(StandardForm form) throws OmeaException {
        form.setField("file", null);
        form.setField("ancestors", false);
        form.setFieldEnabled("ancestors", root != null);
        form.setField("descendants", true);
        form.setFieldEnabled("descendants", root != null);
        form.setField("include-objects", true);
        form.setField("include-pages", false);
        form.setField("include-media", false);
        form.setField("object-to-execute", null);

        return true;
    }

    protected void performAction(StandardForm form) throws OmeaException {
        // prepare action parameters
        File target = new File((String)form.getField("file"));
        boolean ancestors = (Boolean)form.getField("ancestors");
        boolean descendants = (Boolean)form.getField("descendants");
        boolean objects = (Boolean)form.getField("include-objects");
        boolean pages = (Boolean)form.getField("include-pages");
        boolean media = (Boolean)form.getField("include-media");
        OmeaObjectId objectToExecute = (OmeaObjectId)form.getField("object-to-execute");

        // prepare objects
        CreatePortalFileProcess process = new CreatePortalFileProcess(getParent());

        // add root type
        if (root != null)
            process.addObject(root);

        // find descendants (starting from all top-level types if root is null)
        if (root == null || descendants) {
            // Holds the current level of the hierarchy whose children are searched next.
            LinkedList<OmeaObjectId> typesToCheck = new LinkedList<OmeaObjectId>();

            if (root == null) {
                // Top-level types are those whose "parent" is null. Each one is exported and
                // becomes part of the first level.
                QueryResult result = env.context().select(Queries.accessNull(PalioMetaData.types(), "parent"));
                while (result.hasNext()) {
                    OmeaObjectId x = result.next().getId();
                    typesToCheck.add(x);
                    process.addObject(x);
                }
            } else
                typesToCheck.add(root);

            // Walks down one level per query, selecting the types whose parent is in the current
            // level and making them the next level. Example: root A with children B and C, where C
            // has child D. Pass one adds B and C, pass two adds D, and pass three finds nothing
            // and stops.
            while (!typesToCheck.isEmpty()) {
                QueryResult result = env.context().select(Queries.refAccessOneOf(PalioMetaData.types(), "parent", typesToCheck));
                if (!result.hasNext())
                    break;

                OmeaObjectId x = result.next().getId();
                // The level list is replaced, not extended, so each query looks only at the newest
                // children.
                typesToCheck.clear();
                typesToCheck.add(x);
                process.addObject(x);

                while (result.hasNext()) {
                    x = result.next().getId();
                    typesToCheck.add(x);
                    process.addObject(x);
                }
            }
        }

        // add all objects based on found types
        if (objects)
            process.addObjects(env.context().select(
                Queries.refAccessOneOf(PalioMetaData.objects(), "type", process.getCreatedOrUpdatedObjects(PalioMetaData.types()))));

        // add all pages based on found types
        if (pages) {
            // The page ids are kept in a list because they are needed again for mime types and
            // privileges.
            LinkedList<OmeaObjectId> selectedPages = new LinkedList<OmeaObjectId>();
            QueryResult result = env.context().select(
                Queries.refAccessOneOf(PalioMetaData.pages(), "type", process.getCreatedOrUpdatedObjects(PalioMetaData.types())));
            while (result.hasNext())
                selectedPages.add(result.next().getId());
            process.addObjects(selectedPages);

            for (OmeaObjectId pageId: selectedPages) {
                // A page's mime type is exported only when the reference is set.
                OmeaObject page = env.context().get(pageId);
                if (page.getReference("mimeType") != null)
                    process.addObject(page.getReference("mimeType"));
            }

            // add privilieges for selected pages
            if (!selectedPages.isEmpty()) {
                // Selects the page-privilege links that point to the chosen pages. Both the link
                // and the privilege it names are exported, but no roles.
                result = env.context().select(
                    Queries.refAccessOneOf(PalioMetaData.getInstance().getPool("pages privs"), "page", selectedPages));
                while (result.hasNext()) {
                    OmeaObject pagePriv = result.next();
                    process.addObject(pagePriv.getId());
                    process.addObject(pagePriv.getReference("priv"));
                }
            }
        }

        // add all media based on found types
        if (media) {
            // Media follow the same selection by type and carry their mime types, but no
            // privileges.
            LinkedList<OmeaObjectId> selectedMedia = new LinkedList<OmeaObjectId>();
            QueryResult result = env.context().select(
                Queries.refAccessOneOf(PalioMetaData.media(), "type", process.getCreatedOrUpdatedObjects(PalioMetaData.types())));
            while (result.hasNext())
                selectedMedia.add(result.next().getId());
            process.addObjects(selectedMedia);

            for (OmeaObjectId mediaId: selectedMedia) {
                OmeaObject _media = env.context().get(mediaId);
                if (_media.getReference("mimeType") != null)
                    process.addObject(_media.getReference("mimeType"));
            }
        }

        // go up in hierarchy
        if (ancestors && root != null) {
            // Follows "parent" references upward from the root, adding each ancestor, until a type
            // with no parent is reached.
            OmeaObjectId x = root;
            while (true) {
                x = env.context().get(x).getReference("parent");
                if (x == null)
                    break;

                process.addObject(x);
            }
        }

        // define object to execute on import
        if (objectToExecute != null)
            process.addObjectToExecute(objectToExecute);

        // do action
        process.exportAll(env.context(), target);
    }
}
