// Stand-in for the torn framework's SwingModels: Swing list/table models and list/tree renderers from object lists, content models and presentations.
package torn.omea.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.lists.ObjectListModel;

public class SwingModels {

    // the list's items; rows are repainted when the changes model tells of them (changes may be null)
    public static ListModel createList(final ObjectListModel list, ObjectChangesModel changes) {
        class Model extends AbstractListModel implements ListDataListener, ObjectChangesListener {
            public int getSize() {
                return list.getSize();
            }

            public Object getElementAt(int index) {
                return list.getElementAt(index);
            }

            public void intervalAdded(ListDataEvent e) {
                fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
            }

            public void intervalRemoved(ListDataEvent e) {
                fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
            }

            public void contentsChanged(ListDataEvent e) {
                fireContentsChanged(this, e.getIndex0(), e.getIndex1());
            }

            public void objectChanged(Object object) {
                int i = list.indexOf(object);
                if (i >= 0)
                    fireContentsChanged(this, i, i);
            }

            public void allObjectsChanged() {
                if (getSize() > 0)
                    fireContentsChanged(this, 0, getSize() - 1);
            }
        }
        Model model = new Model();
        list.addListDataListener(model);
        if (changes != null)
            changes.addObjectChangesListener(model);
        return model;
    }

    // the slot's value for the object, from the first content model whose space holds it
    static Object slot(ObjectContentModel[] contents, String slot, Object object) {
        for (ObjectContentModel content : contents)
            if (content.getSpace().contains(object)) {
                ObjectFunctionModel function = content.extractSlot(slot);
                try {
                    return function == null ? null : function.getResult(object);
                } catch (ResultUnavailableException e) {
                    return null;
                }
            }
        return null;
    }

    // text "title (info)", icon with the flag beside it, hint as tool tip, color and style (1 = bold)
    static void decorate(JLabel label, ObjectContentModel[] contents, Object object, boolean selected) {
        Object title = slot(contents, "title", object), info = slot(contents, "info", object);
        String text = title != null ? title.toString() : object != null ? object.toString() : "";
        label.setText(info != null ? text + " (" + info + ")" : text);
        final Icon icon = (Icon) slot(contents, "icon", object), flag = (Icon) slot(contents, "flag", object);
        label.setIcon(icon == null || flag == null ? (icon != null ? icon : flag) : new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                icon.paintIcon(c, g, x, y);
                flag.paintIcon(c, g, x + icon.getIconWidth() + 1, y);
            }

            public int getIconWidth() {
                return icon.getIconWidth() + 1 + flag.getIconWidth();
            }

            public int getIconHeight() {
                return Math.max(icon.getIconHeight(), flag.getIconHeight());
            }
        });
        Object hint = slot(contents, "hint", object);
        label.setToolTipText(hint != null ? hint.toString() : null);
        Color color = (Color) slot(contents, "color", object);
        if (color != null && !selected)
            label.setForeground(color);
        Integer style = (Integer) slot(contents, "style", object);
        if (style != null)
            label.setFont(label.getFont().deriveFont(style));
    }

    public static ListCellRenderer createListRenderer(final ObjectContentModel... contents) {
        return new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                decorate(this, contents, value, selected);
                return this;
            }
        };
    }

    public static TreeCellRenderer createTreeRenderer(final ObjectContentModel... contents) {
        return new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                          boolean leaf, int row, boolean focused) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focused);
                setFont(tree.getFont());
                decorate(this, contents, value, selected);
                return this;
            }
        };
    }

    public static TableModel createSortableTable(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
        return new ObjectTableModel(list, content, columns);
    }

    // rows are the list's items in its order, columns the configured slots of the content model
    public static class ObjectTableModel extends AbstractTableModel implements ListDataListener, ObjectChangesListener {
        private final ObjectListModel list;
        private final ObjectContentModel content;
        private final ColumnsConfiguration columns;

        ObjectTableModel(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
            this.list = list;
            this.content = content;
            this.columns = columns;
            list.addListDataListener(this);
            content.addObjectChangesListener(this);
        }

        public ColumnsConfiguration getColumns() {
            return columns;
        }

        public int getRowCount() {
            return list.getSize();
        }

        public int getColumnCount() {
            return columns.columns.size();
        }

        public String getColumnName(int column) {
            return columns.columns.get(column).title;
        }

        public Object getValueAt(int row, int column) {
            return slot(new ObjectContentModel[]{content}, columns.columns.get(column).slot, list.getElementAt(row));
        }

        // the class of the first value of the column (so icons, numbers and dates get their renderers)
        public Class getColumnClass(int column) {
            for (int row = 0; row < getRowCount() && row < 20; row++) {
                Object value = getValueAt(row, column);
                if (value != null)
                    return value.getClass();
            }
            return Object.class;
        }

        public void intervalAdded(ListDataEvent e) {
            fireTableRowsInserted(e.getIndex0(), e.getIndex1());
        }

        public void intervalRemoved(ListDataEvent e) {
            fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
        }

        public void contentsChanged(ListDataEvent e) {
            if (e.getIndex0() >= 0 && e.getIndex0() <= e.getIndex1() && e.getIndex1() < getRowCount())
                fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
            else
                fireTableDataChanged();
        }

        public void objectChanged(Object object) {
            int row = list.indexOf(object);
            if (row >= 0)
                fireTableRowsUpdated(row, row);
        }

        public void allObjectsChanged() {
            if (getRowCount() > 0)
                fireTableRowsUpdated(0, getRowCount() - 1);
        }
    }
}
