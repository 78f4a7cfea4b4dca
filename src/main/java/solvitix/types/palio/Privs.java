/*
 * Supplies the list content, presentation and create/edit form actions for objects of the "privs"
 * type, each shown with a key icon, its name, code and description. Both actions build their form
 * through the shared private createForm, so they show the same fields and validation. Creating
 * needs setParent called first, because the create action reads that stored parent in two places:
 * to prefill the code field from the chain of parent objects, and to link the new object to it.
 */
package solvitix.types.palio;

import java.awt.Component;

import solvitix.gui.actions.CreateOmeaByFormAction;
import solvitix.gui.actions.EditOmeaByFormAction;
import solvitix.types.palio.extra.CodePriorityManager;
import solvitix.util.Shared;

import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;

import torn.gui.form.FieldValidators;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;

public class Privs extends PalioType {

    /* CONSTRUCTOR */

    public Privs(PalioEnvironment environment) {
        super(environment, "privs");
    }

    /* PRESENTATION */

    public ObjectContentModel<OmeaObjectId> createContent(boolean tree) {
        DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
        content.add("icon", Functions.fixed(ResourceManager.getIcon("cool/key.gif")));
        content.add("title", attribute("name"));
        content.add("code", attribute("code"));
        content.add("hint", attribute("description"));
        return content;
    }

    public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
        DefaultPresentation<OmeaObjectId> content = new DefaultPresentation<OmeaObjectId>(space());
        content.setIcon(PalioEnvironment.icon_key);
        // The name and code attributes are both handed to CodePriorityManager, which sets up how
        // the presentation labels each object.
        CodePriorityManager.install(
            content,
            attribute("name", String.class),
            attribute("code", String.class)
        );
        
        // The description function is fetched once here and captured by the hint function below,
        // which calls it for each object.
        final ObjectFunctionModel<OmeaObjectId, ?> description = attribute("description");
        content.setHint(
    		new StaticFunction(space(), Spaces.string()) {
    			public Object getResult(Object object) throws ResultUnavailableException {
    				String _description = (String) description.getResult((OmeaObjectId) object);
    				
    				// The cast requires every id in this type's space to be a SimplePool.Id; its
    				// key is the number printed after "ID: ".
    				Object key = ((SimplePool.Id) object).getKey();
    				// An empty description gives just "ID: 7"; otherwise the description is
    				// appended, e.g. "ID: 7. Full access".
    				return
    					JavaUtils.isEmpty(_description)
    						? "ID: " + key
    						: "ID: " + key + ". " + _description;
    			}
    		}
        );
        return content;
    }

    /* Create Priv */

    public class CreatePrivAction extends CreateOmeaByFormAction {

        /* CONSTRUCTOR */

        public CreatePrivAction(Component parent) {
            super(Privs.this, parent, new Property("SmallIcon", ResourceManager.getIcon("cool/key.gif")));
        }

        /* PARENT */
        
        private OmeaObjectId parent;
        
        /**
         * Call this before the action runs. With null, the code field gets an empty prefix and the
         * new object gets a null "type" reference.
         */
        public void setParent(OmeaObjectId parent) { this.parent = parent;  }

        /* OVERWRITTEN METHODS */

        protected boolean setupFrame(StandardForm form) throws OmeaException {
            // builds the dotted code prefix from the codes of all ancestors
        	OmeaObjectId type = parent;
        	
        	StringBuffer buffer = new StringBuffer(256);
        	
        	while(type != null) {
				OmeaObject object = Privs.this.context().get(type);
				// Each ancestor's code is prepended together with a dot. Parent "users" gives
				// "users.", and its parent "sys" then turns that into "sys.users.", so the prefill
				// ends with a dot and the user types the last segment.
				buffer
					.insert(0, '.')
					.insert(0, object.getAttribute("code"));
				
				// Moves one level up through the "parent" reference; the loop ends when that
				// reference is null.
				type = object.getReference("parent");
        	}
        	
            form.setField("code", buffer.toString());
        	
            return true;
        }
        
        protected void createForm(StandardForm form) {
            Privs.this.createForm(form);
        }

        protected void performExtraAction(BOLikeContext context, OmeaObject object, StandardForm form) throws OmeaException {
        	// Links the newly created object to the id given to setParent, through its "type"
        	// reference.
        	object.setReference("type", parent);
        }
    }

    /* Edit Priv */

    public class EditPrivAction extends EditOmeaByFormAction {

        /* CONSTRUCTOR */

        public EditPrivAction(Component parent) {
            super(Privs.this, parent);
        }

        /* OVERWRITTEN METHODS */

        protected void createForm(StandardForm form) {
            Privs.this.createForm(form);
        }
    }

    /* direct form creation */

    private void createForm(StandardForm form) {
        // The name and code fields come from the shared helper, followed by a six-row description
        // area.
        Shared.addNameAndCodeFields(form);
        form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1168);
        form.addBevelSeparator();
        // The validator rejects descriptions longer than 1000 characters.
        form.addFieldValidator("description", FieldValidators.maxChars(1000));
    }
}
