/*
 * Builds the Swing views and edit forms for a tree of type records, each with a name, code,
 * description and optional parent reference. Content and presentation models supply the icon,
 * title, info, hint and parent slots, and the tree and list models built from them are created
 * once and then reused. createSelector puts the shared tree in a CommonTree with create, edit,
 * delete and refresh menus. createSelectorForDesignerUsers builds a separate tree that follows a
 * user chosen in another selector, marks that user's types with a teal folder and adds or removes
 * user-type pairs in background transactions.
 */
package solvitix.types.palio;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.gui.actions.CreateOmeaByFormAction;
import solvitix.gui.actions.EditOmeaByFormAction;
import solvitix.types.palio.extra.CodePriorityManager;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.ActionBuilder;
import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;
import palio.services.designer.PalioMetaData;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.ExtendedAction;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.AffinityFeature;
import torn.omea.gui.functions.ChoiceFunction;
import torn.omea.gui.functions.PathFunction;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.AccessedSetModel2;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * The "types" string passed to the superclass is the key this type is registered under; the
 * selector's action locale and form actions use the same key.
 */
public class Types extends PalioType {
   public Types(PalioEnvironment env) {
      super(env, "types");
   }

   /**
    * The query covers every object of this type's pool within the current context. The other
    * constructor arguments are passed exactly as written.
    */
   protected OmeaObjectSetModel createFullSet() {
      return new SimpleSetModel(context(), Queries.all(pool()),
         0,
         true,
         true
      );
   }

   /**
    * With tree true, title and info are the object's own name and code, because nesting already
    * shows the hierarchy. With tree false, each is a PathFunction over the object, its parent
    * reference and the attribute, so a flat list draws on the parent chain and not just the
    * object's own value.
    */
   @Override
   public DefaultContentModel<OmeaObjectId> createContent(boolean tree) {
      DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
      content.add("icon", PalioEnvironment.icon_folder);

      if (tree) {
         content.add("title", attribute("name"));
         content.add("info", attribute("code"));
      } else {
         OmeaIdFunction source = OmeaFunctions.self(pool());
         Reference parent = OmeaFunctions.reference("parent", source);
         content.add("title", generator().convert(new PathFunction(
            source,
            parent,
            OmeaFunctions.attribute("name", source)
         )));
         content.add("info", generator().convert(new PathFunction(
            source,
            parent,
            OmeaFunctions.attribute("code", source)
         )));
      }

      // Kept in a final local so the anonymous hint function below can read it.
      final ObjectFunctionModel<OmeaObjectId, ?> description = attribute("description");

      content.add("hint", new StaticFunction(
         space(),
         Spaces.string()
      ) {
         // The hint always starts with the pool key; the description is added only when it is not
         // empty. For example, key 42 with description "Docs" gives "ID: 42. Docs", and key 42
         // with a null or empty description gives "ID: 42". The cast assumes every id in this
         // space is a SimplePool.Id.
         public Object getResult(Object object) throws ResultUnavailableException {
            String _description = (String) (description.getResult((OmeaObjectId) object));
            Object key = ((SimplePool.Id) object).getKey();

            if (JavaUtils.isEmpty(_description)) {
               return "ID: " + key;
            } else {
               return "ID: " + key + ". " + _description;
            }
         }
      });

      // treeModel and createSelectorForDesignerUsers read this slot to place each type under its
      // parent.
      content.add("parent", reference("parent"));
      return content;
   }

   /**
    * Follows createContent's tree and list split, but builds typed String functions and hands them
    * to a presentation instead of named slots.
    */
   public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
      DefaultPresentation<OmeaObjectId> presentation = new DefaultPresentation<OmeaObjectId>(space());
      presentation.setIcon(PalioEnvironment.icon_folder);

