/*
 * Builds a status bar with a toolbar made from the given actions and, on the right, a position
 * label and a mode label. A caret listener refreshes the line and column, and a change listener on
 * the mode switch refreshes the insert or overwrite text. Both updaters also run once in the
 * constructor, so the labels are filled before any event.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;
import javax.swing.text.Element;

import solvitix.util.Language;

import palio.application.gui.Swing;

import torn.editor.features.TextInsertionModeSwitch;

// The line under an editor: buttons for the given actions, the caret's line and column, insert or overwrite mode.
public class EditorStatusLine extends JPanel {
    private final JLabel position = new JLabel();
    private final JLabel mode = new JLabel();

    public EditorStatusLine(final JEditorPane editor, final TextInsertionModeSwitch modeSwitch, Object[] actions) {
        super(new BorderLayout());
        JToolBar bar = Swing.toolBar(false, actions);
        // Only buttons that carry an action get a tool tip, taken from the action's name; other
        // toolbar components are left as they are.
        for (Component c : bar.getComponents())
            if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null)
                ((AbstractButton) c).setToolTipText((String) ((AbstractButton) c).getAction().getValue(Action.NAME));
        add(bar, BorderLayout.CENTER);
        JPanel state = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 2));
        state.add(position);
        state.add(mode);
        add(state, BorderLayout.EAST);
        editor.addCaretListener(e -> showPosition(editor));
        showPosition(editor);
        ChangeListener modeUpdater = e -> mode.setText(Language.getText(modeSwitch.isOverwriteMode() ? "editor.overwrite" : "editor.insert"));
        modeSwitch.addChangeListener(modeUpdater);
        modeUpdater.stateChanged(null);
    }

    private void showPosition(JEditorPane editor) {
        Element root = editor.getDocument().getDefaultRootElement();
        // The default root element has one child per line, so the index of the child holding the
        // caret is the line number.
        int caret = editor.getCaretPosition(), line = root.getElementIndex(caret);
        // Both numbers are 1-based: with the caret at offset 15 on the third line, which starts at
        // offset 12, the label reads "3 : 4".
        position.setText((line + 1) + " : " + (caret - root.getElement(line).getStartOffset() + 1));
    }
}
