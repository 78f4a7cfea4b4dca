// Stand-in for the torn framework's ColumnsConfiguration: the table columns (content slot, title, widths) to show.
package torn.omea.gui.swing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class ColumnsConfiguration {

    public static class Column {
        final String slot, title;
        // -1: not set
        final int minWidth, preferredWidth, maxWidth;

        public Column(String slot, String title) {
            this(slot, title, -1, -1, -1);
        }

        public Column(String slot, String title, int minWidth, int preferredWidth, int maxWidth) {
            this.slot = slot;
            this.title = title;
            this.minWidth = minWidth;
            this.preferredWidth = preferredWidth;
            this.maxWidth = maxWidth;
        }
    }

    final List<Column> columns;

    public ColumnsConfiguration(Column[] columns) {
        this.columns = new ArrayList<Column>(Arrays.asList(columns));
    }

    public void insertColumn(int index, Column column) {
        columns.add(index, column);
    }

    // the widths set here, on a table showing these columns
    public void applyWidths(JTable table) {
        for (int i = 0; i < columns.size() && i < table.getColumnCount(); i++) {
            Column c = columns.get(i);
            TableColumn column = table.getColumnModel().getColumn(i);
            if (c.minWidth >= 0)
                column.setMinWidth(c.minWidth);
            if (c.maxWidth >= 0)
                column.setMaxWidth(c.maxWidth);
            if (c.preferredWidth >= 0)
                column.setPreferredWidth(c.preferredWidth);
        }
    }
}
