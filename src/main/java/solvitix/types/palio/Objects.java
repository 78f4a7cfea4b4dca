/*
 * Defines how the designer handles the "objects" pool: how its entries appear in tree and table
 * views, and which forms and actions create and edit them. The listing pieces show the code as
 * title and the name as info. They add a flag for an object that serves as a page body or is
 * referenced by a task, and a hint built from the raw id. Every inner action delegates its field
 * layout to the shared createForm, which picks fields by an integer type constant. The create
 * actions prefill the code from the chain of parent folders and, on save, link the new object to
 * that parent through its "type" reference.
 */
package solvitix.types.palio;

import java.awt.Component;

import solvitix.gui.actions.CreateOmeaByFormAction;
import solvitix.gui.actions.EditOmeaByFormAction;
import solvitix.types.palio.extra.CodePriorityManager;
import solvitix.util.Language;
import solvitix.util.PalioUtils;
import solvitix.util.Shared;

import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;
import palio.services.designer.PalioMetaData;

import torn.gui.form.FieldValidators;
import torn.gui.form.FormAdapter;
import torn.gui.form.FormEvent;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.AffinityFeature;
import torn.omea.gui.functions.ChoiceFunction;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;

public class Objects extends PalioType {

	//--------------------------------------------------------------------------
	// types of !java from GUI
	//--------------------------------------------------------------------------
	public static final int GENERAL_OBJECT = 0;
	/**
	 * These are the values for createForm's type argument. Only GENERAL_OBJECT gets the
	 * object-type chooser, and only JPALIO_CLASSIC and GENERAL_OBJECT get the compression switch.
	 */
	public static final int JPALIO_CLASSIC = 1;
	public static final int GROOVY_SCRIPT = 2;
	public static final int GROOVY_CLASS = 3;

	public Objects(PalioEnvironment env) {
		super(env, "objects");
	}

	@Override
	public ObjectContentModel<OmeaObjectId> createContent(boolean tree) {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", PalioEnvironment.icon_objects);
		// The flag nests two choices. The page icon is used when some page has this object as its
		// body; otherwise the task icon when a task references it; otherwise the empty icon. An
		// object that is both therefore shows only the page icon.
		content.add("flag", new ChoiceFunction(new AffinityFeature(environment().pageBodies()), PalioEnvironment.icon_page,
				new ChoiceFunction(new AffinityFeature(environment().taskObjects()), PalioEnvironment.icon_task,
						PalioEnvironment.icon_empty)));
		content.add("title", attribute("code"));
		content.add("info", attribute("name"));
		final ObjectFunctionModel<OmeaObjectId, ?> description = attribute("description");
		content.add("hint", new StaticFunction(space(), Spaces.string()) {
			@Override
			public Object getResult(Object object) throws ResultUnavailableException {
				String _description = (String) description.getResult((OmeaObjectId) object);
				// The id is cast to SimplePool.Id to read its raw key, so this hint assumes every
				// id in this space is of that class. Example: key 42 with description "Login form"
				// gives "ID: 42. Login form", while a description that JavaUtils.isEmpty reports
				// as empty gives just "ID: 42".
				Object key = ((SimplePool.Id) object).getKey();
				return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
			}
		});
		return content;
	}

