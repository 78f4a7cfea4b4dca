// Stand-in for the torn framework's TreeBasedPreferencesEditor: the tree of the preference nodes beside the editor of
// the selected node (from the factory), with OK, Apply and Revert buttons; fires action commands "ok", "apply", "revert".
package torn.prefs.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import torn.prefs.NodeDescription;
import torn.prefs.Preferences;

public class TreeBasedPreferencesEditor extends JPanel {
    protected final JTree tree;
    private final PreferencesNodeEditorFactory factory;
    private final Map<NodeDescription, PreferencesNodeEditor> editors = new HashMap<>();
    private final JPanel editorArea = new JPanel(new BorderLayout());
    private final List<ActionListener> listeners = new ArrayList<>();

    public TreeBasedPreferencesEditor(Preferences root, PreferencesNodeEditorFactory factory) {
        super(new BorderLayout());
        this.factory = factory;
        // the root's editor is asked for before the tree is read: the factory may create the nodes it knows
        show(root.getMetaData());
        tree = new JTree(createTreeNode(root));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
        tree.addTreeSelectionListener(e -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if (node != null)
                show((NodeDescription) node.getUserObject());
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(editorArea));
        split.setDividerLocation(220);
        add(split, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(createButton("OK", "ok"));
        buttons.add(createButton("Apply", "apply"));
        buttons.add(createButton("Revert", "revert"));
        add(buttons, BorderLayout.SOUTH);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    private DefaultMutableTreeNode createTreeNode(Preferences node) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node.getMetaData());
        for (String name : node.childrenNames())
            treeNode.add(createTreeNode(node.node(name)));
        return treeNode;
    }

    private void show(NodeDescription description) {
        if (!editors.containsKey(description)) {
            PreferencesNodeEditor editor = factory.createEditor(description);
            if (editor != null)
                editor.load(description.getNode());
            editors.put(description, editor);
        }
        editorArea.removeAll();
        if (editors.get(description) != null)
            editorArea.add(editors.get(description), BorderLayout.NORTH);
        editorArea.revalidate();
        editorArea.repaint();
    }

    private JButton createButton(String text, final String command) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            for (Map.Entry<NodeDescription, PreferencesNodeEditor> entry : editors.entrySet()) {
                if (entry.getValue() == null)
                    continue;
                if (command.equals("revert"))
                    entry.getValue().load(entry.getKey().getNode());
                else
                    entry.getValue().store(entry.getKey().getNode());
            }
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
            for (ActionListener l : listeners.toArray(new ActionListener[0]))
                l.actionPerformed(event);
        });
        return button;
    }
}
