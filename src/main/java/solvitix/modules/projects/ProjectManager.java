/*
 * Builds the project module window, with the patches tree and the history view side by side in a
 * horizontal split and a tool bar for uploading and executing portal files and for making backups.
 * Both selectors are created once in the constructor, and the content pane, focus and show
 * requests reuse them.
 */
package solvitix.modules.projects;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import solvitix.gui.actions.CreateBackupPortalFileAction;
import solvitix.gui.actions.UploadAndExecutePortalFileAction;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

/** The Project Manager module.
  */
@SuppressWarnings("serial")
public class ProjectManager extends Module
{	private final Selector
		patchesSelector,
		historySelector
	;

	public ProjectManager(Session session)
	{ super(session,"PROJECT_MANAGER",Language.getText("project.module-title"));
		// Passing true requests the header menu, so the patch actions are available here.
		patchesSelector = session.palio().patches.createSelector(true);
		patchesSelector.getPane().setPreferredSize(new Dimension(200,400));
		historySelector = session.palio().history.createSelector();
		historySelector.getPane().setPreferredSize(new Dimension(400,400));
	}

	@Override
	public Container createContentPane()
	{ return Swing.splitHorizontal(
			patchesSelector.getPane(),
		  historySelector.getPane()
		);
	}

	@Override
	public Component createToolBar()
	{ Object[] toolBarData = new Object[]
		{	new UploadAndExecutePortalFileAction(session,getFrame()),
			new CreateBackupPortalFileAction(session.palio(),getFrame())
		};
		return Swing.toolBar(false,toolBarData);
	}

	/**
	 * Focus goes to the patches selector, the left pane of the split.
	 */
	@Override
	public void requestFocus()
	{ patchesSelector.getControl().requestFocus();
	}
	
	/** Requests that some user interface control should demonstrate an element.
		*/
	public void showItem(Object item)
	{ if (item instanceof OmeaObjectId)
	  { try { patchesSelector.setSelectedItem(item); }
	    catch (VetoException ve) { }
	  }
	}
	
	/** Prikaz pro zobrazeni historie jednoho prvku.
	  */
	public void showElementHistory(OmeaObjectId ID)
	{ session.palio().history.showObjectHistory(ID);
	}
	
}
