package solvitix.gui;

import javax.swing.JTabbedPane;

// A tabbed pane that scrolls its tabs instead of wrapping them into rows.
public class SmartTabbedPane extends JTabbedPane {
    public SmartTabbedPane() {
        super(TOP, SCROLL_TAB_LAYOUT);
    }
}
