package solvitix.editor.features;

import java.awt.event.MouseEvent;

// Gives the tool tip of a text component at the mouse position (client property "tool-tip-resolver").
public interface ToolTipResolver {
    String getToolTipText(MouseEvent e);
}
