/*
 * Builds Swing choice buttons, popup proxies and table cell editors that open pooled selection
 * frames for an Omea environment, and adds common form fields. The first time an environment is
 * seen, getPoolName gives it a unique prefix and registers four window pools under it: types,
 * pages, objects and mime types. Callers pass an id that is appended to that prefix, so the id
 * picks one of those pools. A static workspace listener unregisters the pools and drops the cached
 * prefix when a session is removed. The shared state is poolCache and contextCounter.
 */
package solvitix.util;

import java.awt.Component;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.ListModel;
import javax.swing.table.TableCellEditor;

import solvitix.main.Navigation;
import solvitix.select.CategorizedSelectionFrame;
import solvitix.select.EditableListSelectionFrame;
import solvitix.select.PalioTypeSelectionFrame;
import solvitix.types.palio.PalioEnvironment;

import palio.application.gui.FormUtils;
import palio.application.gui.SelectionFrame;
import palio.application.session.CommonsSession;
import palio.application.session.OmeaEnvironment;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.delegate.Getter;
import torn.delegate.SelectionDelegate;
import torn.dynamic.Dynamic;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupHandler;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.gui.input.InputDialog;
import torn.gui.input.InputElement;
import torn.gui.input.InputElements;
import torn.gui.input.InputValidator;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;
import torn.util.GenericActionListener;

public class Shared{

	/**
	 * Adapts one form field to the delegate/getter pair. A selection is written back as a user
	 * edit, and the getter supplies the field's current value so the frame opens with it
	 * preselected.
	 */
	public static Component createChoiceButton(final OmeaEnvironment context, final Object id, final Form form, final Object fieldId) {

		// One object implements both interfaces, so the same handler is passed twice below.
		class Handler implements SelectionDelegate, Getter {
			public void objectSelected(Object object) {
				form.setFieldAsUser(fieldId, object);
			}
			public Object get() {
				return form.getField(fieldId);
			}
		}

		Handler handler = new Handler();

		return createChoiceButton(context, id, handler, handler);
	}

	/**
	 * Frames come from a pool shared by every button with the same pool name. prepareWindow
	 * therefore rewires the handed-out frame to this button's delegate, current value, parent and
	 * position.
	 */
	public static Component createChoiceButton(final OmeaEnvironment context, final Object id, final SelectionDelegate selectionDelegate, final Getter selectedElementGetter) {
		final JButton choiceButton = new JButton("...");
		// Keeps a mouse click on the button from taking focus away from the form field.
		choiceButton.setRequestFocusEnabled(false);

		WindowPopupProxy proxy = WindowPopupManager.poolWindows(getPoolName(context, id), new WindowPopupHandler() {
			public void prepareWindow(Window _selectionFrame) {
				SelectionFrame selectionFrame = (SelectionFrame) _selectionFrame;

				// pass some method calls to the selection frame
				selectionFrame.setSelectionDelegate(selectionDelegate);
				// The value is read when the frame is prepared, not when the button is created, so
				// the frame reflects the field's latest value.
				selectionFrame.setSelectedObject(selectedElementGetter.get());
				selectionFrame.setParentFrameFromComponent(choiceButton);
				GUIUtils.centerOn(selectionFrame, choiceButton);
			}
		});

		// The proxy method is named by a string, so renaming popupWindow would only fail when the
		// button is clicked.
		choiceButton.addActionListener(new GenericActionListener(proxy, "popupWindow"));

		return choiceButton;
	}

