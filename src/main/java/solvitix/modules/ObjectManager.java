/*
 * Runs the object-editing module: a navigator's selector picks an object, and a split editor shows
 * that object's content above a tabbed panel of related features. ObjectEditContext tracks unsaved
 * changes per item and is shared by the navigator, content editor, tabs and relationship tools. A
 * listener keeps the save and cancel actions enabled only while there are changes to act on.
 * Import runs from a modal dialog into one transaction that is committed only if every record in
 * the chosen file is consumed. Selection requests from the finder, the relationship tools and
 * browse links all end in the same selector.
 */
package solvitix.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import solvitix.editor.BrowseRequestHandler;
import solvitix.editor.ObjectContentEditor;
import solvitix.editor.features.BrowseObjectByCode;
import solvitix.gui.GenericComponents;
import solvitix.gui.Navigator;
import solvitix.main.Module;
import solvitix.modules.functions.FunctionInfo;
import solvitix.modules.functions.FunctionManager;
import solvitix.modules.object.EditorHistoryFeature;
import solvitix.modules.object.FavoriteObjectsFastAccess;
import solvitix.modules.object.ModifiedObjectsFastAccess;
import solvitix.modules.object.ObjectEditContext;
import solvitix.modules.object.ObjectTabbedFeatures;
import solvitix.parts.FunctionParts;
import solvitix.parts.MediaParts;
import solvitix.parts.ObjectParts;
import solvitix.parts.PageParts;
import solvitix.parts.TextInsertable;
import solvitix.project.Session;
import solvitix.tools.export.ExportUtils;
import solvitix.tools.export.ObjectExporter;
import solvitix.tools.export.Record;
import solvitix.tools.export.RecordConsumer;
import solvitix.tools.relgraph.ObjectRelationshipTools;
import solvitix.tools.search.ObjectsFinder;
import solvitix.util.DescriptionResolver;
import solvitix.util.FileOperation;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.application.util.Navigable;
import palio.application.util.Utils;
import palio.services.designer.PalioMetaData;

import torn.delegate.SelectionDelegate;
import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.editor.context.StorageErrorHandler;
import torn.editor.context.StorageException;
import torn.gui.ButtonPane;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.JRadioGroup;
import torn.gui.form.FieldValidators;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.CollectionUtils;
import torn.util.FileFormatException;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.ValidationException;
import torn.util.VetoException;

public class ObjectManager extends Module implements Navigable {
  private final Navigator                    navigator;
  private final Selector                     objectSelector;
  private final Editor                       objectEditor;
  private final ObjectContentEditor          contentEditor;
  private final ObjectEditContext            editContext;
  private final ObjectTabbedFeatures         tabs;
  private final ObjectRelationshipTools      relationship;

  public ObjectContentEditor getContentEditor() {
      return contentEditor;
  }

  /**
   * Shared by the edit context and by revoke calls: stops editing in both the content editor and
   * the tabs before reporting, so neither keeps working on content whose storage just failed.
   */
  private final StorageErrorHandler storageErrorHandler = new StorageErrorHandler() {
    public void handleStorageError(Object itemID, String contentType, StorageException ex) {
      contentEditor.stopEditing();
      tabs .stopEditing();
      Messages.showErrorMessage(ex);
    }
  };

  /**
   * These parts objects serve as toolbar and menu actions that insert text into the content
   * editor's insertion target, and the browse handlers also call them to open a function or a
   * media item.
   */
  private final FunctionParts                action_insertFunction;
  private final ObjectParts                  action_insertObject;
  private final MediaParts                   action_insertMedia;
  private final PageParts                    action_insertPage;

  /**
   * The factory is given the enclosing ObjectManager as its single argument, because the
   * constructor of an inner class such as ImportFrame takes its outer instance as a hidden first
   * parameter.
   */
  private final Action                       action_importObjects =
      new GenericAction(
          Language.getText("objects.import.name"),
          new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
          WindowPopupManager.invocation_createSingleWindow(Dynamic.factory("solvitix.modules.ObjectManager$ImportFrame", new Object[] {this})));

