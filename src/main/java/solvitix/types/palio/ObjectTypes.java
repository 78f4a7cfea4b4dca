/*
 * Describes object types by their name attribute and keeps one cached list of all types sorted by
 * name. addChoiceField turns that list into a Swing choice field in a form, drawn with the
 * environment's shared list renderer. jPalioClassicId holds the object-types id for key 1.
 */
package solvitix.types.palio;

import javax.swing.ListModel;

import palio.application.gui.FormUtils;
import palio.services.designer.PalioMetaData;

import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.swing.SwingModels;

public class ObjectTypes extends PalioType {

    public ObjectTypes(PalioEnvironment env) {
        super(env, "object-types");
    }

    public ObjectContentModel<OmeaObjectId> createContent(boolean internal) {
        DefaultContentModel<OmeaObjectId> content =
            new DefaultContentModel<OmeaObjectId>(space());
        content.add("title", attribute("name"));
        return content;
    }

    public DefaultPresentation<OmeaObjectId> createPresentation(boolean internal) {
        return null;
    }

    private ObjectListModel<OmeaObjectId> listModel = null;

    /**
     * Built from all() on the first call and reused afterwards, so every choice field shows the
     * same sorted list.
     */
    public ObjectListModel<OmeaObjectId> listModel() {
        if (listModel == null) {
            OmeaObjectSetModel items = all();
            listModel =
                new SetBasedListModel(items, attribute("name"), Comparators.default_ascending);
        }
        return listModel;
    }

    public static final SimplePool.Id jPalioClassicId
        = PalioMetaData.objectTypes().getObjectId(new Long(1));

    /**
     * Each call wraps the shared list in a new Swing list model, adds the field with that model
     * and sets the environment's cached renderer for that field.
     */
    public void addChoiceField(StandardForm form, String fieldId, String description) {
        ListModel listModel
            = SwingModels.createList(listModel(), cachedContentForList());
        FormUtils.addChoiceField(form, fieldId,
            description, true, listModel, null);
        form.setRendererForField(fieldId, environment().cachedGlobalListRenderer());
    }

}
