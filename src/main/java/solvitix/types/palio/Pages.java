/*
 * Defines how the "pages" pool is listed and edited in the designer, and adds actions that act on
 * a selected page. The listing pieces show code and name with the page icon and an id hint. The
 * create and edit actions share the private createForm. CreatePageWithObjectAction stacks that
 * layout with the Objects form, so a single dialog creates a general object plus a page whose body
 * is that object, in one commit. GoToBodyOrHeaderAction and SetAsDefaultPage receive the current
 * item through setItem, which also sets whether they are enabled, and actionPerformed then works
 * on that item.
 */
package solvitix.types.palio;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import solvitix.gui.actions.CreateOmeaByFormAction;
import solvitix.gui.actions.EditOmeaByFormAction;
import solvitix.gui.actions.FormBasedAction;
import solvitix.types.palio.extra.CodePriorityManager;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.util.BOLikeContext;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;

import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.selectors.Selector;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

public class Pages extends PalioType {

	public Pages(PalioEnvironment env) {
		super(env, "pages");
	}

	@Override
	public ObjectContentModel<OmeaObjectId> createContent(boolean tree) {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", PalioEnvironment.icon_page);
		content.add("title", attribute("code"));
		content.add("info", attribute("name"));
		final ObjectFunctionModel<OmeaObjectId, ?> description = attribute("description");
		content.add("hint", new StaticFunction(space(), Spaces.string()) {
			@Override
			public Object getResult(Object object) throws ResultUnavailableException {
				String _description = (String) description.getResult((OmeaObjectId) object);
				// As in Objects, the id must be a SimplePool.Id. Key 7 gives "ID: 7", or "ID: 7.
				// Main page" when a description is present.
				Object key = ((SimplePool.Id) object).getKey();
				return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
			}
		});
		return content;
	}

