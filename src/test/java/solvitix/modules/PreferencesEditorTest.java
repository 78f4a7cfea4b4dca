/*
 * Drives the preferences editor on the Swing event thread and checks that its edits reach the
 * stored preferences. The test selects the text-appearance node in the first tree, where the
 * renderer must show the localized title. It then sets the font size and presses OK, changes the
 * reply-timeout spinner, and toggles the first check box under the second tree. The fields read
 * the font size, the reply timeout and the short-code flag when JUnit constructs the test
 * instance. restore() writes those values back afterwards, so the global and user preference
 * stores keep their earlier state.
 */
package solvitix.modules;

import static org.junit.Assert.*;
import static solvitix.modules.ObjectManagerFixture.*;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

import solvitix.prefs.ObjectTabsConfiguration;
import solvitix.prefs.TimeoutsManager;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import torn.gui.NumericField;
import torn.prefs.Preferences;

public class PreferencesEditorTest {
    private final Preferences text = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");
    private final java.util.prefs.Preferences timeouts = java.util.prefs.Preferences.userRoot().node("solviTix/timeouts");
    /**
     * A null snapshot means the key was absent, and restore() treats that case on its own.
     */
    private final String fontSize = text.getString("font-size", null), reply = timeouts.get("reply", null);
    private final boolean shortCode = ObjectTabsConfiguration.isDisplayShortCode();
    private PreferencesEditor editor;

    @After
    public void restore() throws Exception {
        text.putString("font-size", fontSize);
        // java.util.prefs.Preferences.put rejects a null value, so a reply timeout that was absent
        // before is removed instead of written back.
        if (reply == null)
            timeouts.remove("reply");
        else
            timeouts.put("reply", reply);
        // The check box flips the flag on each click, so it is clicked only when the flag differs
        // from the snapshot; a second click would flip it back.
        if (ObjectTabsConfiguration.isDisplayShortCode() != shortCode)
            edt(() -> all(editor, JCheckBox.class).get(0)).doClick();
        SessionFixture.closeAll();
    }

    @Test
    public void preferenceNodesTimeoutsAndObjectTabsAreEdited() throws Exception {
        editor = edt(PreferencesEditor::new);
        edt(() -> {
            JTree tree = all(editor, JTree.class).get(0);
            for (int row = 0; row < tree.getRowCount(); row++) {
                Object node = tree.getPathForRow(row).getLastPathComponent();
                // Tree nodes are matched by identity against the node's metadata object, and only
                // that row is selected and checked.
                if (((DefaultMutableTreeNode) node).getUserObject() == text.getMetaData()) {
                    tree.setSelectionRow(row);
                    assertEquals(Language.getText("prefs.text-appeareance.title"), ((JLabel) tree.getCellRenderer()
                            .getTreeCellRendererComponent(tree, node, true, false, true, row, false)).getText());
                }
            }
            // This value is read back as the integer font size after OK stores it.
            all(editor, NumericField.class).get(0).setText("15");
            SessionFixture.click(editor, "OK");
            // OK hides the editor, but its components stay reachable and are edited further below.
            assertFalse(editor.isVisible());

            // The spinner takes seconds and the manager reports milliseconds: 120 is read back as
            // 120000.
            all(editor, JSpinner.class).get(1).setValue(120);
            JTree common = all(editor, JTree.class).get(1);
            common.setSelectionRow(1);
            // With row 1 of the second tree selected, the first check box toggles the object-tab
            // short-code setting that restore() compares.
            all(editor, JCheckBox.class).get(0).doClick();
            return null;
        });
        assertEquals(15, text.getInt("font-size", 0));
        assertEquals(120000, TimeoutsManager.getInstance().getReplyTimeout());
        assertEquals(!shortCode, ObjectTabsConfiguration.isDisplayShortCode());
    }
}
