package palio.application.gui;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;

// The program's table: single row selection, filling its viewport.
public class CommonTable extends JTable {

    // a table of the list's objects, one column per configured slot of the content
    public CommonTable(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
        this(SwingModels.createSortableTable(list, content, columns), false);
    }

    // horizontalScrolling: columns keep their widths and the table scrolls sideways instead of fitting its viewport
    public CommonTable(TableModel model, boolean horizontalScrolling) {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setFillsViewportHeight(true);
        if (horizontalScrolling)
            setAutoResizeMode(AUTO_RESIZE_OFF);
    }
}
