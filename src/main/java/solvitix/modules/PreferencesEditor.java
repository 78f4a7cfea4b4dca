/*
 * Shows a settings window with two tabs. The first is a tree over the global preferences, where a
 * factory picks a custom editor for each known node and a wrapped renderer shows localized node
 * titles. The second holds the common preferences pane, extended with timeout and object-tab
 * configuration editors. Building the frame also sizes it, centers it and makes it visible, and
 * the OK action only hides it again.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import solvitix.customize.EditorBehaviorPreferencesEditor;
import solvitix.customize.FacilitiesPreferencesEditor;
import solvitix.customize.FeaturesPreferencesEditor;
import solvitix.customize.MiscPreferencesEditor;
import solvitix.customize.SearchPreferencesEditor;
import solvitix.customize.TextPreferencesEditor;
import solvitix.prefs.ObjectTabsConfiguration;
import solvitix.prefs.TimeoutsManager;
import solvitix.util.Language;

import palio.application.config.CommonPreferences;

import torn.dynamic.MethodInvocation2;
import torn.gui.DataModels;
import torn.gui.GUIUtils;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.utils.JavaUtils;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.prefs.gui.TreeBasedPreferencesEditor;
import torn.util.CollectionUtils;

public class PreferencesEditor
//****************************
extends JFrame
{
  /**
   * Creating the object is enough to show the window: content, an 800x600 size, centering and
   * visibility are all set here.
   */
  public PreferencesEditor()
  //========================
  {
    super(Language.getText("prefs.module-title"));
    setContentPane(createContentPane());
    setSize(800, 600);
    validate();
    GUIUtils.centerOnScreen(PreferencesEditor.this);
    setVisible(true);
  }

  public Container createContentPane()
  //==================================
  {
    // Maps a preferences node to its editor by comparing the node's metadata object by identity
    // against each known path's metadata. Any other node gets null from the factory.
    torn.prefs.gui.PreferencesNodeEditorFactory nodeEditorFactory
        = new torn.prefs.gui.PreferencesNodeEditorFactory()
        //==========================================
        {
          final Preferences root = Preferences.getGlobalInstance();

          public torn.prefs.gui.PreferencesNodeEditor createEditor(NodeDescription nodeDescription)
          //=======================================================================================
          {
            // Three nodes (general, export-import and javadoc) get a generic form editor built
            // from a Form. The other known nodes get their own editor classes.
            if (nodeDescription == root.node("/gui/general").getMetaData())
              return new torn.prefs.gui.FormPreferencesNodeEditor(nodeDescription, createGeneralGUIPreferencesForm());
            if (nodeDescription == root.node("/gui/editor/text-appeareance").getMetaData())
              return new TextPreferencesEditor(false);
            if (nodeDescription == root.node("/gui/editor/misc").getMetaData())
              return new MiscPreferencesEditor();
            if (root.node("/gui/editor/search").getMetaData() == nodeDescription)
              return new SearchPreferencesEditor();
            if (root.node("/gui/editor/features").getMetaData() == nodeDescription)
              return new FeaturesPreferencesEditor();
            if (root.node("/gui/facilities").getMetaData() == nodeDescription)
              return new FacilitiesPreferencesEditor();
            if (root.node("/export-import").getMetaData() == nodeDescription)
              return new torn.prefs.gui.FormPreferencesNodeEditor(nodeDescription, createExportImportPreferencesForm());
            if (root.node("/gui/editor/behavior").getMetaData() == nodeDescription)
              return new EditorBehaviorPreferencesEditor();
            if (root.node("/javadoc").getMetaData() == nodeDescription)
              return new torn.prefs.gui.FormPreferencesNodeEditor(nodeDescription, createJavadocPreferencesForm());

            return null;
          }
        };

    // Local subclass so that its constructor can reach the inherited tree and wrap its renderer
    // after the superclass has built it.
    class MyPreferencesEditor
    //***********************
    extends torn.prefs.gui.TreeBasedPreferencesEditor
    {
      public MyPreferencesEditor()
      {
        super(Preferences.getGlobalInstance(), nodeEditorFactory);

        // The original renderer is kept and called first, and only the label text is changed
        // afterwards, so icons and selection colors stay as they were.
        final TreeCellRenderer renderer = tree.getCellRenderer();
        tree.setCellRenderer(new TreeCellRenderer()
        //=========================================
        {
          public Component getTreeCellRendererComponent
          //===========================================
            (JTree tree, Object value, boolean selected, boolean expanded,
              boolean leaf, int row, boolean hasFocus)
          {
            JLabel label = (JLabel)renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            String text = label.getText();

            // A node text such as "search" is shown as the localized text for key
            // "prefs.search.title". Empty text and the "<root>" node keep their raw text.
            if (!JavaUtils.isEmpty(text) && !"<root>".equals(text))
              label.setText(Language.getText("prefs." + text + ".title"));

            return label;
          }
        });
      }
    }

    TreeBasedPreferencesEditor editor
        = new MyPreferencesEditor();

    editor.addActionListener(new ActionListener()
    //===========================================
    {
      public void actionPerformed(ActionEvent e)
      //========================================
      {
        // Only the "ok" command hides the frame. The frame is hidden, not disposed.
        if ("ok".equals(e.getActionCommand()))
          PreferencesEditor.this.setVisible(false);
      }
    });

    JTabbedPane pane = new JTabbedPane();
    pane.add(Language.getText("prefs.solvitix-prefs"), editor);

    CommonPreferences prefs = new CommonPreferences();
    // Both extra configuration editors are added as children of the common preferences tree root,
    // ahead of building its pane.
    prefs.getModel().addChild(ObjectTreeModel.ROOT, TimeoutsManager.getInstance().createConfigurationEditor());
    prefs.getModel().addChild(ObjectTreeModel.ROOT, ObjectTabsConfiguration.createConfigurationEditor());

    pane.add(Language.getText("prefs.common-prefs"), prefs.createPane());
    return pane;
  }

  private Form createGeneralGUIPreferencesForm()
  //============================================
  {
    StandardForm form = new StandardForm();
    // The choice offers the names of all installed look-and-feels, taken from each
    // LookAndFeelInfo's getName.
    Object[] availableLookAndFellNames
      = CollectionUtils.mapArray(UIManager.getInstalledLookAndFeels(),
                                 new MethodInvocation2(UIManager.LookAndFeelInfo.class, "getName"));

    form.addChoiceField("look-and-feel", "Look & feel", DataModels.createComboBoxModel(availableLookAndFellNames));
    return form;
  }

  private Form createExportImportPreferencesForm()
  //==============================================
  {
    StandardForm form = new StandardForm(new FlowFormLayout());

    // The encoding can only be picked from this fixed list of five names.
    form.addChoiceField("encoding", Language.getText("prefs.export-import.encoding"),
                        DataModels.createComboBoxModel(new Object[] { "UTF-8", "ASCII", "windows-1250", "ISO-8859-1", "ISO-8859-2" }));

    return form;
  }

  private Form createJavadocPreferencesForm()
  //=========================================
  {
    StandardForm form = new StandardForm(new FlowFormLayout());
    form.addStringField("javadoc-base", Language.getText("prefs.javadoc.path"));
    form.setControlWidthPreferences("javadoc-base", 100, 250, 400);

    return form;
  }
}
