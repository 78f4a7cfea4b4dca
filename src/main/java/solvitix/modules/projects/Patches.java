/*
 * Manages the patches kept on the server. Every server request goes through the same path: a
 * command word (GET, SET, OPEN, CLOSE, REOPEN, DOWNLOAD) and its arguments are sent to the
 * palio.patches service over the session connection, and a Throwable reply is rethrown as
 * OmeaException. createContent reads the current patch once and builds the row content, including
 * a flag icon that follows the shared activePatch field. createSelector builds a tree selector
 * with a menu whose actions call those requests and whose enabled state follows the selected
 * patch's endDate. The set-active actions notify through isActiveFunction, so they rely on
 * createContent having assigned it first.
 */
package solvitix.modules.projects;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;

import solvitix.gui.MenuFactory;
import solvitix.types.palio.PalioEnvironment;
import solvitix.types.palio.PalioType;
import solvitix.util.DefaultActionLocale;
import solvitix.util.DownloadFileAction;
import solvitix.util.Language;

import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.ConstructorInvocation;
import torn.dynamic.Dynamic;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.ChoiceFunction;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.functions.IsNullFeature;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.Property;
import torn.util.ResourceManager;

/** Patches: get/set the current one, open, close, reopen and download.
*/
public class Patches extends PalioType
{
	/**
	 * Binds this type to the environment under the type key "patches".
	 */
	public Patches(PalioEnvironment env)
	{ super(env,"patches");
	}

	/**
	 * Id of the patch the server reports as current, or null when none is current. It is set from
	 * GET in createContent and replaced by the set-active and set-inactive actions.
	 */
	private OmeaObjectId activePatch = null;
	/**
	 * Gives the green flag icon only to the row equal to activePatch and null to every other row.
	 * The actions call objectChanged on it for the old and new ids so both rows redraw.
	 */
	private DynamicFunction<OmeaObjectId,Icon> isActiveFunction;

	public DefaultContentModel<OmeaObjectId> createContent(boolean tree)
	{ DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
	  // nacti aktualni patch ze serveru
	  try
	  { Long currentPatchId = getCurrentPatch();
	    // A null reply means no current patch; otherwise the raw Long key is mapped to a pool id,
	    // so equals can compare it with row ids. If GET fails, the error is shown and activePatch
	    // keeps its earlier value.
	    activePatch = (currentPatchId != null) ? pool().getObjectId(currentPatchId) : null;
	  }
	  catch (OmeaException e)
		{ Messages.showErrorMessage("patches.cannot-get-current-patch",e);
		}
	  isActiveFunction = new DynamicFunction<OmeaObjectId,Icon>()
	  { public ObjectSpace getParameterSpace()
	    { return Patches.this.space();
	    }
	    public ObjectSpace getResultSpace()
	    { return Spaces.javaClass(Icon.class);
	    }
	    public Icon getResult(OmeaObjectId object)
	    { return (activePatch == null || !activePatch.equals(object)) ? null : ResourceManager.getIcon("small/green-flag.gif");
	    }
	  };
		// Chooses between the two folder icons on whether endDate is null, so open and closed
		// patches look different; the same endDate test drives the open and close actions.
		content.add("icon",new ChoiceFunction<OmeaObjectId,Icon>(new IsNullFeature(this.<Date>attribute("endDate")),PalioEnvironment.icon_folder,PalioEnvironment.icon_folder_teal));
		content.add("title",this.<String>attribute("name"));
		content.add("hint",this.<String>attribute("description"));
		content.add("flag",isActiveFunction);
		return content;
	}

