/*
 * Builds a navigation panel over a Palio environment. It shows a tree of types with their pages,
 * objects and privileges, and can add a detail list (table mode) that shows the members of the
 * selected type, or of all its descendants. Toolbar toggle buttons, kept in global configuration,
 * call refreshView and then refreshFilters. refreshView swaps the displayed selector between the
 * bare tree and a lazily built tree-plus-list cascade, and hides or shows member pools in the
 * tree. refreshFilters recomputes the list filters from the tree selection through setDetails.
 * Context menus are built on each click from action instances that are created once and then
 * reused.
 */
package solvitix.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

import solvitix.gui.actions.DeleteOmeaAction;
import solvitix.gui.actions.ExportTypeToPortalFileAction;
import solvitix.gui.actions.MoveElementAction;
import solvitix.modules.object.ObjectEditContext;
import solvitix.types.palio.Objects;
import solvitix.types.palio.Pages;
import solvitix.types.palio.PalioEnvironment;
import solvitix.types.palio.PalioType;
import solvitix.types.palio.Privs;
import solvitix.types.palio.Types;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.CommonTree;
import palio.application.gui.CommonUIManager;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.dynamic.Dynamic;
import torn.dynamic.StaticInvocation;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.CompoundPresentation;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.gui.models.sets.CachedObjectSet;
import torn.omea.gui.models.sets.CompoundSetModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.SwitchableSelector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.util.CollectionUtils;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * Holds every view toggle, model and cached menu action as instance state, so one Navigator backs
 * exactly one panel.
 */
public class Navigator
{
  /**
   * The returned selector is the one whose pane wraps the toolbar above the switchable selector,
   * so embedding its pane brings the toolbar along.
   */
  public Selector getSelector() {
    return publicSelector;
  }

  private final PalioEnvironment env;

  /**
   * Outer selector handed to callers; its pane is built from the toolbar plus the pane of selector
   * below.
   */
  private final Selector publicSelector;
  /**
   * Swapped by refreshView between treeSelector (tree mode) and cascadeSelector (table mode), so
   * callers keep one selector across mode changes.
   */
  private final SwitchableSelector selector;
  /**
   * The three per-pool presentations are kept apart from the compound one so that setUsages and
   * setModificationInfo can attach colour and style functions to just pages or just objects.
   */
  private final DefaultPresentation<OmeaObjectId> pagePresentation;
  private final DefaultPresentation<OmeaObjectId> objectPresentation;
  private final DefaultPresentation<OmeaObjectId> privPresentation;
  private final ObjectPresentation<OmeaObjectId> presentation;
  private final JToggleButton showPages;
  private final JToggleButton showObjects;
  private final JToggleButton showPrivs;
  private final JToggleButton showTable;
  /**
   * Sits on the toolbar only while table mode is on; refreshView inserts and removes it.
   */
  private final JToggleButton showAllDescendants;
  private final TreeSelector treeSelector;
  /**
   * Set behind the tree; refreshView toggles whether the pages, objects and privs sets show in it.
   */
  private CompoundSetModel<OmeaObjectId> treeSet;

  /**
   * The three detail models stay null until table mode is first shown; refreshFilters tests
   * detailObjects for null before touching any of them.
   */
  private SimpleSetModel detailPages;
  private SimpleSetModel detailObjects;
  private SimpleSetModel detailPrivs;

  /**
   * Created lazily by refreshView the first time table mode is on, then reused on every later
   * switch.
   */
  private CascadeSelector cascadeSelector;

