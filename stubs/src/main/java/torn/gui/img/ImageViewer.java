// Stand-in for the torn framework's ImageViewer: shows an image centred, scaled down when it does not fit.
package torn.gui.img;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

public class ImageViewer extends JComponent {
    private Image image;

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (image == null)
            return;
        // the size is known once the image is loaded; drawing with this observer repaints then
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        if (w <= 0 || h <= 0)
            return;
        double scale = Math.min(1.0, Math.min((double) getWidth() / w, (double) getHeight() / h));
        int sw = (int) (w * scale);
        int sh = (int) (h * scale);
        g.drawImage(image, (getWidth() - sw) / 2, (getHeight() - sh) / 2, sw, sh, this);
    }
}
