/*
 * Describes how designer users are shown: the login is the title, and the hint is a display name
 * combined from the first and last name attributes. getList lazily builds a single list of every
 * designer user sorted by login, which repeated callers share.
 */
package solvitix.types.palio;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.utils.JavaUtils;

public class DesignerUsers extends PalioType {
    
    public DesignerUsers(PalioEnvironment environment) {
        super(environment, "designer-users");
    }
    
    public ObjectContentModel<OmeaObjectId> createContent(boolean internal) {
        DefaultContentModel<OmeaObjectId> content
            = new DefaultContentModel<OmeaObjectId>(space());
        final ObjectFunctionModel<OmeaObjectId, ?> firstName = attribute("firstName");
        final ObjectFunctionModel<OmeaObjectId, ?> lastName = attribute("lastName");
        content.add("title", attribute("login"));
        // NameFunction reuses the transfer state of both name attributes and listens for their
        // changes, so the hint reloads and refreshes when either part does.
        @SuppressWarnings("serial")
        class NameFunction extends DynamicFunction<OmeaObjectId, String> {
            public NameFunction() {
                useAnotherTransfers(firstName);
                useAnotherTransfers(lastName);
                firstName.addObjectChangesListener(this);
                lastName.addObjectChangesListener(this);
            }
            public ObjectSpace getParameterSpace() {
                return DesignerUsers.this.space();
            }
            public ObjectSpace getResultSpace() {
                return Spaces.string();
            }
            public String getResult(OmeaObjectId object)
                    throws ResultUnavailableException {
                String _firstName = (String) firstName.getResult(object);
                String _lastName = (String) lastName.getResult(object);
                // Empty parts are dropped: first "a" with an empty last name gives "a", both
                // filled gives "a b" with one space, and both empty gives null.
                if (JavaUtils.isEmpty(_firstName) && JavaUtils.isEmpty(_lastName))
                    return null;
                else if (JavaUtils.isEmpty(_firstName))
                    return _lastName;
                else if (JavaUtils.isEmpty(_lastName))
                    return _firstName;
                else
                    return _firstName + ' ' + _lastName;
            }
        }
        content.add("hint", new NameFunction());
        return content;
    }
    
    public DefaultPresentation<OmeaObjectId> createPresentation(boolean internal) {
        return null;
    }
    
    /**
     * Cached by getList and built from environment().designerUsers.all() on the first call.
     */
    private ObjectListModel<OmeaObjectId> list = null;
    
    public ObjectListModel<OmeaObjectId> getList() {
        if (list == null)
            list = new SetBasedListModel(environment().designerUsers.all(), attribute("login"), 
            Comparators.default_ascending);
        return list;
    }
    
}
