package solvitix.select;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import palio.application.gui.Borders;
import palio.application.gui.SelectionFrame;
import palio.application.gui.Swing;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

// A selection frame around a selector: OK or a double click on an item selects it, Close closes.
abstract class SelectorFrame extends SelectionFrame {

	protected Selector selector;

	SelectorFrame(String title) {
		super(title, true);
	}

	// buttons: Actions or components shown before OK and Close
	protected void install(Selector selector, Object... buttons) {
		this.selector = selector;
		Selector list = selector instanceof CascadeSelector ? ((CascadeSelector) selector).getDetailtSelector() : selector;
		list.getControl().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					ok();
			}
		});
		Object[] items = new Object[buttons.length + 2];
		System.arraycopy(buttons, 0, items, 0, buttons.length);
		items[buttons.length] = createOkButton();
		items[buttons.length + 1] = createCloseButton();
		ButtonPane bar = GUIUtils.createButtonBar(true, items);
		bar.setBorder(Borders.empty6Pixels);
		setContentPane(Swing.borderVertical(0, null, selector.getPane(), bar));
		setSize(400, 500);
	}

	public void ok() {
		Object item = selector.getSelectedItem();
		if (item != null)
			select(item);
	}

	public void setSelectedObject(Object object) {
		try {
			selector.setSelectedItem(object);
		} catch (VetoException e) {
			// the selector keeps its selection
		}
	}
}
