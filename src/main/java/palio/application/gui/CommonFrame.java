/*
 * A JFrame whose content sits in a private root panel, below an optional tool bar. The window's
 * close button, Escape and the Close button all go through close(), which hides the frame, and
 * ok() closes by default. A modal frame copies dialog behaviour: showing it disables an enabled
 * parent frame, and hiding or disposing it enables that parent again and brings it to the front.
 * The disposables run on windowClosed, which follows dispose and not a mere hide.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import palio.application.util.CommonsLanguage;

import torn.util.Disposables;

// The program's window. A modal frame disables its parent frame while it is shown, as a dialog does.
// Closing the window calls close(), which hides it (so that popup managers can show it again);
// its disposables are disposed when the frame is disposed.
public class CommonFrame extends JFrame {

    private final Disposables disposables = new Disposables();
    private final JPanel root = new JPanel(new BorderLayout());
    private JToolBar toolBar;
    /**
     * setModal and setParentFrame must come before the frame is shown, because blockParent checks
     * them only at that moment.
     */
    private Frame parentFrame;
    private boolean modal;
    /**
     * Records that this frame did the disabling. releaseParent then enables only a parent it
     * disabled itself, and leaves alone a parent that was already disabled when the frame was
     * shown.
     */
    private boolean parentDisabled;

    public CommonFrame(String title) {
        super(title);
        // Stops Swing from hiding or disposing the frame by itself, so the window's close button
        // reaches close(), which subclasses may override.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // super installs root as the real content pane. The overridden setContentPane puts
        // callers' panes inside root, under the tool bar.
        super.setContentPane(root);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
            public void windowClosed(WindowEvent e) {
                // Fires only after dispose, so a frame hidden by close() keeps its disposables and
                // can be shown again.
                disposables.disposeAll();
            }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                frameWasShown();
            }
        });
        // Escape pressed anywhere in the focused frame acts like the close button.
        getRootPane().registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void setParentFrame(Frame parent) {
        parentFrame = parent;
        if (parent != null && parent.getIconImage() != null)
            setIconImage(parent.getIconImage());
    }

    public void setParentFrameFromComponent(Component c) {
        // Uses the component itself when it is a Frame, otherwise its nearest Frame ancestor. With
        // neither, the parent becomes null and no parent is disabled.
        setParentFrame(c instanceof Frame ? (Frame) c : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c));
    }

    public Disposables getDisposables() {
        return disposables;
    }

    // the content pane sits below the tool bar
    public void setContentPane(Container pane) {
        // removeAll also removes the tool bar, so it is added back before the new pane.
        root.removeAll();
        if (toolBar != null)
            root.add(toolBar, BorderLayout.NORTH);
        root.add(pane, BorderLayout.CENTER);
        root.revalidate();
    }

    public void setToolBar(JToolBar bar) {
        if (toolBar != null)
            root.remove(toolBar);
        toolBar = bar;
        if (bar != null)
            root.add(bar, BorderLayout.NORTH);
        root.revalidate();
    }

    public void setVisible(boolean visible) {
        if (visible)
            blockParent();
        else
            releaseParent();
        super.setVisible(visible);
    }

    public void dispose() {
        releaseParent();
        super.dispose();
    }

    private void blockParent() {
        // The !isVisible check keeps a repeated setVisible(true) on a shown frame from running
        // this again. A parent that is already disabled is left alone.
        if (modal && parentFrame != null && parentFrame.isEnabled() && !isVisible()) {
            parentFrame.setEnabled(false);
            parentDisabled = true;
        }
    }

    private void releaseParent() {
        if (parentDisabled) {
            parentDisabled = false;
            parentFrame.setEnabled(true);
            parentFrame.toFront();
        }
    }

    public void ok() {
        close();
    }

    public void close() {
        setVisible(false);
    }

    protected void frameWasShown() {
    }

    protected Component createOkButton() {
        return createButton(CommonsLanguage.getText("generics.ok"), true);
    }

    protected Component createCloseButton() {
        return createButton(CommonsLanguage.getText("generics.close"), false);
    }

    private JButton createButton(String text, final boolean ok) {
        JButton button = new JButton(new AbstractAction(text) {
            public void actionPerformed(ActionEvent e) {
                if (ok)
                    ok();
                else
                    close();
            }
        });
        // The OK button becomes the default button, so Enter in the frame runs ok().
        if (ok)
            getRootPane().setDefaultButton(button);
        return button;
    }
}
