package solvitix.editor;

import javax.swing.border.EtchedBorder;

// A lowered etched frame.
public class InsetBorder extends EtchedBorder {
}