	/**
	 * containerId is also used as the pool id for the choice button, so it should be one of the
	 * registered pool suffixes. For "objects" or "pages", a hyperlink to OBJECT_MANAGER is added
	 * first.
	 */
	public static void addChoiceField(PalioEnvironment context, StandardForm form, String fieldId, String description, String containerId, boolean notNull) {
		if("objects".equals(containerId) || "pages".equals(containerId))
			Navigation.hyperlink(form, context.getSession(), "OBJECT_MANAGER" , fieldId);
		OmeaObjectSetModel model = context.getType(containerId).all();
		OmeaPool pool = context.pool(containerId);
		OmeaContentModel content = context.createDefaultContent(model);
		SetBasedListModel list;
		// The types pool is sorted by its title slot. Other pools sort by "code" if the pool has
		// that attribute, otherwise by "name", in ascending order.
		if(pool.getId().equals("types"))
			list = new SetBasedListModel(model,content.extractSlot("title"), Comparators.default_ascending);
		else
			list = new SetBasedListModel(model, context.getType(pool).attribute(pool.isAttribute("code") ? "code" : "name"), Comparators.default_ascending);
		ListModel listModel = SwingModels.createList(list, content);
		FormUtils.addChoiceField(form, fieldId, description,notNull,listModel, createChoiceButton(context, containerId, form, fieldId));//dobry form renderer
		form.setRendererForField(fieldId,context.cachedGlobalListRenderer()); // ListRenderer na liste
	}

	/**
	 * Both fields are required. Name is limited to 100 characters and code to 256, each through a
	 * separate validator.
	 */
	public static void addNameAndCodeFields(StandardForm form) {
		form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
		form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);

