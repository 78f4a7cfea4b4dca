package solvitix.gui.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import palio.application.util.ActionBuilder;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.gui.form.StandardForm;
import torn.omea.framework.errors.OmeaException;
import torn.util.Property;

/*
 * An action asking for a form: each time it is performed a new form is made (createForm), filled (setupFrame,
 * false cancels) and shown in a frame that disables the parent's frame; OK validates the form and calls
 * performAction, whose error keeps the frame open.
 */
public abstract class FormBasedAction extends ExtendedAction {

	private final String title;
	private final Component parent;

	public FormBasedAction(String name, String title, Component parent, Property... properties) {
		super(name);
		for (Property property : properties)
			putProperty(property);
		this.title = title;
		this.parent = parent;
	}

	public Component getParent() {
		return parent;
	}

	protected abstract void createForm(StandardForm form);

	protected boolean setupFrame(StandardForm form) throws OmeaException {
		return true;
	}

	protected abstract void performAction(StandardForm form) throws OmeaException;

	public void actionPerformed(ActionEvent e) {
		final StandardForm form = new StandardForm();
		createForm(form);
		try {
			if (!setupFrame(form))
				return;
		} catch (OmeaException ex) {
			Messages.showErrorMessage(ex);
			return;
		}
		ActionBuilder.showForm(parent, title, form, () -> performAction(form));
	}
}