      ObjectFunctionModel<OmeaObjectId, String> name;
      ObjectFunctionModel<OmeaObjectId, String> code;
      if (tree) {
         name = attribute("name", String.class);
         code = attribute("code", String.class);
      } else {
         OmeaIdFunction source = OmeaFunctions.self(pool());
         Reference parent = OmeaFunctions.reference("parent", source);
         name = generator().convert(new PathFunction(
            source,
            parent,
            OmeaFunctions.attribute("name", source)
         ), String.class);
         code = generator().convert(new PathFunction(
            source,
            parent,
            OmeaFunctions.attribute("code", source)
         ), String.class);
      }
      // The name and code functions chosen for this mode go to CodePriorityManager together with
      // the presentation. The icon and hint are set separately around this call.
      CodePriorityManager.install(presentation, name, code);

      final ObjectFunctionModel<OmeaObjectId, ?> description = attribute("description");

      presentation.setHint(new StaticFunction<OmeaObjectId, String>(
         space(),
         Spaces.string()
      ) {
         // Same hint rule as in createContent: "ID: key", plus ". description" only when the
         // description is not empty.
         public String getResult(OmeaObjectId object) throws ResultUnavailableException {
            String _description = (String) description.getResult(object);
            Object key = ((SimplePool.Id) object).getKey();

            if (JavaUtils.isEmpty(_description)) {
               return "ID: " + key;
            } else {
               return "ID: " + key + ". " + _description;
            }
         }
      });

