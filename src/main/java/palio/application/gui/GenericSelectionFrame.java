/*
 * A SelectionFrame around a selector. Both the OK button and a double click pass an item to
 * select, defined in SelectionFrame. setSelectedObject preselects an item and ignores a veto. The
 * frame is built, packed and centred once, in the constructor.
 */
package palio.application.gui;

import javax.swing.JPanel;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.util.VetoException;

// A selection frame around a selector: OK or a double click picks the selected item.
public class GenericSelectionFrame extends SelectionFrame {

    private final Selector selector;

    public GenericSelectionFrame(Selector selector, String title) {
        super(title, false);
        this.selector = selector;
        selector.setPopupHandler(new SelectorPopupHandler() {
            public void performDoubleClick(Object object) {
                select(object);
            }
        });
        ButtonPane buttons = GUIUtils.createButtonBar(true, new Object[] {createOkButton(), createCloseButton()});
        buttons.setAllButtonsHaveEqualSize(true);
        JPanel pane = Swing.borderVertical(6, null, selector.getPane(), buttons);
        pane.setBorder(Borders.empty6Pixels);
        setContentPane(pane);
        pack();
        GUIUtils.centerOnScreen(this);
    }

    public void ok() {
        // Passes the selector's current item to select, which may be null when nothing is
        // selected.
        select(selector.getSelectedItem());
    }

    public void setSelectedObject(Object object) {
        try {
            // On a veto, the selector keeps its previous selection.
            selector.setSelectedItem(object);
        } catch (VetoException e) {
        }
    }
}