	/**
	 * Returns null, so no presentation is supplied for either list or tree mode.
	 */
	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree)
	{ return null;
	}

	/**
	 * Built lazily on first request and then reused, so every selector shares one tree that nests
	 * patches by their parent reference and orders siblings by name.
	 */
	private ObjectTreeModel treeModel = null;
	public ObjectTreeModel getTreeModel()
	{ if (treeModel == null)
			treeModel = new SetBasedTreeModel(all(),reference("parent"),attribute("name"),Comparators.comparable);
		return treeModel;
	}

	public Selector createSelector(boolean includeHeader)
	{ OmeaObjectSetModel items = all();
		final ObjectTreeModel tree = getTreeModel();
		// The tree listens to the cached list content, so changes to icon, title or flag repaint
		// the matching nodes.
		CommonTree jTree = new CommonTree(tree,new ObjectChangesModel[] { cachedContentForList() });
		jTree.setShowsRootHandles(true);
		jTree.setRootVisible(false);
		jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[] { cachedContentForList() }));
		// Content and tree transfers are combined so the border and showTransferErrors cover
		// failures from both.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { cachedContentForList(), tree });
		final TreeSelector selector = new TreeSelector(jTree,new ObjectTransferBorder(new JScrollPane(jTree),allTransfers),tree,items);
		Messages.showTransferErrors(selector.getPane(),allTransfers);
		// Without a header the bare selector is returned and none of the menu actions below are
		// built.
		if (!includeHeader) return selector;

		// With notNull true, makes the selected patch current on the server; with false, clears
		// the current patch whatever is selected.
		@SuppressWarnings("serial")
		class SelectActivePatchAction extends ExtendedAction
		{ private final boolean notNull;
			public SelectActivePatchAction(boolean notNull)
			{ super(Language.getText(notNull ? "patches.set-active" : "patches.set-inactive"),
			        new Property(Action.SHORT_DESCRIPTION,Language.getText(notNull ? "patches.set-active-description" : "patches.set-inactive-description")),
							new Property("MenuItemIcon",ResourceManager.getIcon(notNull ? "small/green-flag.gif" : "small/green-flag-delete.gif")),
			        new Property(Action.SMALL_ICON,ResourceManager.getIcon(notNull ? "small/green-flag.gif" : "small/green-flag-delete.gif")));
				this.notNull = notNull;
			}
			public void actionPerformed(ActionEvent e)
			{ Object item = selector.getSelectedItem();
			  // Clearing needs no selection, but setting needs a pool id, because its Long key is
			  // what SET sends.
			  if ((item instanceof SimplePool.Id) || !notNull)
			  { try
			    { setCurrentPatch(notNull ? (Long)((SimplePool.Id)item).getKey() : null);
			      // oznac povodnou aktivni zlozku zpet
			      if (activePatch != null)
			      { isActiveFunction.objectChanged(activePatch);
			      }
			      // Local state and flags change only after SET raised no error, so a failed call
			      // leaves the old flag shown.
			      activePatch = notNull ? (OmeaObjectId)item : null;
			      // oznac novou zcela novou aktivni zlozku
			      if (activePatch != null)
			        isActiveFunction.objectChanged(activePatch);
				  }
			    catch (OmeaException e1)
				  { Messages.showErrorMessage(e1);
			    }
				}
			}
		}
		final SelectActivePatchAction selectActivePatchAction = new SelectActivePatchAction(true);
		SelectActivePatchAction selectInActivePatchAction = new SelectActivePatchAction(false);

		// One class serves two menu items: open true reopens a closed patch and open false closes
		// an open one. Each instance recomputes its enabled state whenever the selection or any
		// listed object changes.
		@SuppressWarnings("serial")
		class ReopenClosePatchAction extends ExtendedAction implements SelectedObjectListener,ObjectChangesListener<OmeaObjectId>
		{	private final boolean open;
			public ReopenClosePatchAction(boolean open)
			{ super(Language.getText(open ? "patches.open" : "patches.close"),
			        new Property(Action.SHORT_DESCRIPTION,Language.getText(open ? "patches.open-description" : "patches.close-description")),
			        new Property("MenuItemIcon",ResourceManager.getIcon(open ? "small/folder.gif" : "small/folder-teal.gif")),
			        new Property(Action.SMALL_ICON,ResourceManager.getIcon(open ? "small/folder.gif" : "small/folder-teal.gif")));
			  this.open = open;
			}
			public void objectChanged(OmeaObjectId object)
			{ allObjectsChanged();
			}
			/**
			 * Any content change re-evaluates the current selection; null is passed as the
			 * previous item because selectedObjectChanged ignores it.
			 */
			public void allObjectsChanged()
			{ selectedObjectChanged(null,selector.getSelectedItem());
			}
			public void actionPerformed(ActionEvent e)
			{ Object item = selector.getSelectedItem();
			  if (item instanceof SimplePool.Id)
			  { try
			    { if (open)
			        reopenPatch((Long)((SimplePool.Id)item).getKey());
						else
							closePatch((Long)((SimplePool.Id)item).getKey());
					}
			    catch (OmeaException e1)
				  { Messages.showErrorMessage(e1);
			    }
				}
			}
			/**
			 * For an open patch (endDate null), the close action gets (true != false) = enabled
			 * and the reopen action gets (true != true) = disabled; a closed patch flips both.
			 * Both instances also enable set-active only for open patches, and they give it the
			 * same value.
			 */
			@Override
			public void selectedObjectChanged(Object previous, Object next)
			{ if (next instanceof SimplePool.Id)
			  { try
			    { Date endDate = (Date) environment().context().get((OmeaObjectId)next).<Date>getAttribute("endDate");
			      // otevrena zlozka se da zavrit, zavrena znovu otevrit
			      setEnabled((endDate == null) != open);
			      selectActivePatchAction.setEnabled(endDate == null);
			    }
			    catch (OmeaException e)
			    { setEnabled(false);
			      // If the patch cannot be read, all three actions are disabled rather than left
			      // guessing.
			      selectActivePatchAction.setEnabled(false);
			    }
			  }
			  else
			  { setEnabled(false);
			    selectActivePatchAction.setEnabled(false);
			  }
			}
		}
		ReopenClosePatchAction closeAction = new ReopenClosePatchAction(false);
		ReopenClosePatchAction openAction = new ReopenClosePatchAction(true);
		// Both instances listen to selection and content changes so their enabled state stays
		// current after closing, reopening or refreshing.
		selector.addObjectSelectionListener(openAction);
		selector.addObjectSelectionListener(closeAction);
		cachedContentForList().addObjectChangesListener(closeAction);
		cachedContentForList().addObjectChangesListener(openAction);
		// Evaluates the initial selection, since no selection event has fired yet; without this
		// the enabled state would not match the selection until the first change.
		closeAction.selectedObjectChanged(null,selector.getSelectedItem());
		openAction.selectedObjectChanged(null,selector.getSelectedItem());

		// The frame is created reflectively by class name. Its arguments are this, the selector
		// and the locale, matching CreatePatchFrame's constructor, whose first implicit parameter
		// is the enclosing Patches. Left-to-right evaluation runs actionLocale() before the
		// actionLocale field is read, so the field is already set.
		Action createAction = ActionBuilder.action_create_frame(selector,
			Dynamic.factory(new ConstructorInvocation("solvitix.modules.projects.Patches$CreatePatchFrame"),
				new Object[] { this, selector, actionLocale() }),actionLocale);
		// The download is named after the patch name plus ".zip", and the service is asked for it
		// with DOWNLOAD and the patch key.
		Action action_save = new DownloadFileAction(selector,"patches",environment().getSession(),"palio.patches")
		{ @Override
		  protected String getDefaultName(OmeaObjectId object)
				throws OmeaException
			{ return Patches.this.context().get(object).getAttribute("name") + ".zip";
			}
			@Override
			protected Object createDownloadRequest(OmeaObjectId object)
			{ return new Object[] { "DOWNLOAD", ((SimplePool.Id)object).getKey() };
			}
		};
		// Menu items in order: create, then open/close, then set/clear active, then download, with
		// "-" separators; the extra entry refreshes the patch set.
		return MenuFactory.appendSmallTopMenu(selector,Language.getText("patches.title"),
			new Object[] { createAction, "-", openAction, closeAction, "-", selectActivePatchAction, selectInActivePatchAction, "-", action_save },
			new Object[] { ActionBuilder.defaultRefreshAction(items) });
	}
	
	/**
	 * A modal dialog that asks for parent, name and description and sends OPEN. The parent field
	 * is preset from the selector each time the dialog is shown.
	 */
	@SuppressWarnings("serial")
	public class CreatePatchFrame extends StandardFormFrame
	{	private final Selector selector;
		public CreatePatchFrame(Selector selector,ActionLocale names)
		{ super(names.creation(),75);
			this.selector = selector;
			this.setModal(true);
			Component parent = selector.getPane();
			this.setParentFrameFromComponent(parent);
			this.setupFrame();
			this.pack();
			// When the selector pane sits in a scroll viewport, the dialog is centered on the
			// viewport instead.
			if (parent.getParent() instanceof JViewport) parent = parent.getParent();
			GUIUtils.centerOn(this,parent);
		}
		protected Form createForm()
		{ StandardForm form = new StandardForm();
			// zacleneni hlavni zlozky
			OmeaObjectSetModel items = all();
			// Offers every patch as a parent choice, sorted by name in ascending order.
			ObjectListModel<OmeaObjectId> list = new SetBasedListModel(items,attribute("name"),Comparators.default_ascending);
			@SuppressWarnings("unchecked")
			ListModel listModel = SwingModels.createList(list,cachedContentForList());
			FormUtils.addChoiceField(form,"parent",Language.getText("patches.parent"),false,listModel,null);
			form.setRendererForField("parent",environment().cachedGlobalListRenderer());
			// popis a description
			form.addStringField("name",CommonsLanguage.getText("generics.name"),2);
			form.addTextAreaField("description",CommonsLanguage.getText("generics.description"),6,1152);
			// nejake validatory
			form.addFieldValidator("name",FieldValidators.notNull());
			form.addFieldValidator("name",FieldValidators.maxChars(100));
			form.addFieldValidator("description",FieldValidators.maxChars(4000));
			return form;
		}
		protected boolean performAction()
		{ try
			{ Form form = getForm();
			  OmeaObjectId selectedItem = (OmeaObjectId)form.getField("parent");
			  // With no parent chosen, a null parent id is sent; otherwise the pool key is sent.
			  Long parentId = (selectedItem == null) ? null : (Long)((SimplePool.Id)selectedItem).getKey();
				openPatch(parentId,(String)form.getField("name"),(String)form.getField("description"));
				// Returns true only when OPEN raised no error; on failure the message is shown and
				// false is returned.
				return true;
			}
			catch (OmeaException ex)
			{ Messages.showErrorMessage(ex);
			}
			return false;
		}
		@Override
		protected boolean canShowFrame()
		{ if (!super.canShowFrame()) return false;
			Form form = getForm();
			// Presets the parent to the current selection before each showing.
			form.setField("parent",selector.getSelectedItem());
			return true;
		}
	}
	
	/**
	 * Created lazily from the type key and shared by the create action and its frame.
	 */
	private ActionLocale actionLocale = null;
	private ActionLocale actionLocale()
	{ if (actionLocale == null) actionLocale = new DefaultActionLocale(type());
		return actionLocale;
	}
	
	/**
	 * GET replies with the current patch key as a Long, or null when none is set.
	 */
	private Long getCurrentPatch()
		throws OmeaException
	{ Object result = CallCases.query(environment().getSession().getConnection(),"palio.patches",
			new Object[] { "GET" } ).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		return (Long)result;
	}

	/**
	 * A null id asks the server to clear the current patch. With assertions enabled, any
	 * non-Throwable reply other than CONFIRMATION fails here, and the same check applies to OPEN,
	 * CLOSE and REOPEN.
	 */
	private void setCurrentPatch(Long id)
		throws OmeaException
	{ Object result = CallCases.query(environment().getSession().getConnection(),"palio.patches",
			new Object[] { "SET" , id } ).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		else assert CallParts.CONFIRMATION.equals(result);
	}
	
	private void openPatch(Long parentId, String name, String description)
		throws OmeaException
	{ Object result = CallCases.query(environment().getSession().getConnection(),"palio.patches",
			new Object[] { "OPEN", parentId, name , description } ).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		else assert CallParts.CONFIRMATION.equals(result);
	}

	private void closePatch(Long id)
		throws OmeaException
	{ Object result = CallCases.query(environment().getSession().getConnection(),"palio.patches",
			new Object[] { "CLOSE" , id } ).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		else assert CallParts.CONFIRMATION.equals(result);
	}

	private void reopenPatch(Long id)
		throws OmeaException
	{ Object result = CallCases.query(environment().getSession().getConnection(),"palio.patches",
			new Object[] { "REOPEN" , id } ).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		else assert CallParts.CONFIRMATION.equals(result);
	}
}