  private final Action                       action_showReferencedObjects =
    new GenericAction(
          Language.getText("objects.show-referenced-objects"),
          new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
          new MethodInvocation(this, "showReferencedObjects")
        );

  private final Action                       action_showRefereeObjects =
    new GenericAction(
          Language.getText("objects.show-referee-objects"),
          new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
          new MethodInvocation(this, "showRefereeObjects")
        );

  /**
   * Unlike the other relationship actions, this one is not tied to the selection, because the full
   * graph needs no selected object.
   */
  private final Action                       action_showFullReferenceGraph =
    new GenericAction(
          Language.getText("objects.show-full-reference-graph"),
          new MethodInvocation(this, "showFullReferenceGraph")
        );

  private final Action                       action_showPartialReferenceGraph =
    new GenericAction(
          Language.getText("objects.show-partial-reference-graph"),
          new MethodInvocation(this, "showPartialReferenceGraph")
        );

  private final Action                       action_exportCurrentObject =
      new GenericAction(
          Language.getText("objects.export-current-object"),
          new MethodInvocation(this, "exportCurrentObject")
      );

  private final Action                       action_exportSelectedObjects =
      new GenericAction(
          Language.getText("objects.export-selected-objects"),
          new MethodInvocation(this, "exportSelectedObjects")
      );

  /**
   * The cast holds because the constructor ties this action to the selector so that it is enabled
   * only while an item is selected.
   */
  public void exportCurrentObject() {
     ObjectExporter.exportObject(getFrame(), session.palio().context(), (OmeaObjectId) objectSelector.getSelectedItem());
  }

  public void exportSelectedObjects() {
    ObjectExporter.exportObjects(getFrame(), session.palio().context(), objectSelector.getSelectedItems());
  }


  /**
   * Modal dialog that collects the target type and the collision mode for an import, then passes
   * them to importObjects.
   */
  public final class ImportFrame extends CommonFrame {
    JRadioGroup collisionResolutionChoice;
    StandardForm form;

    public ImportFrame() {
      super(Language.getText("objects.import.title"));
      setModal(true);
      setParentFrame(ObjectManager.this.getFrame());
      setupFrame();
      pack();
      GUIUtils.centerOnScreen(this);
    }

    private void setupFrame() {
      // The option order matters: ok treats index 0 as "modify the existing object" and any other
      // index as "create with a different number".
      collisionResolutionChoice = new JRadioGroup(
          Language.getText("objects.import.in-case-of-conflict"),
          new Object[] {
            Language.getText("objects.import.modyfy-existing"),
            Language.getText("objects.import.create-with-different-number")
          }
      );

      form = new StandardForm();
      form.addBevelSeparator();

      session.palio().types.addChoiceField(
          form,
          "type",
          Language.getText("types.single"),
          true
      );
      // With this validator, validateContents in ok fails while no type is chosen, so the cast in
      // ok never gets a null type from a valid form.
      form.addFieldValidator("type", FieldValidators.notNull());

      ButtonPane buttonBar = GUIUtils.createButtonBar(
          true,
          new Object[] {
              createOkButton(),
              createCloseButton()
          });

      buttonBar.setAllButtonsHaveEqualSize(true);
      buttonBar.setBorder(Borders.empty6Pixels);

      JPanel pane = new JPanel(new BorderLayout());
      pane.add(collisionResolutionChoice, BorderLayout.NORTH);
      pane.add(form.getPane(), BorderLayout.CENTER);
      pane.add(buttonBar, BorderLayout.SOUTH);
      pane.setBorder(Borders.empty4Pixels);

      setContentPane(pane);
    }

    /**
     * Reads both choices before close, then starts the import; a validation failure shows a
     * message and leaves the dialog open.
     */
    public void ok() {
      try {
        form.validateContents();
        OmeaObjectId objectType = (OmeaObjectId) form.getField("type");
        boolean modifyExisitingOnCollision = collisionResolutionChoice.getSelectedIndex() == 0;
        close();
        importObjects(objectType, modifyExisitingOnCollision);
      } catch (ValidationException ex) {
        Messages.showErrorMessage(ex);
      }
    }

