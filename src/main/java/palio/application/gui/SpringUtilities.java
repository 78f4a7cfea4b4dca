/*
 * Builds a SpringLayout panel where each column's width spring is the largest width of its cells
 * and each row's height spring the largest height of its cells. Cells are placed by adding these
 * springs and the padding one after another. The panel's own east and south edges are tied to the
 * running totals, so it reports the grid's full size. It is then optionally wrapped in
 * BorderLayout panels so it keeps its preferred size.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

// Lays components out in a grid whose columns and rows are as wide and high as their largest cells.
public class SpringUtilities {

    // comps fill the grid row by row; a false fillWidth / fillHeight keeps the grid at its preferred width / height
    public static Component makeCompactGrid(int rows, int cols, int xPad, int yPad,
            boolean fillWidth, boolean fillHeight, Component[] comps) {
        SpringLayout layout = new SpringLayout();
        JPanel pane = new JPanel(layout);
        // comps must hold at least rows * cols components, or the index r * cols + c used below
        // runs past the array; the cell at row r, column c is comps[r * cols + c].
        for (Component c : comps)
            pane.add(c);

        Spring x = Spring.constant(xPad);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++)
                width = Spring.max(width, layout.getConstraints(comps[r * cols + c]).getWidth());
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cell = layout.getConstraints(comps[r * cols + c]);
                cell.setX(x);
                cell.setWidth(width);
            }
            // x becomes the left edge of the next column: with xPad 5 and column widths 40 and 60,
            // the columns start at 5 and 50, and x ends at 115.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(yPad);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++)
                height = Spring.max(height, layout.getConstraints(comps[r * cols + c]).getHeight());
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cell = layout.getConstraints(comps[r * cols + c]);
                cell.setY(y);
                cell.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints all = layout.getConstraints(pane);
        // Tying the panel's right and bottom edges to the final x and y makes its preferred size
        // the grid's size, trailing padding included.
        all.setConstraint(SpringLayout.EAST, x);
        all.setConstraint(SpringLayout.SOUTH, y);

        Component result = pane;
        if (!fillWidth)
            result = wrap(result, BorderLayout.WEST);
        if (!fillHeight)
            result = wrap(result, BorderLayout.NORTH);
        return result;
    }

    private static Component wrap(Component c, String where) {
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(c, where);
        return pane;
    }
}
