// Stand-in for the torn framework's DottedBar: a dotted line drawn along the longer side, inside the given insets.
package torn.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

public class DottedBar extends JComponent {
    private final Insets margin;

    public DottedBar(int orientation, Insets margin) {
        this.margin = margin;
        setPreferredSize(new Dimension(margin.left + margin.right + 8, margin.top + margin.bottom + 1));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    protected void paintComponent(Graphics g) {
        int w = getWidth() - margin.left - margin.right, h = getHeight() - margin.top - margin.bottom;
        g.setColor(getForeground());
        if (w >= h) {
            int y = margin.top + h / 2;
            for (int x = margin.left; x < margin.left + w; x += 2)
                g.drawLine(x, y, x, y);
        } else {
            int x = margin.left + w / 2;
            for (int y = margin.top; y < margin.top + h; y += 2)
                g.drawLine(x, y, x, y);
        }
    }
}