    protected void frameWasShown() {
      super.frameWasShown();
    }
  }


  // Marker returned by the file load operation when all records were consumed
  private static final Exception SUCCESS = new Exception();

  /**
   * Imports every record of a user-chosen file into one transaction that is all-or-nothing. The
   * first malformed record or storage error stops the import and rolls back everything, including
   * records that were already applied.
   */
  private void importObjects(final OmeaObjectId objectType, final boolean modifyExisitingOnCollision) {
    TransactionContext transaction = new TransactionContext(session.palio().context());
    // The listener collects errors raised by the transaction so that the consumer can check them
    // after each safepoint.
    final ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    transaction.addEditableContextListener(errors);
    try {
      final SimplePool objects = (SimplePool)session.palio().pool("objects");
      final SimplePool objectsContent = (SimplePool)session.palio().pool("object tags");
      // Records every id that exists before the import, so each record can be classed as a
      // collision or as a new object.
      QueryResult allObjects = transaction.select(Queries.all(objects));
      final HashSet allIds = new HashSet();
      final HashMap idMapping = modifyExisitingOnCollision ? null : new HashMap();

      while(allObjects.hasNext()) {
        allIds.add(allObjects.next().getId());
      }

      RecordConsumer recordConsumer = new RecordConsumer() {
        public void consumeRecord(Record record) throws OmeaException, FileFormatException {
          // Records of this type are skipped without checking their fields.
          if (record.getType().equals("sticky notes")) return;
          // The id, name, code, tag and object-type fields are required, while description may be
          // null; a missing field throws FileFormatException, which ends the whole import.
          String id = record.getFieldValue("id");
          if (id == null) throw new FileFormatException("Missing field in record data : id");
          String name = record.getFieldValue("name");
          if (name == null) throw new FileFormatException("Missing field in record data : name");
          String description = record.getFieldValue("description");
          String code = record.getFieldValue("code");
          if (code == null) throw new FileFormatException("Missing field in record data : code");
          String tag = record.getFieldValue("tag");
          if (tag == null) throw new FileFormatException("Missing field in record data : tag");
          String objectTypeId = record.getFieldValue("object-type");
          if (objectTypeId == null) throw new FileFormatException("Missing field in record data : object-type");

          SimplePool.Id key;
          try {
            // A non-numeric id such as "12a" makes the Long constructor throw
            // NumberFormatException, which is reported here as a file format error.
            key = objects.getObjectId(new Long(id));
          } catch(NumberFormatException ex) {
            throw new FileFormatException("Bad format of field : id");
          }

          SimplePool.Id objectTypeKey;
          try {
            objectTypeKey = PalioMetaData.objectTypes().getObjectId(new Long(objectTypeId));
          } catch(NumberFormatException ex) {
            throw new FileFormatException("Bad format of field : object-type");
          }

          OmeaObject object;
          // Three cases. An existing id in modify mode edits that object. An existing id in create
          // mode gets a fresh object whose key replaces the record's, so the content written later
          // follows the new object; for example, record 42 might be stored as 97. A new id creates
          // an object under the record's own key.
          if (allIds.contains(key)) {
            if (modifyExisitingOnCollision) {
              object = transaction.getEditable(key);
            } else {
              object = transaction.newTransitoryObject(Queries.all(objects));
              idMapping.put(key.getKey(), ((SimplePool.Id)object.getId()).getKey());
              key = (SimplePool.Id)object.getId();
            }
          } else {
            object = transaction.newTransitoryObject(Queries.is(key));
          }
          // Objects from newTransitoryObject are not permanent until this call; objects from
          // getEditable may already be permanent, so the call is guarded.
          if (!object.isPermanent()) object.makePermanent();
          object.setReference("type", objectType);
          object.setAttribute("code", code);
          object.setAttribute("name", name);
          object.setAttribute("description", description);
          object.setReference("object-type", objectTypeKey);

          // Flushes the pending edits, so that errors the listener caught for this record are
          // raised here, before its content is written.
          transaction.safepoint();
          if (errors.getLastError() != null) {
            throw errors.getLastError();
          }

          // Content lives in a second pool under the same numeric key as the object, so the key
          // must already point at the new object when a collision was renamed.
          OmeaObject objectContent = transaction.getEditable(objectsContent.getObjectId(key.getKey()));
          objectContent.setAttribute("content", tag);
        }
      };

      // perform turns every outcome into a return value: SUCCESS when all records were read, or
      // the exception that stopped reading. Nothing thrown inside the consumer escapes the file
      // operation.
      Exception error = (Exception)FileOperation.performFileOperation(
          getFrame(),
          new FileOperation.FileLoadOperation() {
            public Object perform(InputStream stream, File fileName) {
              try {
                ExportUtils.importRecords(stream, recordConsumer);
              } catch (Exception ex) {
                return ex;
              }
              return SUCCESS;
            }
          }
      );

      // Identity comparison with the shared marker tells success apart from a real exception. A
      // null result skips both branches, so it neither commits nor throws.
      if (error == SUCCESS) {
        transaction.commit();
      } else if (error != null) {
        // A checked exception rethrown here is caught by the Exception handler below, which rolls
        // back and shows the error.
        throw error;
      }
      
    } catch (RuntimeException ex) {
      // Runtime failures also roll back, but they are rethrown instead of shown.
      transaction.rollback();
      throw ex;
    } catch (Exception ex) {
      transaction.rollback();
      Messages.showErrorMessage(ex);
    } finally {
      // The listener is removed on every path, so later use of the context does not keep reporting
      // into this import's collector.
      transaction.removeEditableContextListener(errors);
    }
  }