  /**
   * Statement order matters: title must exist before the tree model that sorts with it, and every
   * toggle and selector must exist before the final refreshView and refreshFilters calls.
   */
  public Navigator(PalioEnvironment env) {
// INIT

    this.env = env;

// CREATE

    this.treeSet = new CompoundSetModel<OmeaObjectId>(true,
      env.types.all()
    );

    // Gives each node its tree parent: a type maps to its parent type, and an object, page or
    // privilege maps to its type, so members hang under the type that owns them.
    final ObjectFunctionModel<OmeaObjectId, OmeaObjectId> parent = Functions.compound(
      env.types.reference("parent"),
      env.objects.reference("type"),
      env.pages.reference("type"),
      env.privs.reference("type")
    );

    pagePresentation = env.pages.createPresentation(true);
    objectPresentation = env.objects.createPresentation(true);
    privPresentation = env.privs.createPresentation(true);

    // One presentation for all four pools, so a single renderer and title source serve the tree
    // and the list.
    presentation = (ObjectPresentation) new CompoundPresentation(
      env.types.cachedPresentationForTree(),
      objectPresentation,
      pagePresentation,
      privPresentation
    );

    // Pairs each id with its current display title so the comparator can sort by title and break
    // ties by pool and key. It is registered as a title listener of presentation just below, so
    // that renamed items can be re-sorted.
    title = new DynamicFunction<OmeaObjectId, SortableData>() {
      public ObjectSpace getParameterSpace() {
        return Spaces.javaClass(OmeaObjectId.class);
      }

      public ObjectSpace getResultSpace() {
        return Spaces.javaClass(SortableData.class);
      }

      public SortableData getResult(OmeaObjectId object)
        throws ResultUnavailableException
      {
        return new SortableData(object, presentation.getTitle(object));
      }
    };

// PRESENTATION & SORTING

    presentation.addTitleObjectChangesListener(title);

// SET TREE

    final SetBasedTreeModel tree = new SetBasedTreeModel(
      treeSet,
      parent,
      title,
      sortableDataComparator
    );

// TREE

    final CommonTree jTree = new CommonTree(tree, presentation);
    // The root is hidden, so the top-level types appear as separate roots, each with its own
    // expand handle.
    jTree.setShowsRootHandles(true);
    jTree.setRootVisible(false);
    jTree.setCellRenderer(SwingModels.createTreeRenderer(presentation));

// TOOLBAR

    final ObjectTransferModel allTransfers =
      OmeaModels.compoundTransferModels(presentation, tree);

    // Switching between tree and table mode changes whether every detail filter is active, so all
    // three filters are recomputed.
    showTable =
      CommonUIManager.createToggleToolBarButton(
        new ExtendedAction(
          new Property(
            "ShortDescription",
            Language.getText("navigator.show-table")
          ),
          new Property(
            "SmallIcon",
            ResourceManager.getIcon("cool/table.gif")
          )
        )
        {
          public void actionPerformed(ActionEvent e) {
            refreshView();
            refreshFilters(true, true, true);
          }
        }
      );

    // Connected to the global configuration under its own key; the third argument is false here
    // and true for the other view toggles.
    Home.getGlobalConfiguration().connect(
      showTable,
      "application.navigator.show-table",
      false
    );

    // Only the page filter depends on showPages, so only that one is recomputed; the objects and
    // privs toggles below follow the same pattern for their own pools.
    showPages =
      CommonUIManager.createToggleToolBarButton(
        new ExtendedAction(
          new Property(
            "ShortDescription",
            Language.getText("navigator.show-pages")
          ),
          new Property(
            "SmallIcon", ResourceManager.getIcon("cool/page.gif")
          )
        )
        {
          public void actionPerformed(ActionEvent e) {
            refreshView();
            refreshFilters(true, false, false);
          }
        }
      );

    Home.getGlobalConfiguration().connect(
      showPages,
      "application.navigator.show-pages",
      true
    );

    showObjects =
      CommonUIManager.createToggleToolBarButton(
        new ExtendedAction(
          new Property(
            "ShortDescription",
            Language.getText("navigator.show-objects")
          ),
          new Property(
            "SmallIcon", ResourceManager.getIcon("cool/objects.gif")
          )
        )
        {
          public void actionPerformed(ActionEvent e) {
            refreshView();
            refreshFilters(false, true, false);
          }
        }
      );

    Home.getGlobalConfiguration().connect(
      showObjects,
      "application.navigator.show-objects",
      true
    );

    showPrivs =
      CommonUIManager.createToggleToolBarButton(
        new ExtendedAction(
          new Property(
            "ShortDescription",
            Language.getText("navigator.show-privs")
          ),
          new Property(
            "SmallIcon", ResourceManager.getIcon("cool/key.gif")
          )
        )
        {
          public void actionPerformed(ActionEvent e) {
            refreshView();
            refreshFilters(false, false, true);
          }
        }
      );

    Home.getGlobalConfiguration().connect(
      showPrivs,
      "application.navigator.show-privs",
      true
    );

    // Descendants mode widens the set of types the detail filters match, so all three filters are
    // recomputed.
    showAllDescendants =
      CommonUIManager.createToggleToolBarButton(
        new ExtendedAction(
          new Property(
            "ShortDescription",
            Language.getText("navigator.show-all-descendants")
          ),
          new Property(
            "SmallIcon", ResourceManager.getIcon("cool/descendants.gif")
          )
        )
        {
          public void actionPerformed(ActionEvent e) {
            refreshView();
            refreshFilters(true, true, true);
          }
        }
      );

    Home.getGlobalConfiguration().connect(
      showAllDescendants,
      "application.navigator.show-all-descendants",
      true
    );


    JToggleButton codePriority =
      CommonUIManager.createToggleToolBarButton(
        new ExtendedAction(
          new Property(
            "ShortDescription",
            Language.getText("navigator.code-priority")
          ),
          new Property(
            "SmallIcon", ResourceManager.getIcon("cool/a-b.gif")
          )
        )
        {
          public void actionPerformed(ActionEvent e) {
          }
        }
      );

    Home.getGlobalConfiguration().connect(
      codePriority,
      "application.navigator.code-priority",
      false
    );

    // showTable is the first toolbar component, at index 0, which is why refreshView inserts
    // showAllDescendants at index 1, right after it.
    final JToolBar tools = Swing.toolBar(
      false,
      showTable,
      "-",
      showPages,
      showObjects,
      showPrivs,
      "-",
      codePriority,
      "-",
      ActionBuilder.defaultRefreshAction(treeSet)
    );

// SELECTOR

    treeSelector = new TreeSelector(
      jTree,
      new ObjectTransferBorder(new JScrollPane(jTree), allTransfers),
      tree,
      null
    );

    // The tree's popup handler passes tree = true, so its menus include the create, export and
    // expand/collapse groups.
    treeSelector.setPopupHandler(createTreePopupHandler());

    selector = new SwitchableSelector();
    // Replaces the switchable selector's pane with a vertical layout: toolbar on top, selector
    // pane in the centre.
    publicSelector = ComponentFactory.replaceSelectorPane(
      selector,
      Swing.borderVertical(
        0,
        tools,
        selector.getPane(),
        null
      )
    );

    // Transfer errors from the tree's models are reported against the outer pane; refreshView does
    // the same for the list when it builds one.
    Messages.showTransferErrors(publicSelector.getPane(), allTransfers);

// FINISH

    refreshView();
    // refreshView must run first, because it creates the detail models in table mode; without them
    // refreshFilters does nothing.
    refreshFilters(true, true, true);
  }

