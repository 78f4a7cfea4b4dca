package solvitix.util;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import palio.application.gui.SelectionFrame;

import torn.gui.GUIUtils;
import torn.gui.frame.WindowPopupProxy;

/*
 * Edits a table cell in a selection frame: a double click (or a key) shows the frame; the object selected there
 * becomes the cell's value.
 */
public class SelectionFramePopupCellEditor extends AbstractCellEditor implements TableCellEditor {

	private final WindowPopupProxy proxy;
	private Object value;

	public SelectionFramePopupCellEditor(WindowPopupProxy proxy) {
		this.proxy = proxy;
	}

	public boolean isCellEditable(EventObject e) {
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
	}

	public Object getCellEditorValue() {
		return value;
	}

	// the cell keeps its rendering while the frame is shown
	public Component getTableCellEditorComponent(final JTable table, Object value, boolean selected, int row, int column) {
		this.value = value;
		SwingUtilities.invokeLater(() -> {
			SelectionFrame frame = (SelectionFrame) proxy.popupWindow();
			frame.setSelectionDelegate(object -> {
				this.value = object;
				stopCellEditing();
			});
			frame.setSelectedObject(value);
			frame.setParentFrameFromComponent(table);
			GUIUtils.centerOn(frame, table);
		});
		return table.getCellRenderer(row, column).getTableCellRendererComponent(table, value, true, true, row, column);
	}
}