  /**
   * Used by the finder window and the relationship tools to move the main selector to an object
   * they chose; a veto from the selector is ignored.
   */
  private SelectionDelegate objectSelectionHandler = new SelectionDelegate() {
    public void objectSelected(Object item) {
        try {
            objectSelector.setSelectedItem(item);
        } catch (VetoException ex) {
            // nic nie zrobie
        }
    }
  };


  /**
   * The order of construction matters. The edit context must exist before the navigator and
   * editors that take it. The selector comes from the navigator before anything that listens to
   * it. installActionUpdater runs only after both are ready. The field initializers, including
   * browseRequestHandler, have already run before this body even though they are declared below
   * it.
   */
  public ObjectManager(Session context) {
      super(context, "OBJECT_MANAGER", Language.getText("objects.module-title"));
      editContext = new ObjectEditContext(context, storageErrorHandler);
      navigator = new Navigator(session.palio());
      navigator.setModificationInfo(editContext);
      objectSelector = navigator.getSelector();
      ActionBuilder.enableWhenItemSelected(objectSelector, action_exportCurrentObject);
      disposables.add(editContext);
      contentEditor = new ObjectContentEditor(context, objectSelector, editContext, createDescriptionResolver(), browseRequestHandler);
      disposables.add(contentEditor);

      tabs = new ObjectTabbedFeatures(contentEditor, context, objectSelector, editContext);
      // Hands the page and task lists from the usages tab to the navigator, so both show the same
      // data.
      navigator.setUsages(tabs.getUsages().getPages(), tabs.getUsages().getTasks());

      disposables.add(tabs);

      objectEditor = createObjectEditor();

      TextInsertable textInsertionTarget = contentEditor.textInsertionTarget();
      action_insertFunction = new FunctionParts(context, textInsertionTarget);
      action_insertObject = new ObjectParts(context, textInsertionTarget);
      action_insertMedia = new MediaParts(context, textInsertionTarget);
      action_insertPage = new PageParts(context, textInsertionTarget);

      // The content editor gets the same four parts objects that the Insert menu and the toolbar
      // use.
      contentEditor.setInsertPartActions(new Action[] {
        action_insertFunction, action_insertObject,
        action_insertMedia, action_insertPage}
      );

      ActionBuilder.enableWhenItemSelected(objectSelector, action_showReferencedObjects);
      ActionBuilder.enableWhenItemSelected(objectSelector, action_showRefereeObjects);
      ActionBuilder.enableWhenItemSelected(objectSelector, action_showPartialReferenceGraph);

      installActionUpdater();

      relationship = new ObjectRelationshipTools(context.palio().context(), editContext, objectSelectionHandler);
      disposables.add(editContext);
      disposables.add(contentEditor);
      disposables.add(tabs);
  }