  /**
   * refreshView runs first so that cascadeSelector is sure to exist when table mode is on, before
   * focus is sent to its detail list.
   */
  public void requestFocus() {
    refreshView();

    if(showTable.isSelected()) {
      cascadeSelector.getDetailtSelector().getControl().requestFocus();
    }
    else {
      treeSelector.getControl().requestFocus();
    }
  }

  /**
   * Brings the toolbar, the wrapped selector and the tree's visible pools into line with the
   * current toggle states; it is idempotent and is called again on every toggle and on each focus
   * request.
   */
  private void refreshView() {
    Container toolbar = showTable.getParent();
    // Acts only when the mode and the button's presence disagree. For example, table mode on with
    // the button absent gives true != false, so the button is added; table mode off with the
    // button present also mismatches, so it is removed.
    if(showTable.isSelected() != (showAllDescendants.getParent() == toolbar)) {
      if(showTable.isSelected()) {
        toolbar.add(showAllDescendants, 1);
      }
      else {
        toolbar.remove(showAllDescendants);
      }

      // validate and repaint are needed because the toolbar's children changed after it was shown.
      toolbar.validate();
      toolbar.repaint();
    }

    if(showTable.isSelected()) {
      // Built once. The detail models start with Queries.none queries, so the list stays empty
      // until refreshFilters sets real filters.
      if(cascadeSelector == null) {
        detailPages = new SimpleSetModel(
          env.context(),
          Queries.none(PalioMetaData.pages())
        );
        detailObjects = new SimpleSetModel(
          env.context(),
          Queries.none(PalioMetaData.objects())
        );
        detailPrivs = new SimpleSetModel(
          env.context(),
          Queries.none(PalioMetaData.privs())
        );
        // Joins the three detail sets into one list source.
        CompoundSetModel<OmeaObjectId> details = new CompoundSetModel<OmeaObjectId>(
          false,
          detailPages,
          detailObjects,
          detailPrivs
        );

        // Uses the same title function and comparator as the tree, so list order follows the
        // tree's ordering rules.
        SetBasedListModel<OmeaObjectId> list = new SetBasedListModel<OmeaObjectId>(
          details,
          title,
          sortableDataComparator
        );

        final JList jList = new JList(SwingModels.createList(list, presentation));
        jList.setCellRenderer(SwingModels.createListRenderer(presentation));

        final ListSelector detailSelector = new ListSelector(
          jList,
          new ObjectTransferBorder(
            new JScrollPane(jList),
            OmeaModels.compoundTransferModels(presentation, list)
          ),
          list,
          null
        );

        // The detail popup passes tree = false, which leaves out the creation, export and
        // tree-menu groups.
        detailSelector.setPopupHandler(createDetailsPopupHandler());

        Messages.showTransferErrors(publicSelector.getPane(), list);

        cascadeSelector = new CascadeSelector(
          treeSelector,
          detailSelector,
          new CascadeSelector.CascadeHandler() {
            // Always true, so the detail side is always told to adjust when the master selection
            // changes.
            public boolean willDetailSelectionChange(
              CascadeSelector selector,
              Object oldMasterItem,
              Object newMasterItem
            ) {
              return true;
            }

            // When the user picks a list item, selects that item's type in the tree by reading its
            // "type" reference. A null selection or an item that is not an id leaves the tree
            // alone.
            public void adjustMasterSelector(
              CascadeSelector selector,
              Object newDetailItem
            ) {
              if(newDetailItem == null) {
                return;
              }

              try {
                if(newDetailItem instanceof OmeaObjectId) {
                  selector.getMasterSelector().setSelectedItem(
                    env.context().get((OmeaObjectId) newDetailItem)
                      .getReference("type")
                  );
                }
              }
              catch(OmeaException e) {
                // Lookup failures are reported to the user, and a vetoed selection change is
                // ignored.
                Messages.showErrorMessage(e);
              }
              catch(VetoException e) {
              }
            }

            // Any change of tree selection rebuilds all three detail filters from the newly
            // selected type.
            public void adjustDetailSelector(
              CascadeSelector selector,
              Object newMasterItem
            ) {
              refreshFilters(true, true, true);
            }
          }
        )
        {
          // Takes the default split pane and strips its border, since the outer pane already
          // frames it.
          protected JComponent createPane(
            Selector masterSelector, Selector detailSelector
          ) {
            JComponent split = super.createPane(masterSelector, detailSelector);
            split.setBorder(null);

            return split;
          }
        };
      }

      // A Swing component has only one parent, so the tree pane may have been moved out of the
      // cascade pane while tree mode was shown. Here it is put back at index 0, the master side,
      // before the cascade is shown again.
      if(treeSelector.getPane().getParent() != cascadeSelector.getPane()) {
        cascadeSelector.getPane().add(treeSelector.getPane(), 0);
      }
      selector.setWrappedSelector(cascadeSelector);
    }
    else {
      selector.setWrappedSelector(treeSelector);
    }

    // In table mode the members appear in the list, so all three pools are hidden from the tree.
    // In tree mode each pool follows its own toggle: with showTable off and showPages on, pages
    // show in the tree.
    treeSet.setModelVisible(
      env.pages.all(),
      !showTable.isSelected() && showPages.isSelected()
    );

    treeSet.setModelVisible(
      env.objects.all(),
      !showTable.isSelected() && showObjects.isSelected()
    );

    treeSet.setModelVisible(
      env.privs.all(),
      !showTable.isSelected() && showPrivs.isSelected()
    );
  }