	@Override
	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
		DefaultPresentation<OmeaObjectId> content = new DefaultPresentation<OmeaObjectId>(space());
		content.setIcon(PalioEnvironment.icon_objects);
		content.setFlag(new ChoiceFunction(new AffinityFeature(environment().pageBodies()), PalioEnvironment.icon_page,
				new ChoiceFunction(new AffinityFeature(environment().taskObjects()), PalioEnvironment.icon_task, PalioEnvironment.icon_empty)));
		// Unlike createContent, which fixes code as title and name as info, the presentation hands
		// both attributes to CodePriorityManager to arrange.
		CodePriorityManager.install(content, attribute("name", String.class), attribute("code", String.class));
		final ObjectFunctionModel<OmeaObjectId, ?> description = attribute("description");
		content.setHint(new StaticFunction<OmeaObjectId, String>(space(), Spaces.string()) {
			@Override
			public String getResult(OmeaObjectId object) throws ResultUnavailableException {
				String _description = (String) description.getResult(object);
				Object key = ((SimplePool.Id) object).getKey();
				return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
			}
		});
		return content;
	}

	public class EditObjectAction extends EditOmeaByFormAction {

		public EditObjectAction(Component parent) {
			super(Objects.this, parent);
		}

		@Override
		protected void createForm(StandardForm form) {
			// Editing uses the same general layout as CreateObjectAction, including name and code,
			// so both forms carry identical field names.
			Objects.this.createForm(form, GENERAL_OBJECT, false);
		}
	}

	public class CreateObjectAction extends CreateOmeaByFormAction {

		/**
		 * The caller sets this before the form opens. It seeds the code prefix in setupFrame and
		 * becomes the saved object's "type" reference; null gives an empty prefix and a null type.
		 */
		private OmeaObjectId parent;

		public CreateObjectAction(Component parent) {
			super(Objects.this, parent, new Property("SmallIcon", ResourceManager.getIcon("cool/objects.gif")));
		}

		public void setParent(OmeaObjectId parent) {
			this.parent = parent;
		}

		@Override
		protected boolean setupFrame(StandardForm form) throws OmeaException {

			//'guess' code from parent
			OmeaObjectId type = parent;
			StringBuffer buffer = new StringBuffer(256);
			// Walks up the parent chain, putting each code and a dot in front of what is already
			// there. Example: parent "forms" whose own parent is "app" gives "forms." and then
			// "app.forms.". The trailing dot is left for the user to append the object's own name.
			while (type != null) {
				OmeaObject object = Objects.this.context().get(type);
				buffer.insert(0, '.').insert(0, object.getAttribute("code"));
				type = object.getReference("parent");
			}
			form.setField("code", buffer.toString());
			// Compression starts switched on. The listener in createForm keeps the field enabled
			// only while the jPalio classic type is chosen.
			form.setField("compression", Boolean.TRUE);

			//try to default to jpalio
			if (Objects.this.environment().objectTypes.all().contains(ObjectTypes.jPalioClassicId)) {
				form.setField("object-type", ObjectTypes.jPalioClassicId);
			}

			return true;
		}

		@Override
		protected void createForm(StandardForm form) {
			Objects.this.createForm(form, GENERAL_OBJECT, false);
		}

		@Override
		protected void performExtraAction(BOLikeContext context, OmeaObject object, StandardForm form) throws OmeaException {
			// Runs while the new object is being saved, attaching it to the folder it was created
			// under.
			object.setReference("type", parent);
		}
	}

	public void createForm(StandardForm form, int type, boolean skipNameAndCode) {
		if (type == GENERAL_OBJECT) {
			environment().objectTypes.addChoiceField(form, "object-type", Language.getText("objects.object-type"));
			// This runs on every data change, so the compression field is disabled for any object
			// type other than jPalio classic, including when no type is chosen.
			form.addFormListener(new FormAdapter() {
				@Override
				public void dataChanged(FormEvent e) {
					OmeaObjectId objectType = (OmeaObjectId) form.getField("object-type");
					form.setFieldEnabled("compression", objectType != null && objectType.equals(ObjectTypes.jPalioClassicId));
				}
			});
		}

		// The skip flag lets a combined form that already holds name and code fields reuse this
		// layout without adding them a second time.
		if (!skipNameAndCode) {
			Shared.addNameAndCodeFields(form);
		}
		form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1152);
		if (type == JPALIO_CLASSIC || type == GENERAL_OBJECT) {
			form.addYesNoField("compression", Language.getText("objects.compression"));
		}

		// The 1000-character description limit applies to every type value.
		form.addFieldValidator("description", FieldValidators.maxChars(1000));
		if (type == GENERAL_OBJECT) {
			form.addFieldValidator("object-type", FieldValidators.notNull());
		}
	}

	public class CreateGroovyClassAction extends CreateOmeaByFormAction {

		private OmeaObjectId parent;

		public CreateGroovyClassAction(Component parent) {
			super(Objects.this, parent, new Property("SmallIcon", ResourceManager.getIcon("cool/objects.gif")));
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
				OmeaObject object = Objects.this.context().get(type);
				buffer.insert(0, '.').insert(0, object.getAttribute("code"));
				type = object.getReference("parent");
			}
			form.setField("code", buffer.toString());

			return true;
		}

		@Override
		protected void createForm(StandardForm form) {
			// Groovy classes get neither the object-type chooser nor the compression switch;
			// performExtraAction fixes their object type instead.
			Objects.this.createForm(form, GROOVY_CLASS, false);
		}

		@Override
		protected void performExtraAction(BOLikeContext context, OmeaObject object, StandardForm form) throws OmeaException {
			// Builds a source skeleton from the entered code. PalioUtils.getPackage supplies the
			// package line, which is omitted when it returns empty, and PalioUtils.getName
			// supplies the class name, with imports of palio and palio.modules in between.
			StringBuilder builder = new StringBuilder(256);
			String code = (String) form.getField("code");
			String _package = PalioUtils.getPackage(code);
			if (!JavaUtils.isEmpty(_package)) {
				builder.append("package ").append(_package).append(";\n\n");
			}
			builder.append("import palio.*;\n");
			builder.append("import palio.modules.*;\n");
			builder.append('\n');
			builder.append("public class ").append(PalioUtils.getName(code)).append(" {\n\n}");
			object.setReference("type", parent);
			// The object type is taken from the meta data entry with id 101 rather than from a
			// form choice.
			object.setReference("object-type", PalioMetaData.objectTypes().getObjectId(new Long(101)));
			// Changes are committed before the "tag" reference is read back through context.get.
			// The skeleton is then written as "content" into an editable copy of that tag object.
			context.commitChanges();
			OmeaObject tag = context.getEditable(context.get(object.getId()).getReference("tag"));
			tag.setAttribute("content", builder.toString());
		}
	}

}
