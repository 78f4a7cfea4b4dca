// Stand-in for the torn framework's TableSelector: a selector over a JTable listing an object list model; headers sort the rows.
package torn.omea.gui.selectors;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.swing.SwingModels;

public class TableSelector extends AbstractSelector {

    private final JTable table;
    private final ObjectListModel model;

    // the table's model lists the rows of the list model in its order (SwingModels.createSortableTable)
    public TableSelector(JTable table, Component pane, ObjectListModel model, ObjectSetModel set) {
        super(table, pane);
        this.table = table;
        this.model = model;
        if (table.getModel() instanceof SwingModels.ObjectTableModel)
            ((SwingModels.ObjectTableModel) table.getModel()).getColumns().applyWidths(table);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                selectionChanged();
        });
        table.getModel().addTableModelListener(e -> modelChanged());
    }

    // an item that moved keeps its selection
    private void modelChanged() {
        int i = model.indexOf(selected);
        if (selected != null && i >= 0 && !Objects.equals(getSelectedItem(), selected))
            select(i);
        selectionChanged();
        autoSelect();
    }

    // null for a row that the table still shows while the list has dropped it (told to this listener first)
    private Object row(int viewRow) {
        int row = table.convertRowIndexToModel(viewRow);
        return row < model.getSize() ? model.getElementAt(row) : null;
    }

    private void select(int modelRow) {
        int row = table.convertRowIndexToView(modelRow);
        table.setRowSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }

    public Object getSelectedItem() {
        int row = table.getSelectedRow();
        return row < 0 ? null : row(row);
    }

    public Collection getSelectedItems() {
        List<Object> items = new ArrayList<Object>();
        for (int row : table.getSelectedRows())
            items.add(row(row));
        return items;
    }

    public void setSelectedItem(Object item) {
        int i = model.indexOf(item);
        if (i < 0)
            table.clearSelection();
        else
            select(i);
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        table.setSelectionMode(enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    protected Object itemAt(Point point) {
        int row = table.rowAtPoint(point);
        return row < 0 ? null : row(row);
    }

    protected void selectFirst() {
        if (table.getRowCount() > 0)
            table.setRowSelectionInterval(0, 0);
    }
}
