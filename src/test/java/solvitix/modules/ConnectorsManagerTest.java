/*
 * Checks the connectors manager as user anna. The creation action opens a list holding one
 * connector, and Enter on it opens that connector in the pane. Ctrl+Enter in the SQL console then
 * runs a query whose result table fills with the first 100 rows, while a status label reports 100
 * rows read of 250. A listener on the table's model checks that the model is replaced only on the
 * event thread.
 */
package solvitix.modules;

import static org.junit.Assert.*;
import static solvitix.modules.ModuleFixture.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import solvitix.project.SessionFixture;
import solvitix.util.Language;
import standin.ServerFixture;

public class ConnectorsManagerTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    @Test
    public void aQueryRunByCtrlEnterOnAListedConnectorShowsTheFirstHundredRowsOfAll() throws Exception {
        Container pane = open(SessionFixture.logOn(server, "anna", "anna"), "CONNECTORS_MANAGER");
        perform(pane, Language.getText("actions.creation"), false);
        boolean[] offEventThread = {false};
        // The list sits in a window of its own, so every window is searched for a showing list
        // with exactly one entry; returning null keeps waitFor polling.
        JList connectors = (JList) waitFor(() -> edt(() -> {
            for (Window w : Window.getWindows())
                for (JList list : all(w, JList.class))
                    if (list.isShowing() && list.getModel().getSize() == 1)
                        return list;
            return null;
        }));
        edt(() -> {
            assertEquals("demo", ((ConnectorsManager.ConnectorInfo) connectors.getModel().getElementAt(0)).getName());
            connectors.setSelectedIndex(0);
            // Enter is sent as a raw KEY_PRESSED event, so the list's key bindings handle it the
            // way they handle a real key press.
            connectors.dispatchEvent(new KeyEvent(connectors, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            JEditorPane console = all(pane, JEditorPane.class).get(0);
            console.setText("SELECT n, square FROM numbers ORDER BY n");
            // The listener is attached before the query starts, so a model replacement off the
            // event thread sets the flag.
            all(pane, JTable.class).get(0).addPropertyChangeListener("model", e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
            console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        JTable table = edt(() -> all(pane, JTable.class).get(0));
        // The wait ends at exactly 100 rows; the last row then holds n = 100 and its square,
        // 10000.
        waitFor(() -> edt(() -> table.getRowCount() == 100));
        assertFalse(offEventThread[0]);
        edt(() -> {
            assertEquals("100", String.valueOf(table.getValueAt(99, 0)));
            assertEquals("10000", String.valueOf(table.getValueAt(99, 1)));
            // The status is matched against the localised rows-read text with 100 and 250 filled
            // in.
            for (JLabel label : all(pane, JLabel.class))
                if (label.getText() != null && label.getText().equals(Language.getText("connectors.rows-read", "100", "250")))
                    return null;
            throw new AssertionError("no rows-read status");
        });
    }
}