  private final BrowseObjectByCode browseObjectByCode = new BrowseObjectByCode(this);
  /**
   * Routes browse links by kind. An "object" given as an OmeaObjectId is selected directly. Any
   * other object id is taken as a String code and resolved by browseObjectByCode. A "function" id
   * opens that function in the function parts. Every other type is ignored.
   */
  private final BrowseRequestHandler browseRequestHandler = new BrowseRequestHandler() {
    public void browse(String type, Object id) {
      if ("object".equals(type)) {
        if (id instanceof OmeaObjectId) {
          try {
            objectSelector.setSelectedItem(id);
          } catch (VetoException ex) {
            // nie zrobie nic!
          }
        } else {
          browseObjectByCode.browse((String)id);
        }
      } else if ("function".equals(type)) {
        action_insertFunction.browseFunction((String)id);
      }
    }
  };

  /**
   * Builds the resolver that gives the content editor display text for objects, object codes and
   * functions.
   */
  private DescriptionResolver createDescriptionResolver() {
    // Caches only the last object lookup. Any insert, removal or content change in the object set
    // clears the cache, so a renamed or deleted object is never described from stale data.
    class DefaultDescriber implements DescriptionResolver, ObjectSetListener {
      private Object lastObjectId = null;
      private String lastObjectDescription = null;
      DefaultDescriber() {
        session.palio().objects.all().addObjectSetListener(this);
      }

      public String describe(String type, Object id) {
        if ("object".equals(type)) {
          // The cache key is the id as passed in, before any conversion below, so a raw key and
          // its OmeaObjectId form are cached as different entries.
          if (id.equals(lastObjectId)) return lastObjectDescription;
          lastObjectId = id;
          lastObjectDescription = null;
          // A raw key, such as a number, is turned into an id of the objects pool before the
          // lookup.
          if (!(id instanceof OmeaObjectId)) {
            id = ((SimplePool)session.palio().pool("objects")).getObjectId(id);
          }
          try {
            OmeaObject object = session.palio().context().get((OmeaObjectId)id, false);
            if (object != null) {
              String value = (String)object.getAttribute("name");
              // The text falls back to the no-name label plus the id when the object has no name,
              // and to the does-not-exist label plus the id when the lookup returns null.
              lastObjectDescription = value != null ? value : Language.getText("objects.no-name") + " : " + id;
            } else {
              lastObjectDescription = Language.getText("objects.does-not-exist") + " : " + id;
            }
          } catch (OmeaException ex) {
            // After a lookup failure the cache key is cleared, so the next call retries, and this
            // call returns null.
            lastObjectId = null;
          }
          return lastObjectDescription;
        } else if ("object-code".equals(type)) {
          // Codes are resolved to an object id and then described as an object; an unknown code
          // falls through and returns null.
          OmeaObjectId objectId = session.palio().codeToObject().getObjectForValue(id);
          if (objectId != null) return describe("object", objectId);
        } else if ("function".equals(type)) {
          FunctionInfo function =
              FunctionManager
                .getFunctionManager(session)
                .getFunctionInfo((String)id);

          // An unknown function name returns a fixed message instead of null.
          if (function == null)
              return Language.getText("functions.no-such-function");

          return function.toolTipText();
        }
        return null;
      }

      public void contentChanged() {
        invalidateCachedData();
      }

      public void objectInserted(Object object) {
        invalidateCachedData();
      }

      public void objectRemoved(Object object) {
        invalidateCachedData();
      }

      void invalidateCachedData() {
        lastObjectId = null;
        lastObjectDescription = null;
      }
    }
    return new DefaultDescriber();
  }

