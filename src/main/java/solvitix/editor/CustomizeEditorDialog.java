/*
 * Builds a dialog with one tab per editor preferences node, pairing nodes[i] with editors[i] by
 * index. Making the dialog visible loads each node into its editor. OK stores each editor's values
 * into its node and hides the dialog, while Cancel only hides it, so edits left by Cancel are
 * replaced by the stored values at the next opening.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import solvitix.customize.FeaturesPreferencesEditor;
import solvitix.customize.MiscPreferencesEditor;
import solvitix.customize.SearchPreferencesEditor;
import solvitix.customize.TextPreferencesEditor;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.CommonsLanguage;

import torn.prefs.Preferences;
import torn.prefs.gui.PreferencesNodeEditor;

// The editor's preferences in tabs (text and syntax colours, features, miscellaneous, search); OK stores them.
public class CustomizeEditorDialog extends JDialog {
    /**
     * Kept in the same order as editors: index i of one array belongs to index i of the other, so
     * the two arrays must change together.
     */
    private final Preferences[] nodes = {
        Preferences.getGlobalInstance().node("/gui/editor/text-appeareance"),
        Preferences.getGlobalInstance().node("/gui/editor/features"),
        Preferences.getGlobalInstance().node("/gui/editor/misc"),
        Preferences.getGlobalInstance().node("/gui/editor/search"),
    };
    private final PreferencesNodeEditor[] editors = {
        new TextPreferencesEditor(true), new FeaturesPreferencesEditor(), new MiscPreferencesEditor(), new SearchPreferencesEditor(),
    };

    public CustomizeEditorDialog(ObjectContentEditor editor, Session session) {
        super(SwingUtilities.getWindowAncestor(editor), Language.getText("editor.customize"));
        JTabbedPane tabs = new JTabbedPane();
        for (int i = 0; i < nodes.length; i++)
            tabs.addTab(Language.getText("prefs." + nodes[i].getName() + ".title"), new JScrollPane(editors[i]));
        JButton ok = new JButton(Language.getText("editor.customize.ok")), cancel = new JButton(CommonsLanguage.getText("generics.cancel"));
        ok.addActionListener(e -> {
            // Every node is stored, not only the one on the visible tab, so OK saves all tabs at
            // once.
            for (int i = 0; i < nodes.length; i++)
                editors[i].store(nodes[i]);
            setVisible(false);
        });
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(520, 480);
        setLocationRelativeTo(editor);
    }

    // shows the stored values each time the dialog opens
    public void setVisible(boolean visible) {
        // Hiding skips the load, so closing through OK or Cancel does not reread the nodes.
        if (visible)
            for (int i = 0; i < nodes.length; i++)
                editors[i].load(nodes[i]);
        super.setVisible(visible);
    }
}