  /**
   * The flags choose which of the three detail filters to recompute; the toggles pass only the
   * flag for their own pool.
   */
  private void refreshFilters(
    final boolean pages,
    final boolean objects,
    final boolean privs
  ) {
    // Does nothing unless an id is selected in the tree and the detail models have been built,
    // that is, table mode has been shown at least once.
    final Object newMasterItem = treeSelector.getSelectedItem();
    if(
      newMasterItem instanceof OmeaObjectId && detailObjects != null
    ) {
      // In descendants mode, collecting the subtree has to wait for the tree model to finish
      // loading, so the work is wrapped in a Runnable.
      if(showAllDescendants.isSelected()) {
        final ObjectTreeModel tree = treeSelector.getMapper();
        Runnable selectDescendants = new Runnable() {
          public void run() {
            // If the model is READY, the collected ids are used. If it is WAITING again, the same
            // Runnable reschedules itself and retries. Any other state leaves the filters
            // unchanged.
            Collection ids = OmeaModels.getAllDescendants(tree, newMasterItem);
            ObjectTransferState state = tree.getObjectTransferState();

            if(state == ObjectTransferState.READY) {
              setDetails(ids, pages, objects, privs);
            }
            else if(state == ObjectTransferState.WAITING) {
              OmeaModels.invokeWhenReady(tree, this, null);
            }
          }
        };

        OmeaModels.invokeWhenReady(tree, selectDescendants, null);
      }
      else {
        // Without descendants mode, only members of the selected type itself are listed.
        setDetails(Collections.singleton(newMasterItem), pages, objects, privs);
      }
    }
  }

  /**
   * Sort key for tree and list nodes: an id with the title it had when computed. Two keys are
   * equal only when both the id and the title match.
   */
  private static class SortableData {
    private final OmeaObjectId object;
    private final String title;

    public SortableData(OmeaObjectId object, String title) {
      this.object = object;
      this.title = title;
    }

    public boolean equals(Object o) {
      if(this == o)
        return true;
      if(o == null || getClass() != o.getClass())
        return false;

      SortableData that = (SortableData) o;

      if(!object.equals(that.object))
        return false;
      if(!title.equals(that.title))
        return false;

      return true;
    }