  /**
   * The 0.3f value is passed as the split proportion between the selector and the object editor.
   */
  public Container createContentPane() {
      return GenericComponents.createSelectorEditorPane(objectSelector, objectEditor, 0.3f);
  }

  public void requestFocus() {
      navigator.requestFocus();
  }

  /**
   * The Object menu gets its file import and export items from the content editor's action map,
   * and the search menu joins the editor's own search actions with the object finder.
   */
  public Component[] createMenuBar() {
    ActionMap actionMap = contentEditor.getActionMap();
    return new Component[] {
        GUIUtils.createMenu(
            Language.getText("objects.single"),
            new Object[] {
                action_save,
                action_saveAll,
                "-",
                action_cancelChanges,
                action_cancelAllChanges,
                "-",
                setIcon(GUIUtils.createMenu(
                    Language.getText("objects.export"),
                    new Object[] {
                        action_exportCurrentObject,
                        action_exportSelectedObjects
                    }
                ), ResourceManager.getIcon("small/blank.gif")),
                action_importObjects,
                "-",
                actionMap.                get("export-content-to-file"),
                actionMap.                get("import-content-from-file")
              }),
        contentEditor.createEditMenu(Language.getText("objects.edition")),
        GUIUtils.createMenu(
            Language.getText("objects.searching"),
            CollectionUtils.join(contentEditor.getSearchActions(), new Object[] {
                "-",
                action_findObjects
            })),
        contentEditor.createCustomizeMenu(Language.getText("objects.customize")),
        GUIUtils.createMenu(
            Language.getText("objects.insert"),
            new Object[] {
                action_insertFunction,
                action_insertObject,
                action_insertMedia,
                action_insertPage
              }),
        GUIUtils.createMenu(Language.getText("objects.tools"), new Object[] {
          action_showReferencedObjects,
          action_showRefereeObjects,
          setIcon(
              GUIUtils.createMenu(
                  Language.getText("objects.object-references"),
                  new Object[] {
                      action_showFullReferenceGraph,
                      action_showPartialReferenceGraph
                    }
                ),
              ResourceManager.getIcon("small/graph.gif")
            )
          })
      };
    }

  private static JMenu setIcon(JMenu menu, Icon icon) {
    menu.setIcon(icon);
    return menu;
  }

  /**
   * Each fast-access feature gets the module's disposables list along with the toolbar, the shared
   * preferences node under "/gui/facilities" and the browse handler, which handles navigation from
   * the toolbar.
   */
  public Component createToolBar() {
      Object[] toolBarData = {
          action_save,
          action_saveAll,
          "-",
          action_insertFunction,
          action_insertObject,
          action_insertMedia,
          action_insertPage
      };
      JToolBar toolbar = Swing.toolBar(false, toolBarData);
      Preferences facilitiesPreferencesNode = Preferences.getGlobalInstance().node("/gui/facilities");
      EditorHistoryFeature.install(session, toolbar, objectSelector, browseRequestHandler, facilitiesPreferencesNode, disposables);
      ModifiedObjectsFastAccess.install(session, toolbar, editContext, browseRequestHandler, facilitiesPreferencesNode, disposables);
      FavoriteObjectsFastAccess.install(session, toolbar, objectSelector, browseRequestHandler, facilitiesPreferencesNode, disposables);
      return toolbar;
  }

  private final Action action_cancelChanges =
  new GenericAction(
      CommonsLanguage.getText ("generics.cancel"),
      new Property("MenuItemIcon", ResourceManager.getIcon("small/cancel.gif")),
      new MethodInvocation(this, "cancelChanges")
  );

