/*
 * Provides the privileges module: a table selector over all privileges on the left and an entity
 * editor for the selected one on the right. The editor combines a property form with two pair
 * editors that link the privilege to pages and to roles. Both parts get their form from
 * createPriviledgeForm: the selector's form is built without the ID field, the editor's form with
 * it.
 */
package solvitix.modules;

import java.awt.Container;

import javax.swing.JPanel;

import solvitix.gui.GenericComponents;
import solvitix.gui.editor.DefaultPairEditor;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.util.CommonsLanguage;
import palio.application.util.Navigable;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class PriviledgesManager
//*****************************
extends Module
implements Navigable
{
  // =======
  // creator
  // =======

  private final Selector privSelector = createPriviledgeSelector();
  /**
   * Field initializers run after the super constructor, so both can use session. This one must
   * stay after privSelector because its pair editors and entity editor are given privSelector.
   */
  private final Editor privEditor = createPriviledgeEditor();

  public PriviledgesManager(Session session)
  //========================================
  {
    super(session, "PRIVILEDGES_MANAGER", Language.getText("privs.module-title"));
  }

  // =============
  // Module basics
  // =============

  public Container createContentPane()
  //==================================
  {
    return GenericComponents.createSelectorEditorPane(privSelector, privEditor, 0.4f);
  }

  public void requestFocus()
  //========================
  {
    // Focus goes to the selector control, not to the editor.
    privSelector.getControl().requestFocus();
  }

  // =============================
  // creator of Priviledge selector
  // =============================

  private Selector createPriviledgeSelector()
  //=========================================
  {
    // The selector's form factory calls createPriviledgeForm by name with false, so that method
    // must stay public and keep its name and boolean parameter.
    return GenericComponents.createPalioTableSelectionPane
            (session.palio(), Language.getText("privs.module-title"),
             session.palio().privs.all(),
             Dynamic.factory(new MethodInvocation(this, "createPriviledgeForm"), new Object[] { Boolean.FALSE }),
             null, null, null);
  }

  // ===========================
  // creator of Priviledge editor
  // ===========================

  private Editor createPriviledgeEditor()
  //=====================================
  {
    JPanel pane = GUIUtils.createVerticalPanel();
    // Each pair editor edits one link table ("pages privs" and "privs roles") keyed by the
    // privilege selected in privSelector.
    pane.add(new DefaultPairEditor(Language.getText("privs.accessible-pages"),
                                   session.palio(), "pages privs", "page", "priv", privSelector).getPane());
    pane.add(new DefaultPairEditor(Language.getText("privs.supported-roles"),
                                   session.palio(), "privs roles", "role", "priv", privSelector).getPane());
    pane.setBorder(Borders.empty4Pixels);
    // The property form here is built with the ID field, unlike the selector's form.
    return Editors.createDefaultEntityEditor
           (session.palio().sharedLocalContext(), privSelector,
            Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"),
                                           session.palio().sharedLocalContext(),
                                           createPriviledgeForm(true),
                                           pane));
  }

  /**
   * @dynamic
   */
  public Form createPriviledgeForm(boolean addIdField)
  //==================================================
  {
    StandardForm form = new StandardForm();
    // The 32 is the width given to the ID field.
    if (addIdField) form.addStringField("ID", "ID", 32);
    session.palio().types.addChoiceField(form, "type", Language.getText("types.single"), true);
    Shared.addNameAndCodeFields(form);
    form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1168);
    form.addBevelSeparator();
    // The validator limits the description to 1000 characters, whatever size the text area shows.
    form.addFieldValidator("description", FieldValidators.maxChars(1000));

    return form;
  }

  // =================
  // navigator methods
  // =================

  public void showItem(Object objectToNavigateTo)
  //=============================================
  {
    // Only object ids are navigated to. A vetoed selection change is ignored, and any other object
    // does nothing.
    if (objectToNavigateTo instanceof OmeaObjectId)
      try { privSelector.setSelectedItem(objectToNavigateTo); } catch (VetoException error) { }
  }
}