      return presentation;
   }

   /**
    * Stays null until the first treeModel call and is reused after that, so every selector from
    * createSelector shares one tree model.
    */
   private ObjectTreeModel treeModel = null;

   public ObjectTreeModel treeModel() {
      if (treeModel == null) {
         OmeaObjectSetModel items = all();

         ObjectContentModel<OmeaObjectId> content = cachedContentForTree();
         // The parent slot sets the hierarchy, and siblings are ordered by title with
         // Comparators.comparable.
         treeModel = new SetBasedTreeModel(
            items,
            content.extractSlot("parent"),
            content.extractSlot("title"),
            Comparators.comparable
         );
      }
      return treeModel;
   }

   /**
    * Cached the same way as treeModel. addChoiceField and createComboBox both build their Swing
    * lists from it.
    */
   private ObjectListModel listModel = null;

   public ObjectListModel listModel() {
      if (listModel == null) {
         OmeaObjectSetModel items = all();
         ObjectContentModel<OmeaObjectId> content = cachedContentForList();
         // Uses the list content, so the titles sorted in ascending order are the parent-chain
         // titles and not just the bare names.
         listModel = new SetBasedListModel(
            items,
            content.extractSlot("title"),
            Comparators.default_ascending
         );
      }
      return listModel;
   }

   public Selector createSelector() {
      OmeaObjectSetModel items = all();
      ObjectTreeModel tree = treeModel();

      // Uses the same cached tree content that treeModel was built from, so the JTree renderer and
      // the model read the same slots.
      ObjectContentModel<OmeaObjectId> content = cachedContentForTree();

      CommonTree jTree = new CommonTree(
         tree,
         new ObjectChangesModel[]{content}
      );

      jTree.setShowsRootHandles(true);
      // Hiding the root and showing root handles makes top-level types (those with no parent)
      // appear as expandable first-level nodes.
      jTree.setRootVisible(false);

      // The preference defaults to true, so the tree is expanded after it is first shown unless
      // auto-expand has been turned off.
      if (GenericComponents.facilitiesPreferences.getBoolean("auto-expand-category-trees-enabled", true)) {
         GenericComponents.expandAllAfterFirstExposition(jTree, items);
      }
      jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[]{content}));

      // Transfers from the content and from the tree are merged, so a single border handles drag
      // and drop and showTransferErrors reports failures from both.
      ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[]{content, tree});

      TreeSelector selector = new TreeSelector(
         jTree,
         new ObjectTransferBorder(
            new JScrollPane(jTree),
            allTransfers
         ),
         tree,
         items
      );
      Messages.showTransferErrors(selector.getPane(), allTransfers);
      selector.setPopupHandler(GenericComponents.createShowElementHistoryPopupHandler(environment().getSession(), selector));

      DefaultActionLocale locale = new DefaultActionLocale("types");
      // The form factory calls createTypeForm by its name string. Renaming that method without
      // changing this string breaks the create and edit actions below.
      Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createTypeForm"));
      Action deleteAction = ActionBuilder.action_delete_selected(selector, environment(), locale);
      Action createAction = ActionBuilder.action_create_form(selector, "types", environment(), formFactory, locale);
      Action editAction = ActionBuilder.action_edit_form(selector, "types", environment(), formFactory, locale);

      // Create, delete and edit go in the top menu. The general menu holds only a refresh of the
      // full set.
      Object[] topActions = new Object[]{createAction, deleteAction, editAction};
      Object[] generalActions = new Object[]{ActionBuilder.defaultRefreshAction(items)};
      return MenuFactory.appendSmallTopMenu(selector, Language.getText("types.title"), topActions, generalActions);
   }

   /**
    * Builds the form used by the selector's create and edit actions. It has name, code and
    * description fields plus an optional parent choice. Name and code are required, and the
    * lengths are capped at 100, 256 and 1000 characters.
    */
   public Form createTypeForm() {
      StandardForm form = new StandardForm();
      form.addBevelSeparator();

      form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
      form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
      form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1152);

      form.addBevelSeparator();

      // notNull is false, so the parent may be left empty and the type is then a top-level node in
      // the tree.
      addChoiceField(
         form,
         "parent",
         Language.getText("types.parentType"),
         false
      );

      form.addBevelSeparator();
      // Only the left and right sides get padding (4 pixels each); top and bottom stay at 0.
      form.getPane().setBorder(new EmptyBorder(0, 4, 0, 4));

      form.addFieldValidator("code", FieldValidators.notNull());
      form.addFieldValidator("name", FieldValidators.notNull());

      form.addFieldValidator("name", FieldValidators.maxChars(100));
      form.addFieldValidator("code", FieldValidators.maxChars(256));
      form.addFieldValidator("description", FieldValidators.maxChars(1000));

      return form;
   }

   /**
    * Adds a choice field whose options come from the shared sorted listModel with list titles. It
    * also adds a choice button from Shared for the "types" key, and uses the environment's cached
    * list renderer so entries look the same as in other lists.
    */
   public void addChoiceField(StandardForm form, String fieldId, String description, boolean notNull) {
      ListModel listModel = SwingModels.createList(listModel(), cachedContentForList());

      FormUtils.addChoiceField(
         form,
         fieldId,
         description,
         notNull,
         listModel,
         Shared.createChoiceButton(environment(), "types", form, fieldId)
      );

      form.setRendererForField(fieldId, environment().cachedGlobalListRenderer());
   }

   /**
    * Wraps the same sorted list and renderer that addChoiceField uses in a standalone combo box.
    * Each call creates a new combo, but all of them share one listModel.
    */
   public JComboBox createComboBox() {
      ListModel listModel = SwingModels.createList(listModel(), cachedContentForList());
      JComboBox combo = new JComboBox(DataModels.createComboBoxModel(listModel));
      combo.setRenderer(environment().cachedGlobalListRenderer());
      return combo;
   }

   /**
    * Creates a type under a preset parent. Call setParent before the action runs; if it is never
    * called, performExtraAction writes a null parent reference.
    */
   public class CreateTypeAction extends CreateOmeaByFormAction {
      private OmeaObjectId parent;

      /**
       * This parent argument is the Swing component passed to the superclass, not the OmeaObjectId
       * parent field.
       */
      public CreateTypeAction(Component parent) {
         super(
            Types.this,
            parent,
            new Property("SmallIcon", ResourceManager.getIcon("small/folder.gif"))
         );
      }

      public void setParent(OmeaObjectId parent) {
         this.parent = parent;
      }

      @Override
      protected void createForm(StandardForm form) {
         Types.this.createForm(form);
      }

      @Override
      protected void performExtraAction(BOLikeContext context, OmeaObject object, StandardForm form) throws OmeaException {
         // Runs as part of the create, after the form values are applied, and links the new object
         // to the id stored by setParent.
         object.setReference("parent", parent);
      }
   }

   /**
    * Same fields and validators as createTypeForm, but with no leading separator and no parent
    * choice. The inner create and edit actions therefore never let the user change the parent; for
    * new types it comes only from setParent.
    */
   private void createForm(StandardForm form) {
      form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
      form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
      form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1152);

      form.addBevelSeparator();
      form.getPane().setBorder(new EmptyBorder(0, 4, 0, 4));

      form.addFieldValidator("code", FieldValidators.notNull());
      form.addFieldValidator("name", FieldValidators.notNull());

      form.addFieldValidator("name", FieldValidators.maxChars(100));
      form.addFieldValidator("code", FieldValidators.maxChars(256));
      form.addFieldValidator("description", FieldValidators.maxChars(1000));
   }

   /**
    * Edits name, code and description with the shared private form. The parent reference cannot be
    * changed here.
    */
   public class EditTypeAction extends EditOmeaByFormAction {
      public EditTypeAction(Component parent) {
         super(Types.this, parent);
      }

      @Override
      protected void createForm(StandardForm form) {
         Types.this.createForm(form);
      }
   }

   /**
    * Builds its own content and tree instead of the cached ones, because the icon slot here
    * depends on the user selected in userSelector. The cached models shared by createSelector are
    * left untouched.
    */
   public Selector createSelectorForDesignerUsers(Selector userSelector) {
      OmeaObjectSetModel items = all();

      DefaultContentModel<OmeaObjectId> content = createContent(true);

      // Queries.none makes the pair set start empty, so no type is marked until a user is
      // selected. accessedTypes then holds the types reached through the "type" reference of the
      // filtered pairs.
      final SimpleSetModel pairs = new SimpleSetModel(context(), Queries.none(PalioMetaData.designerUsersTypes()));
      final OmeaObjectSetModel accessedTypes = new AccessedSetModel2(pairs, "type");

      userSelector.addObjectSelectionListener(
         new SelectedObjectListener() {
            // A non-null selection narrows the pairs to those whose "user" reference is that user.
            // Clearing the selection empties the filter, so every type shows the plain folder
            // again.
            public void selectedObjectChanged(Object previous, Object next) {
               OmeaObjectId id = (OmeaObjectId) next;
               if (id != null) {
                  pairs.setFilter(Queries.refAccess(pairs.getPool(), "user", id));
               } else {
                  pairs.setEmptyFilter();
               }
            }
         }
      );

      // A type that is in accessedTypes (linked to the selected user) gets the teal folder; any
      // other type gets the plain folder.
      content.add("icon",
         new ChoiceFunction(
            new AffinityFeature(accessedTypes),
            PalioEnvironment.icon_folder_teal,
            PalioEnvironment.icon_folder
         )
      );

      ObjectTreeModel tree = new SetBasedTreeModel(
         items,
         content.extractSlot("parent"),
         content.extractSlot("title"),
         Comparators.comparable
      );

      CommonTree jTree = new CommonTree(
         tree,
         new ObjectChangesModel[]{content}
      );

      jTree.setShowsRootHandles(true);
      jTree.setRootVisible(false);

      jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[]{content}));

      ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[]{content, tree});

      final TreeSelector typeSelector = new TreeSelector(
         jTree,
         new ObjectTransferBorder(
            new JScrollPane(jTree),
            allTransfers
         ),
         tree,
         items
      );
      Messages.showTransferErrors(typeSelector.getPane(), allTransfers);

      final Action action_create = new ExtendedAction(
         Language.getText("designer-users-types.add"),
         new Property(Action.SHORT_DESCRIPTION, Language.getText("designer-users-types.add-description")),
         new Property("MenuItemIcon", ResourceManager.getIcon("small/folder-teal.gif")),
         new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/folder-teal.gif"))
      ) {
         // Does nothing unless both a user and a type are selected. The store work runs in a
         // MonitoredBackgroundProcess, not on the event thread.
         public void actionPerformed(ActionEvent e) {
            final OmeaObjectId user = (OmeaObjectId) userSelector.getSelectedItem();
            if (user == null) return;

            final OmeaObjectId type = (OmeaObjectId) typeSelector.getSelectedItem();
            if (type == null) return;

            new MonitoredBackgroundProcess(
               "Item creation process",
               false,
               typeSelector.getPane(),
               Language.getText("designer-users-types.add-please-wait")) {
               public void performProcess() {
                  // Each run uses its own transaction over this type's context. The listener only
                  // shows errors the context reports, and the finally block removes it so it does
                  // not stay attached after the run.
                  final TransactionContext context = new TransactionContext(Types.this.context());
                  final EditableContextListener listener = new EditableContextListener() {
                     public void stateChanged(EditableContext context) {
                     }

                     public void changesCanceled(EditableContext context) {
                     }

                     public void changesCommited(EditableContext context) {
                     }

                     public void errorOccured(EditableContext context, OmeaException ex) {
                        Messages.showErrorMessage(ex);
                     }

                     public void objectChanged(EditableContext context, OmeaObjectId id) {
                     }
                  };
                  context.addEditableContextListener(listener);
                  try {
                     // The pair id is derived from the user and type ids. Cancellation is checked
                     // before any change, and a cancelled run rolls back and writes nothing.
                     PairPool.Id id = PalioMetaData.designerUsersTypes().getObjectId(user, type);
                     if (isCanceled()) {
                        context.rollback();
                        return;
                     }
                     // Creates a transitory object matching the pair id, makes it permanent, then
                     // commits so the link is stored and the filtered pair set can mark the type
                     // teal.
                     context.newTransitoryObject(Queries.is(id)).makePermanent();
                     context.commit();
                  } catch (final OmeaException e) {
                     cancel();
                     executeGUI_anyway(
                        new Runnable() {
                           public void run() {
                              Messages.showErrorMessage(e);
                           }
                        }
                     );
                     context.rollback();
                  } finally {
                     context.removeEditableContextListener(listener);
                  }
               }
            }.start();
         }
      };

      final Action action_delete = new ExtendedAction(
         Language.getText("designer-users-types.delete"),
         new Property(Action.SHORT_DESCRIPTION, Language.getText("designer-users-types.delete-description")),
         new Property("MenuItemIcon", ResourceManager.getIcon("small/folder.gif")),
         new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/folder.gif"))
      ) {
         // The reverse of the add action, with the same guards: a user and a type must both be
         // selected, or nothing happens. It reuses the same process label.
         public void actionPerformed(ActionEvent e) {
            final OmeaObjectId user = (OmeaObjectId) userSelector.getSelectedItem();
            if (user == null) return;

            final OmeaObjectId type = (OmeaObjectId) typeSelector.getSelectedItem();
            if (type == null) return;

            new MonitoredBackgroundProcess(
               "Item creation process",
               false,
               typeSelector.getPane(),
               Language.getText("designer-users-types.delete-please-wait")) {
               public void performProcess() {
                  final TransactionContext context = new TransactionContext(Types.this.context());
                  final EditableContextListener listener = new EditableContextListener() {
                     public void stateChanged(EditableContext context) {
                     }

                     public void changesCanceled(EditableContext context) {
                     }

                     public void changesCommited(EditableContext context) {
                     }

                     public void errorOccured(EditableContext context, OmeaException ex) {
                        Messages.showErrorMessage(ex);
                     }

                     public void objectChanged(EditableContext context, OmeaObjectId id) {
                     }
                  };
                  context.addEditableContextListener(listener);
                  try {
                     PairPool.Id id = PalioMetaData.designerUsersTypes().getObjectId(user, type);
                     if (isCanceled()) {
                        context.rollback();
                        return;
                     }
                     // Takes the existing pair and makes it transitory, the reverse of the add
                     // step that makes a transitory pair permanent, and then commits.
                     context.getEditable(id).makeTransitory();
                     context.commit();
                  } catch (final OmeaException e) {
                     cancel();
                     executeGUI_anyway(
                        new Runnable() {
                           public void run() {
                              Messages.showErrorMessage(e);
                           }
                        }
                     );
                     // Rolled back after the error is queued for display, the same as in the add
                     // action.
                     context.rollback();
                  } finally {
                     context.removeEditableContextListener(listener);
                  }
               }
            }.start();
         }
      };

      // The top menu holds the add and delete link actions. The general menu refreshes the full
      // set of types.
      return MenuFactory.appendSmallTopMenu(
         typeSelector,
         Language.getText("designer-users-types.title"),
         new Object[]{action_create, action_delete},
         new Object[]{ActionBuilder.defaultRefreshAction(items)}
      );
   }
}
