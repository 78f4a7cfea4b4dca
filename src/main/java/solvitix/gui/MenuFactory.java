package solvitix.gui;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import palio.application.gui.Swing;

import torn.omea.gui.ComponentFactory;
import torn.omea.gui.selectors.Selector;

public class MenuFactory {

	/*
	 * The selector with a small bar on top: the title in the middle, the item actions (top actions, "-" for a
	 * separator) on the left and the general ones (e.g. refresh) on the right. Either array may be null.
	 */
	public static Selector appendSmallTopMenu(Selector selector, String title, Object[] topActions, Object[] generalActions) {
		JLabel header = new JLabel(title, SwingConstants.CENTER);
		JPanel top = Swing.borderHorizontal(2,
				topActions == null ? null : Swing.toolBar(false, topActions),
				header,
				generalActions == null ? null : Swing.toolBar(false, generalActions));
		top.setPreferredSize(new Dimension(26, 26));
		return ComponentFactory.replaceSelectorPane(selector, Swing.borderVertical(2, top, selector.getPane(), null));
	}
}