    /**
     * Sum of both hash codes, consistent with equals; title must be non-null here, just as equals
     * expects.
     */
    public int hashCode() {
      return title.hashCode() + object.hashCode();
    }
  }

  /**
   * Orders types first, then by title, then by pool order, then by numeric key. For example, a
   * type titled "Zeta" sorts before a page titled "Alpha". Two pages both titled "Main" fall back
   * to their keys, so 7 sorts before 12.
   */
  static final private Comparator<SortableData> sortableDataComparator =
    new Comparator<SortableData>() {
      // Tie-break order among pools; a pool id outside this array would give index -1.
      private final String[] pools = new String[] {
        "types", "pages", "objects", "privs"
      };

      public int compare(SortableData o1, SortableData o2) {
        if(
          o1.object.getPool().getId().equals("types")
            !=
              o2.object.getPool().getId().equals("types")
          )
        {
          // Exactly one side is a type, and that side sorts first no matter what the titles are.
          return o1.object.getPool().getId().equals("types") ? -1 : 1;
        }

        // Non-null titles are compared as strings. A null title sorts after any non-null one, and
        // two nulls count as equal.
        int result = (
          o1.title != null && o2.title != null
            ? o1.title.compareTo(o2.title)
            : o1.title != null
              ? -1
              : (o2.title != null ? 1 : 0)
        );
        if(result != 0) {
          return result;
        }

        final int i1 = CollectionUtils.indexOf(pools, o1.object.getPool().getId());
        final int i2 = CollectionUtils.indexOf(pools, o2.object.getPool().getId());

        // Every compared id is expected to come from one of the four listed pools.
        assert i1 != -1 && i2 != -1;

        if(i1 < i2) {
          return -1;
        }
        else if(i1 > i2) {
          return 1;
        }
        else {
          // Last tie-break, within the same pool and title; both ids must be SimplePool.Id
          // instances with Long keys, or the casts fail.
          return
            ((Long) ((SimplePool.Id) o1.object).getKey()).compareTo(
              (Long) ((SimplePool.Id) o2.object).getKey()
            );
        }
      }
    };

  /**
   * Sets each flagged detail filter to "members whose type is one of the given types", but only
   * while table mode and that pool's toggle are both on; otherwise the filter becomes the empty
   * query. For example, with pages=true, table on and showPages off, the pages list empties.
   */
  private void setDetails(
    Collection types,
    final boolean pages,
    final boolean objects,
    final boolean privs
  ) {
    if(pages) {
      detailPages.setFilter(
        showTable.isSelected() && showPages.isSelected()
          ? Queries.refAccessOneOf(pagesType, types)
          : Queries.none(detailPages.getPool())
      );
    }

    if(objects) {
      detailObjects.setFilter(
        showTable.isSelected() && showObjects.isSelected()
          ? Queries.refAccessOneOf(objectsType, types)
          : Queries.none(detailObjects.getPool())
      );
    }

    if(privs) {
      detailPrivs.setFilter(
        showTable.isSelected() && showPrivs.isSelected()
          ? Queries.refAccessOneOf(privsType, types)
          : Queries.none(detailPrivs.getPool())
      );
    }
  }

  /**
   * Assigned once in the constructor and shared by the tree model and the detail list for sorting.
   */
  private final DynamicFunction<OmeaObjectId, SortableData> title;

  /**
   * One delete action per pool, created the first time an item of that pool is right-clicked.
   */
  private final HashMap<OmeaPool, DeleteOmeaAction> deleteActions = new HashMap(5);

  /**
   * The menu actions below start as null, are created on first use in createMenuForObject, and are
   * then retargeted with setItem on every popup.
   */
  private Types.EditTypeAction editTypeAction;
  private Pages.EditPageAction editPageAction;
  private Privs.EditPrivAction editPrivAction;
  private Objects.EditObjectAction editObjectAction;

  private MoveElementAction moveElementAction;

  private Pages.GoToBodyOrHeaderAction goToHeaderAction;
  private Pages.GoToBodyOrHeaderAction goToBodyAction;
  private Pages.SetAsDefaultPage setAsDefaultPageAction;
  private ExportTypeToPortalFileAction exportDirectory;
  private Action collapseAll;
  private Action expandAll;

  /**
   * Menus for the detail list: tree is false, so only the per-item groups and the page tools
   * appear.
   */
  private SelectorPopupHandler createDetailsPopupHandler() {
    return new SelectorPopupHandler() {
      public JPopupMenu createMenuForObject(Object object) {
        return Navigator.this.createMenuForObject(object, false);
      }

      public void performDoubleClick(Object object) {
      }

      public boolean isNullAllowed() {
        return true;
      }
    };
  }

