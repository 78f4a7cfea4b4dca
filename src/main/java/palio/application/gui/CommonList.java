package palio.application.gui;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

// The program's list: single selection, items drawn by the renderer the caller sets.
public class CommonList extends JList {

    public CommonList(ListModel model) {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
}