	@Override
	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
		DefaultPresentation<OmeaObjectId> content = new DefaultPresentation<OmeaObjectId>(space());
		content.setIcon(PalioEnvironment.icon_page);
		// Name and code go to CodePriorityManager. Unlike the Objects presentation, no flag icon
		// is set.
		CodePriorityManager.install(content, attribute("name", String.class), attribute("code", String.class));
		final ObjectFunctionModel<OmeaObjectId, ?> description = attribute("description");
		content.setHint(new StaticFunction(space(), Spaces.string()) {
			@Override
			public Object getResult(Object object) throws ResultUnavailableException {
				String _description = (String) description.getResult((OmeaObjectId) object);
				Object key = ((SimplePool.Id) object).getKey();
				return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
			}
		});
		return content;
	}

	// Actions
	public class GoToBodyOrHeaderAction extends AbstractAction {

		private OmeaObjectId item;
		private final Selector selector;
		/**
		 * Decides which reference is followed: true means "header" and false means "body". It is
		 * fixed at construction.
		 */
		private final boolean header;

		public void setItem(OmeaObjectId item) {
			// The target is resolved here only to enable the action when the page has that
			// reference. A lookup error is reported and leaves the action disabled.
			this.item = item;
			OmeaObjectId target;
			try {
				target = Pages.this.context().get(item).getReference(header ? "header" : "body");
			} catch (OmeaException e) {
				Messages.showErrorMessage(e);
				target = null;
			}
			setEnabled(target != null);
		}

		public GoToBodyOrHeaderAction(Selector selector, boolean header) {
			this.selector = selector;
			this.header = header;
			putValue("SmallIcon", ResourceManager.getIcon("cool/objects.gif"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			OmeaObjectId target;
			try {
				// The reference is looked up again at click time rather than kept from setItem, so
				// the action follows it as it stands when clicked. A null target does nothing.
				target = Pages.this.context().get(item).getReference(header ? "header" : "body");
			} catch (OmeaException ex) {
				Messages.showErrorMessage(ex);
				target = null;
			}
			if (target != null) {
				try {
					selector.setSelectedItem(target);
				} catch (VetoException vetoed) {
					// selection change was refused; nothing to do
				}
			}
		}
	}

	public class EditPageAction extends EditOmeaByFormAction {

		public EditPageAction(Component parent) {
			super(Pages.this, parent);
		}

		@Override
		protected void createForm(StandardForm form) {
			// Editing uses the full layout, which includes the name, code and body fields.
			Pages.this.createForm(form, false);
		}
	}

	public class CreatePageAction extends CreateOmeaByFormAction {

		/**
		 * The caller sets this before the form opens. It seeds the code prefix and becomes the
		 * saved page's "type" reference.
		 */
		private OmeaObjectId parent;

		public CreatePageAction(Component parent) {
			super(Pages.this, parent, new Property("SmallIcon", ResourceManager.getIcon("cool/page.gif")));
		}

		public void setParent(OmeaObjectId parent) {
			this.parent = parent;
		}

		@Override
		protected boolean setupFrame(StandardForm form) throws OmeaException {

			//'guess' code from parent
			OmeaObjectId type = parent;
			StringBuffer buffer = new StringBuffer(256);
			// This is the same prefix walk as in the Objects create actions: each code from the
			// root down to the parent, each followed by a dot, for example "app.pages.".
			while (type != null) {
				OmeaObject object = Pages.this.context().get(type);
				buffer.insert(0, '.').insert(0, object.getAttribute("code"));
				type = object.getReference("parent");
			}
			form.setField("code", buffer.toString());
			return true;
		}

		@Override
		protected void createForm(StandardForm form) {
			Pages.this.createForm(form, false);
		}

		@Override
		protected void performExtraAction(BOLikeContext context, OmeaObject object, StandardForm form) throws OmeaException {
			// Attaches the saved page to the folder it was created under.
			object.setReference("type", parent);
		}
	}

	public class CreatePageWithObjectAction extends FormBasedAction {

		private OmeaObjectId parent;

		public CreatePageWithObjectAction(Component parent) {
			super(Pages.this.lang("creation-with-object"), Pages.this.lang("creation-with-object"), parent, new Property("SmallIcon", ResourceManager.getIcon("cool/page.gif")));
		}

		public void setParent(OmeaObjectId parent) {
			this.parent = parent;
		}

		@Override
		protected boolean setupFrame(StandardForm form) throws OmeaException {

			//'guess' code from parent
			OmeaObjectId type = parent;
			StringBuffer buffer = new StringBuffer(256);
			while (type != null) {
				OmeaObject object = Pages.this.context().get(type);
				buffer.insert(0, '.').insert(0, object.getAttribute("code"));
				type = object.getReference("parent");
			}
			form.setField("code", buffer.toString());
			// The compression and object-type defaults target the object half of the combined
			// dialog. Those fields exist because createForm below adds the Objects layout.
			form.setField("compression", Boolean.TRUE);

			//try to default to jpalio
			if (Pages.this.environment().objectTypes.all().contains(ObjectTypes.jPalioClassicId)) {
				form.setField("object-type", ObjectTypes.jPalioClassicId);
			}

			return true;
		}

		@Override
		protected void createForm(StandardForm form) {
			// Name and code are added once, at the top. The same form is exported into both the
			// page and the object, so the two records share these values.
			Shared.addNameAndCodeFields(form);

			form.addBevelHeader(Pages.this.lang("creation-with-object.page-details"));
			// The page half skips name, code and body. The body is not chosen here because it will
			// be the object created by this action.
			Pages.this.createForm(form, true);
			form.addBevelHeader(Pages.this.lang("creation-with-object.object-details"));
			Pages.this.environment().objects.createForm(form, Objects.GENERAL_OBJECT, true);
		}

		@Override
		protected void performAction(StandardForm form) throws OmeaException {
			// Both new records are staged in the environment's shared local context, so a single
			// commitChanges stores them together.
			final BOLikeContext context = Pages.this.environment().sharedLocalContext();

			try {
				OmeaObject newObject = context.newTransitoryObject(Queries.all(Pages.this.environment().objects.pool()));
				newObject.makePermanent();
				DataTransfer.exportDataToObject(newObject, form);
				newObject.setReference("type", parent);

				OmeaObject newPage = context.newTransitoryObject(Queries.all(Pages.this.pool()));
				newPage.makePermanent();
				DataTransfer.exportDataToObject(newPage, form);
				newPage.setReference("type", parent);
				// Points the page body at the object created above, using its id before anything
				// is committed.
				newPage.setReference("body", newObject.getId());
				context.commitChanges();
			} catch (OmeaException e) {
				// On failure, the shared context's pending changes are cancelled before the
				// exception is rethrown, so the error still reaches the caller.
				context.cancelChanges();
				throw e;
			}
		}
	}

	/**
	 * The combined dialog passes true. The header choice is always offered, but body only when the
	 * flag is false. Both choice fields list entries from the "objects" pool, and mimeType lists
	 * entries from "mime types".
	 */
	private void createForm(StandardForm form, boolean skipNameCodeAndBodyFiels) {
		if (!skipNameCodeAndBodyFiels) {
			Shared.addNameAndCodeFields(form);
		}
		Shared.addChoiceField(environment(), form, "mimeType", Language.getText("mime-type.title"), "mime types", false);
		Shared.addChoiceField(environment(), form, "header", Language.getText("pages.header"), "objects", false);
		if (!skipNameCodeAndBodyFiels) {
			Shared.addChoiceField(environment(), form, "body", Language.getText("pages.body"), "objects", false);
		}
		form.addYesNoField("protected", Language.getText("pages.protected"));
		form.addYesNoField("noChecksum", Language.getText("pages.noChecksum"));
		form.addYesNoField("binary", Language.getText("pages.binary"));
		form.addYesNoField("noRefresh", Language.getText("pages.noRefresh"));
	}

	public class SetAsDefaultPage extends AbstractAction {

		private OmeaObjectId item;

		public void setItem(OmeaObjectId item) {
			this.item = item;
			// Enabled only for SimplePool.Id items, because actionPerformed casts to that class
			// and reads the key as a Long.
			setEnabled(item instanceof SimplePool.Id);
		}

		public SetAsDefaultPage() {
			putValue("SmallIcon", ResourceManager.getIcon("cool/pages.gif"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Long defaultPageId = (Long) ((SimplePool.Id) item).getKey();
			try {
				Pages.this.environment().getSession().setDefaultPageId(defaultPageId);
				// The confirmation is parented to the event source when it is a Component, and
				// otherwise shown with a null parent.
				Messages.showInfoMessage(e.getSource() instanceof Component ? ((Component) e.getSource()) : null, Language.getText("pages.set-as-default-page.completed"));
			} catch (OmeaException ex) {
				Messages.showErrorMessage(ex);
			}
		}
	}
}