  /**
   * Menus for the tree, including the blank area, since isNullAllowed returns true.
   */
  private SelectorPopupHandler createTreePopupHandler() {
    return new SelectorPopupHandler() {
      public JPopupMenu createMenuForObject(Object object) {
        return Navigator.this.createMenuForObject(object, true);
      }

      public void performDoubleClick(Object object) {
      }

      public boolean isNullAllowed() {
        return true;
      }
    };
  }

  /**
   * @param tree Part of tree selector or part of other selector.
   * @return Navigator menu.
   */
  public JPopupMenu createMenuForObject(Object object, boolean tree) {
    // Builds the menu in a fixed order of groups: create, per-item actions, export, go-to, page
    // tools, and tree operations. Which groups appear depends on the pool of the clicked item and
    // on whether the click came from the tree.
    JPopupMenu popup = new JPopupMenu();

    // object must be null (a click on empty space) or an OmeaObjectId; pool is null only when item
    // is null.
    final OmeaObjectId item = (OmeaObjectId) object;
    final String pool = (item == null ? null : item.getPool().getId());

    // Set after each group is added and consumed before the next, so separators appear only
    // between groups that are actually present, never at the start.
    boolean separator = false;

    // The create submenu is offered in the tree on empty space or on a type node. A type can be
    // created at the root (null parent); the other kinds need a selected type.
    if(tree && (pool == null || pool.equals("types"))) {
      JMenu createItemPopup = new JMenu(Language.getText("navigator.create-item.menu"));
      popup.add(createItemPopup);
      separator = true;

      // Created once against the current selector pane; setParent then points it at the clicked
      // item each time the menu is built.
      if(createTypeAction == null) {
        createTypeAction = env.types.new CreateTypeAction(selector.getPane());
        createTypeAction.putValue(
          "Name",
          env.types.lang("single")
        );
      }
      createTypeAction.setParent(item);
      createItemPopup.add(createTypeAction);

      createItemPopup.addSeparator();

      // Pages, privileges, objects and Groovy classes are created only under an existing type, so
      // this block needs a clicked node.
      if(object != null) {
        if(createPageAction == null) {
          createPageAction = env.pages.new CreatePageAction(selector.getPane());
          createPageAction.putValue(
            "Name",
            env.pages.lang("single")
          );
        }
        createPageAction.setParent(item);
        createItemPopup.add(createPageAction);

        if(createPageWithObjectAction == null) {
          createPageWithObjectAction =
            env.pages.new CreatePageWithObjectAction(selector.getPane());
          createPageWithObjectAction.putValue(
            "Name",
            env.pages.lang("with-object")
          );
        }
        createPageWithObjectAction.setParent(item);
        createItemPopup.add(createPageWithObjectAction);

        if(createPrivAction == null) {
          createPrivAction = env.privs.new CreatePrivAction(selector.getPane());
          createPrivAction.putValue(
            "Name",
            env.privs.lang("single")
          );
        }
        createPrivAction.setParent(item);
        createItemPopup.add(createPrivAction);

        if(createObjectAction == null) {
          createObjectAction = env.objects.new CreateObjectAction(selector.getPane());
          createObjectAction.putValue(
            "Name",
            env.objects.lang("single")
          );
        }
        createObjectAction.setParent(item);
        createItemPopup.add(createObjectAction);

        createItemPopup.addSeparator();

        if(createGroovyClassAction == null) {
          createGroovyClassAction = env.objects.new CreateGroovyClassAction(selector.getPane());
          createGroovyClassAction.putValue(
            "Name",
            env.objects.lang("groovy-class")
          );
        }
        createGroovyClassAction.setParent(item);
        createItemPopup.add(createGroovyClassAction);
      }
    }

    if(item != null) {
      if(separator) {
        popup.addSeparator();
        separator = false;
      }

      // Picks the edit action that matches the item's pool; pools other than these four get no
      // edit entry.
      if(pool.equals("types")) {
        if(editTypeAction == null) {
          editTypeAction = env.types.new EditTypeAction(selector.getPane());
          editTypeAction.putValue(
            "Name",
            CommonsLanguage.getText("generics.edit") + "..."
          );
        }

        editTypeAction.setItem(item);
        popup.add(editTypeAction);
      }
      else if(pool.equals("pages")) {
        if(editPageAction == null) {
          editPageAction = env.pages.new EditPageAction(selector.getPane());
          editPageAction.putValue(
            "Name",
            CommonsLanguage.getText("generics.edit") + "..."
          );
        }

        editPageAction.setItem(item);
        popup.add(editPageAction);
      }
      else if(pool.equals("privs")) {
        if(editPrivAction == null) {
          editPrivAction = env.privs.new EditPrivAction(selector.getPane());
          editPrivAction.putValue(
            "Name",
            CommonsLanguage.getText("generics.edit") + "..."
          );
        }

        editPrivAction.setItem(item);
        popup.add(editPrivAction);
      }
      else if(pool.equals("objects")) {
        if(editObjectAction == null) {
          editObjectAction = env.objects.new EditObjectAction(selector.getPane());
          editObjectAction.putValue(
            "Name",
            CommonsLanguage.getText("generics.edit") + "..."
          );
        }

        editObjectAction.setItem(item);
        popup.add(editObjectAction);
      }

      if(moveElementAction == null) {
        moveElementAction = new MoveElementAction(env, selector.getPane());
        moveElementAction.putValue(
          "Name",
          CommonsLanguage.getText("generics.move") + "..."
        );
      }

      moveElementAction.setItem(item);
      popup.add(moveElementAction);

      // The delete action is keyed by pool, because each one is built for the PalioType that
      // env.getType returns for that pool id.
      DeleteOmeaAction deleteAction = deleteActions.get(item.getPool());
      if(deleteAction == null) {
        final PalioType type = env.getType(pool);
        deleteAction = new DeleteOmeaAction(type, selector.getPane());
        deleteAction.putValue(
          "Name",
          CommonsLanguage.getText("generics.delete")
        );
        deleteActions.put(item.getPool(), deleteAction);
      }

      deleteAction.setItem(item);
      popup.add(deleteAction);

      separator = true;
    }

    // Export is offered only in the tree, on empty space or on a type; setRoot receives null in
    // the empty-space case.
    if(tree && (pool == null || pool.equals("types"))) {
      if(separator) {
        popup.addSeparator();
        separator = false;
      }

      if(exportDirectory == null) {
        exportDirectory = new ExportTypeToPortalFileAction(env, selector.getPane());
      }

      exportDirectory.setRoot(item);
      popup.add(exportDirectory);

      separator = true;
    }

    if(item != null) {
      if(separator) {
        popup.addSeparator();
        separator = false;
      }

      // Header and body entries are shown only for pages, while the history entry is shown for
      // every item.
      JMenu goToMenu = new JMenu(Language.getText("navigator.go-to.menu"));

      if(pool.equals("pages")) {
        if(goToHeaderAction == null) {
          // The same action class is used twice, with true and false selecting header or body.
          goToHeaderAction = env.pages.new GoToBodyOrHeaderAction(selector, true);
          goToHeaderAction.putValue(
            "Name",
            Language.getText("pages.header")
          );
        }
        goToHeaderAction.setItem(item);

        if(goToBodyAction == null) {
          goToBodyAction = env.pages.new GoToBodyOrHeaderAction(selector, false);
          goToBodyAction.putValue(
            "Name",
            Language.getText("pages.body")
          );
        }
        goToBodyAction.setItem(item);

        goToMenu.add(goToHeaderAction);
        goToMenu.add(goToBodyAction);
        goToMenu.addSeparator();
      }

      goToMenu.add(GenericComponents.createShowElementHistoryMenuItem(env.getSession(), selector));

      popup.add(goToMenu);
      separator = true;
    }

    // Page-only tools submenu; the null check guards the empty-space case, where pool is null.
    if(pool != null && pool.equals("pages")) {
      if(separator) {
        popup.addSeparator();
        separator = false;
      }

      JMenu toolsMenu = new JMenu(Language.getText("navigator.tools"));
      if(setAsDefaultPageAction == null) {
        setAsDefaultPageAction = env.pages.new SetAsDefaultPage();
        setAsDefaultPageAction.putValue(
          "Name",
          Language.getText("pages.set-as-default-page")
        );
      }
      setAsDefaultPageAction.setItem(item);

      toolsMenu.add(setAsDefaultPageAction);

      popup.add(toolsMenu);
      separator = true;
    }

    // Expand and collapse apply to the whole tree, so they are offered on any tree click,
    // including empty space.
    if(tree) {
      if(separator) {
        popup.addSeparator();
        separator = false;
      }

      JMenu treeMenu = new JMenu(Language.getText("navigator.tree.menu"));

      if(expandAll == null) {
        // Binds GUIUtils.expandAll to the tree control through a curried static call, so the
        // action needs no arguments when it runs.
        expandAll = new GenericAction(
          Language.getText("navigator.tree.expand-all"),
          (Function) Dynamic.curry(new StaticInvocation(
            GUIUtils.class,
            "expandAll",
            new Class[]{JTree.class}
          ), new Object[] {treeSelector.getControl()})
        );

        // The root is hidden, so each top-level child is collapsed through its path root → child
        // rather than collapsing the root itself. For example, with three top-level types the loop
        // runs for i = 0, 1 and 2.
        collapseAll = new AbstractAction(Language.getText("navigator.tree.collapse-all")) {
          public void actionPerformed(ActionEvent e) {
            final ObjectTreeModel tree = treeSelector.getMapper();
            int s = tree.getChildCount(ObjectTreeModel.ROOT);
            for(int i = 0; i < s; i++) {
              GUIUtils.collapseAll(
                (JTree) selector.getControl(),
                new TreePath(new Object[] {
                  ObjectTreeModel.ROOT,
                  tree.getChild(ObjectTreeModel.ROOT, i)
                })
              );
            }
          }
        };
      }

      treeMenu.add(expandAll);
      treeMenu.add(collapseAll);

      popup.add(treeMenu);
    }

    return popup;
  }