		form.addFieldValidator("name", FieldValidators.notNull());
		form.addFieldValidator("code", FieldValidators.notNull());
		form.addFieldValidator("name", FieldValidators.maxChars(100));
		form.addFieldValidator("code", FieldValidators.maxChars(256));
	}

    /**
     * The pool is requested with no prepare handler, so frames reach the editor without a
     * delegate, preselection or position being set here.
     */
    public static TableCellEditor createPopupCellEditor(OmeaEnvironment context, Object id) {
        return new SelectionFramePopupCellEditor(WindowPopupManager.poolWindows(getPoolName(context, id), null));
    }


    
    /**
     * Same pool lookup as the choice button, but with no preselected object, and the frame is
     * centered on the given parent.
     */
    public static WindowPopupProxy getSelectionFramePopupProxy(final OmeaEnvironment context, final Object id, final Component parent, final SelectionDelegate selectionDelegate) {
        return WindowPopupManager.poolWindows(getPoolName(context, id), new WindowPopupHandler() {
            public void prepareWindow(Window _selectionFrame) {
                SelectionFrame selectionFrame = (SelectionFrame) _selectionFrame;

                // pass some method calls to the selection frame
                selectionFrame.setSelectionDelegate(selectionDelegate);
                selectionFrame.setParentFrameFromComponent(parent);
                GUIUtils.centerOn(selectionFrame, parent);
            }
        });
    }
    
    /**
     * Selection frame over the editable "mime types" list. New items and edits go through a dialog
     * with name and value fields.
     */
    public static class MIMETypeSelectionFrame extends EditableListSelectionFrame {

		public MIMETypeSelectionFrame(OmeaEnvironment context, String itemType) {
			super(context, itemType, Language.getText("mime-type.select"));
		}

		private Form createMIMETypeEditForm() {
			StandardForm form = new StandardForm();
			form.addStringField("name", CommonsLanguage.getText("generics.name"), 8);
			form.addStringField("value", Language.getText("mime-type.value"), 8);
			form.setDefaultField("name");

			return form;
		}

		/**
		 * Shows an error and returns false when either field is null, so the dialog input is not
		 * accepted until both are filled.
		 */
		private InputValidator createValidator(final Form form) {
			return new InputValidator() {

				public boolean validate(InputElement element) {
					if(form.getField("name") == null || form.getField("value") == null) {
						Messages.showErrorMessage(Language.getText("mime-type.fill-both-fields"));
						return false;
					}

					return true;
				}

			};
		}

		/**
		 * Returns null when the dialog yields null. Otherwise a transitory object is created in
		 * the shared local context and made permanent before its attributes are set.
		 */
		protected OmeaObjectId createNewItem() throws OmeaException {

			Form form = createMIMETypeEditForm();
			if(InputDialog.getUserInput(this, Language.getText("mime-type.new"), InputElements.createFormInput(form), createValidator(form)) == null)
				return null;

			OmeaObject mime = context.sharedLocalContext().newTransitoryObject(Queries.all(context.pool("mime types")));
			mime.makePermanent();
			mime.setAttribute("name", form.getField("name"));
			mime.setAttribute("value", form.getField("value"));
			
			return mime.getId();
		}

		/**
		 * Current values are read through context() to fill the form, but changes are written to
		 * the editable copy from sharedLocalContext().
		 */
		protected OmeaObjectId editItem(OmeaObjectId oid) throws OmeaException {

			Form form = createMIMETypeEditForm();
			OmeaObject item = context.context().get(oid);
			form.setField("name", item.getAttribute("name"));
			form.setField("value", item.getAttribute("value"));

			if(InputDialog.getUserInput(this, Language.getText("mime-type.edit"), InputElements.createFormInput(form), createValidator(form)) == null)
				return null;

			item = context.sharedLocalContext().getEditable(oid);
			item.setAttribute("name", form.getField("name"));
			item.setAttribute("value", form.getField("value"));

			return item.getId();
		}
    }
    
    /**
     * Maps each environment to its pool-name prefix. It is static and unsynchronized, so it is
     * shared by every caller of this class.
     */
    private static final HashMap poolCache = new HashMap(); // maps contexts with window pool names
    /**
     * Only ever incremented, so a removed session's prefix number is never handed out again.
     */
    private static int contextCounter = 0;

	static {
		WorkspaceManager.addWorkspaceListener(new WorkspaceListener() {
			public void sessionAdded(CommonsSession context) {
			}

			// Unregisters the four pools before dropping the cache entry, so a later lookup for
			// the same object would register a new prefix.
			public void sessionRemoved(CommonsSession _context) {
				String name = (String) poolCache.get(_context);
				if(name != null) {
					unregisterWindowPools(name);
					poolCache.remove(_context);
				}
			}

			public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
			}
		});
	}

    /**
     * Example: the first environment with id "types" gets the prefix "context#0:", its pools are
     * registered and the call returns "context#0:types". The next new environment gets
     * "context#1:".
     */
    private static String getPoolName(OmeaEnvironment context, Object id) {
        String name = (String) poolCache.get(context);
        if(name == null) {
            name = "context#" + contextCounter++ + ':';
            poolCache.put(context, name);
            registerWindowPools(context, name);
        }
        return name + id;
    }
    
    /**
     * Each factory gets the frame class and an argument array matching one of its constructors,
     * such as MIMETypeSelectionFrame(context, "mime types").
     */
    private static void registerWindowPools(OmeaEnvironment context, String name) {
        // instantiates selection frames
        WindowPopupManager.registerWindowPool(name + "types", Dynamic.factory(PalioTypeSelectionFrame.class, new Object[]{context}));
        WindowPopupManager.registerWindowPool(name + "pages", Dynamic.factory(CategorizedSelectionFrame.class, new Object[]{context, "pages"}));
        WindowPopupManager.registerWindowPool(name + "objects", Dynamic.factory(CategorizedSelectionFrame.class, new Object[]{context, "objects"}));
        WindowPopupManager.registerWindowPool(name + "mime types", Dynamic.factory(MIMETypeSelectionFrame.class, new Object[]{context, "mime types"}));
    }
    
	/**
	 * The suffixes here must match those registered in registerWindowPools, or pools would stay
	 * registered after their session is gone.
	 */
	private static void unregisterWindowPools(String name) {
        WindowPopupManager.unregisterWindowPool(name + "types");
        WindowPopupManager.unregisterWindowPool(name + "pages");
        WindowPopupManager.unregisterWindowPool(name + "objects");
        WindowPopupManager.unregisterWindowPool(name + "mime types");
	}
}
