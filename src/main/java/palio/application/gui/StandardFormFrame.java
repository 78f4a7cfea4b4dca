package palio.application.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.util.ValidationException;

// A frame showing a form with OK and Cancel. OK validates the form and calls performAction(); true closes the frame.
// Subclasses call setupFrame() (which calls createForm()) once they are ready.
public abstract class StandardFormFrame extends CommonFrame {

    private final int width;
    private Form form;

    // width: the least width of the form, in characters
    public StandardFormFrame(String title, int width) {
        super(title);
        this.width = width;
    }

    protected abstract Form createForm();

    protected abstract boolean performAction();

    public Form getForm() {
        return form;
    }

    // asked each time before the frame is shown; false keeps it hidden
    protected boolean canShowFrame() {
        return true;
    }

    protected void setupFrame() {
        form = createForm();
        JComponent formPane = form.getPane();
        int least = width * formPane.getFontMetrics(formPane.getFont()).charWidth('n');
        Dimension size = formPane.getPreferredSize();
        formPane.setPreferredSize(new Dimension(Math.max(size.width, least), size.height));
        ButtonPane buttons = GUIUtils.createButtonBar(true, new Object[] {createOkButton(), createCancelButton()});
        buttons.setAllButtonsHaveEqualSize(true);
        JPanel pane = Swing.borderVertical(6, null, formPane, buttons);
        pane.setBorder(Borders.empty6Pixels);
        setContentPane(pane);
    }

    private Component createCancelButton() {
        return new JButton(new AbstractAction(CommonsLanguage.getText("generics.cancel")) {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
    }

    public void ok() {
        try {
            form.validateContents();
        } catch (ValidationException e) {
            Messages.showErrorMessage(e);
            return;
        }
        if (performAction())
            close();
    }

    public void setVisible(boolean visible) {
        if (visible && !isVisible() && !canShowFrame())
            return;
        super.setVisible(visible);
    }
}