  /**
   * Create actions, cached the same way as the edit actions and retargeted with setParent on every
   * popup.
   */
  private Types.CreateTypeAction createTypeAction;
  private Pages.CreatePageAction createPageAction;
  private Pages.CreatePageWithObjectAction createPageWithObjectAction;
  private Privs.CreatePrivAction createPrivAction;
  private Objects.CreateObjectAction createObjectAction;
  private Objects.CreateGroovyClassAction createGroovyClassAction;

  private void addSeparator(JMenu menu) {
  }

  /**
   * Paths to the "type" reference of each pool; setDetails uses them to match members against a
   * set of types.
   */
  static final Reference pagesType =
    OmeaFunctions.path(PalioMetaData.pages(), "type");

  static final Reference objectsType =
    OmeaFunctions.path(PalioMetaData.objects(), "type");

  static final Reference privsType =
    OmeaFunctions.path(PalioMetaData.privs(), "type");

  /**
   * Colours blue the pages that belong to the given pages set, through the page presentation's
   * colour function; pages outside the set get null, which means no colour.
   */
  public void setUsages(final ObjectSetModel<OmeaObjectId> pages, final ObjectSetModel<OmeaObjectId> tasks) {
    // Wraps the incoming set in a CachedObjectSet, so each contains lookup made while rendering
    // queries the cache.
    final ObjectSetModel<OmeaObjectId> cachedPages = new CachedObjectSet<OmeaObjectId>(
      pages
    );

    // Doubles as the colour function and as the listener on the cached set, so changes to the set
    // refresh the affected colours.
    class PageUsages extends DynamicFunction<OmeaObjectId, Color>
      implements ObjectSetListener
    {
      public ObjectSpace getParameterSpace() {
        return pagePresentation.getSpace();
      }

      public ObjectSpace getResultSpace() {
        return Spaces.javaClass(Color.class);
      }

      public Color getResult(OmeaObjectId object) {
        return cachedPages.contains(object)
          ? Color.BLUE
          : null;
      }

      /**
       * A bulk change could affect any page, so every result is refreshed; single inserts and
       * removals refresh only that page.
       */
      public void contentChanged() {
        allObjectsChanged();
      }

      public void objectInserted(Object object) {
        objectChanged(object);
      }

      public void objectRemoved(Object object) {
        objectChanged(object);
      }
    }

    final PageUsages pageHighlight = new PageUsages();
    // The listener is registered before the presentation starts using the function, so no change
    // to the set goes unseen.
    cachedPages.addObjectSetListener(pageHighlight);

    pagePresentation.setColor(pageHighlight);
  }

  /**
   * Font style value returned for modified objects; null means the default style.
   */
  static private final Integer HIGHLIGHT_STYLE = Font.BOLD;

  /**
   * Shows modified objects in bold by setting a style function, driven by the edit context, on the
   * object presentation.
   */
  public void setModificationInfo(final ObjectEditContext context) {
    class ObjectModification extends DynamicFunction<OmeaObjectId, Integer>
      implements ChangeListener
    {
      public ObjectSpace getParameterSpace() {
        return objectPresentation.getSpace();
      }

      public ObjectSpace getResultSpace() {
        return Spaces.javaClass(Integer.class);
      }

      public Integer getResult(OmeaObjectId object)
        throws ResultUnavailableException
      {
        // Asks the context on each render whether the object has unsaved modifications.
        return context.isItemModified(object)
          ? HIGHLIGHT_STYLE
          : null;
      }

      /**
       * A modification event does not say which object changed, so every object's style is
       * recomputed.
       */
      public void stateChanged(ChangeEvent e) {
        allObjectsChanged();
      }
    }

    final ObjectModification objectModification = new ObjectModification();
    // Registered with the context so that later edits restyle the tree and list right away.
    context.addModificationStateListener(objectModification);

    objectPresentation.setStyle(objectModification);
  }
}