  private final Action action_cancelAllChanges =
  new GenericAction(
      CommonsLanguage.getText("generics.cancel-all"),
      new Property("MenuItemIcon", ResourceManager.getIcon("small/cancel-all.gif")),
      new MethodInvocation(this, "cancelAllChanges")
  );

  /**
   * Ctrl+S saves only the current item, and installActionUpdater enables it only while that item
   * is modified.
   */
  private final Action action_save =
  new GenericAction(
      CommonsLanguage.getText("generics.save"),
      new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/save.gif")),
      new Property("MenuItemIcon", ResourceManager.getIcon("small/save.gif")),
      new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK)),
      new MethodInvocation(this, "save")
  );

  private final Action action_saveAll =
  new GenericAction(
    CommonsLanguage.getText ("generics.save-all"),
      new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/save-all.gif")),
      new Property("MenuItemIcon", ResourceManager.getIcon("small/save-all.gif")),
    new MethodInvocation(this, "saveAll")
  );

  /**
   * The finder window shares the edit context and selects its results through
   * objectSelectionHandler, so choosing a result moves the main selector.
   */
  public final Action action_findObjects =
      new GenericAction(
        Language.getText("objects.find-objects"),
        new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/search-in-database.gif")),
        new Property("MenuItemIcon", ResourceManager.getIcon("small/search-in-database.gif")),
        new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK)),
        WindowPopupManager.invocation_createSingleWindow(new Factory() {
          public Object createObject() {
            ObjectsFinder frame = new ObjectsFinder(session.palio(), editContext);
            frame.setParentFrame(getFrame());
            frame.setSelectionDelegate(objectSelectionHandler);
            return frame;
          }
        })
  );

  public JMenu createCustomizeMenu(String title) {
    return contentEditor.createCustomizeMenu(title);
  }

  /**
   * Places the content editor and the tabs in one split pane and wraps them in an Editor that the
   * module drives.
   */
  private Editor createObjectEditor() {
    final JSplitPane split = Swing.splitVertical(contentEditor, tabs);
    split.setOneTouchExpandable(true);
    // The split has no height until it is laid out, so the divider is placed later. That leaves
    // the tabs exactly their minimum height; for example, height 600, minimum 150 and a divider of
    // 5 give 445.
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          split.setDividerLocation(split.getHeight() -
              tabs.getMinimumSize().height - split.getDividerSize());
        }
    });

    Action hideSelectorAction = new ExtendedAction("Schowaj selekcję obiektów", new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK | InputEvent.ALT_MASK))) {
        public void actionPerformed(ActionEvent e) {
            // A location of 1.0 moves the divider to the far end, giving all the space to the
            // first component, the content editor.
            split.setDividerLocation(1.0);
        }
    };
    Action showSelectorAction = new ExtendedAction("Pokaż selekcję obiektów", new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK | InputEvent.ALT_MASK))) {
        public void actionPerformed(ActionEvent e) {
            // Moves the divider back to the largest location the split allows.
            split.setDividerLocation(split.getMaximumDividerLocation());
        }
    };

    Utils.registerActionKeyBinding(split, "hideSelectorAction", hideSelectorAction);
    Utils.registerActionKeyBinding(split, "showSelectorAction", showSelectorAction);

    return new Editor() {
        public Component    getPane             ()
        {   return split; }
        public void         cancelEditing       () {
        }
        public void         stopEditing         () {
          contentEditor.stopEditing();
          tabs         .stopEditing();
        }
        public void         startEditing        (Object object) {
           // Only ids from the "objects" pool reach the content editor, while the tabs receive
           // every value, including null.
           if (object != null && ((OmeaObjectId)object).getPool().getId().equals("objects")) contentEditor.startEditing(object);
           tabs.startEditing(object);
        }
    };
  }

  /**
   * Both cancel methods ask for confirmation, then revoke through the edit context with the shared
   * storage error handler.
   */
  public void cancelChanges() {
      Object itemID = getCurrentItemID();
      if (itemID == null) return;
      if (Messages.confirm(getFrame(), Language.getText("objects.cancel-confirm")))
          editContext.revokeChanges(itemID, storageErrorHandler);
  }

  public void cancelAllChanges() {
      if (Messages.confirm(getFrame(), Language.getText("objects.cancel-all-confirm")))
          editContext.revokeAllChanges(storageErrorHandler);
  }

  /**
   * Remembers the selection, saves the current item, then selects the same item again; a veto is
   * ignored and a storage failure is shown as a message.
   */
  public void save() {
      Object itemID = getCurrentItemID();
      if (itemID == null) return;
      try {
          Object object = objectSelector.getSelectedItem();
          editContext.saveChanges(itemID);
          try {
              objectSelector.setSelectedItem(object);
          } catch (VetoException ex) {
          }
      } catch (StorageException ex) {
          Messages.showErrorMessage(ex);
      }
  }

  public void saveAll() {
      try {
          editContext.saveAllChanges();
      } catch (StorageException ex) {
          Messages.showErrorMessage(ex);
      }
  }

  /**
   * Keeps save and cancel for the current item enabled only while that item is modified, and the
   * all-items versions only while any item is modified. The handler runs once at install so the
   * actions start in the right state, then again on every modification change or selection change.
   */
  private void installActionUpdater() {
      class ActionHandler implements ChangeListener, SelectedObjectListener {
          public void stateChanged(ChangeEvent e) {
              updateActions();
          }

          public void selectedObjectChanged(Object previous, Object next) {
              updateActions();
          }

          void updateActions() {
              Object itemID = getCurrentItemID();
              boolean changed = itemID != null && editContext.isItemModified(itemID);
              boolean anyChanged = editContext.isAnyItemModified();
              action_save.setEnabled(changed);
              action_saveAll.setEnabled(anyChanged);
              action_cancelChanges.setEnabled(changed);
              action_cancelAllChanges.setEnabled(anyChanged);
          }
      }
      ActionHandler actionHandler = new ActionHandler();
      actionHandler.updateActions();
      editContext.addModificationStateListener(actionHandler);
      objectSelector.addObjectSelectionListener(actionHandler);
  }

  /**
   * Returns null when nothing is selected, and the save and cancel paths return early in that
   * case.
   */
  private OmeaObjectId getCurrentItemID() {
      return (OmeaObjectId)objectSelector.getSelectedItem();
  }

  /**
   * For an "objects" id, the object is read first, so that one that cannot be loaded shows an
   * error and the selection is left unchanged. Then it is selected and opened in the editor. Media
   * ids are browsed through the media parts, and other ids are ignored.
   */
  public void showItem(Object item) {
      if (item instanceof OmeaObjectId) {
         OmeaObjectId object = (OmeaObjectId) item;
         if (object.getPool().getId().equals("objects")) {
           try {
               session.palio().context().get(object);
           } catch (OmeaException e) {
               Messages.showErrorMessage(e);
               return;
           }
           try {
               objectSelector.setSelectedItem(item);
           } catch (VetoException ex) {
               // nie zrobie nic!
          }
          objectEditor.startEditing(item);
        } else if (object.getPool().getId().equals("media")) {
          action_insertMedia.browseMedia(object);
        }
      }
  }

  /**
   * The three selection-based relationship views do nothing when no object is selected, even
   * though their actions are already disabled then.
   */
  public void showReferencedObjects() {
      OmeaObjectId object = (OmeaObjectId)objectSelector.getSelectedItem();
      if (object != null) relationship.showReferencedObjects(getFrame(), object);
  }

  public void showRefereeObjects() {
      OmeaObjectId object = (OmeaObjectId)objectSelector.getSelectedItem();
      if (object != null) relationship.showRefereeObjects(getFrame(), object);
  }

  public void showFullReferenceGraph() {
      relationship.showFullReferenceGraph(getFrame());
  }

  public void showPartialReferenceGraph() {
      OmeaObjectId object = (OmeaObjectId)objectSelector.getSelectedItem();
      if (object != null) relationship.showPartialReferenceGraph(getFrame(), object);
  }

}
