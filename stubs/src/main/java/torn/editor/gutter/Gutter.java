// Stand-in for the torn framework's Gutter: a strip that paints the line numbers beside a text component's lines.
package torn.editor.gutter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.editor.common.TextComponentDocumentHandler;

public class Gutter extends JComponent {
    private final JTextComponent textComponent;

    public Gutter(JTextComponent textComponent) {
        this.textComponent = textComponent;
        setOpaque(true);
        setForeground(Color.GRAY);
        new TextComponentDocumentHandler() {
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }
        }.install(textComponent);
        // the text component moves inside its viewport when scrolled
        textComponent.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                repaint();
            }

            public void componentResized(ComponentEvent e) {
                update();
            }
        });
    }

    private void update() {
        revalidate();
        repaint();
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(textComponent.getFont());
        int lines = textComponent.getDocument().getDefaultRootElement().getElementCount();
        return new Dimension(fm.charWidth('0') * Math.max(2, String.valueOf(lines).length()) + 10, 1);
    }

    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        g.setColor(getForeground());
        g.setFont(textComponent.getFont());
        FontMetrics fm = g.getFontMetrics();
        Element root = textComponent.getDocument().getDefaultRootElement();
        int first = textComponent.viewToModel2D(SwingUtilities.convertPoint(this, 0, clip.y, textComponent));
        try {
            for (int i = root.getElementIndex(Math.max(0, first)); i < root.getElementCount(); i++) {
                Rectangle2D r = textComponent.modelToView2D(root.getElement(i).getStartOffset());
                if (r == null)
                    return;
                int y = SwingUtilities.convertPoint(textComponent, 0, (int) r.getY(), this).y;
                if (y > clip.y + clip.height)
                    return;
                String number = String.valueOf(i + 1);
                g.drawString(number, getWidth() - 5 - fm.stringWidth(number), y + (int) r.getHeight() - fm.getDescent());
            }
        } catch (BadLocationException e) {
            // the view is not laid out yet
        }
    }
}
