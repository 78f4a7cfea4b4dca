/*
 * Adds fields to a StandardForm together with their validators: single-line and multi-line text
 * with a required check and a length limit, a combo box over a list model with an optional choice
 * button, and a file name with a save dialog. createChoiceButton connects a choice field to a
 * selection frame popped up by a WindowPopupProxy. The frame's choice is written into the form
 * through setFieldAsUser, as a user edit would be.
 */
package palio.application.gui;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import torn.gui.DataModels;
import torn.gui.form.FieldValidators;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;

// Fields added to standard forms together with their validators.
public class FormUtils {

    public static void addStringField(StandardForm form, String id, String label, boolean notNull, int maxChars) {
        form.addStringField(id, label);
        addValidators(form, id, notNull, maxChars);
    }

    public static void addTextAreaField(StandardForm form, String id, String label, boolean notNull, int maxChars) {
        form.addTextAreaField(id, label, 4, 0);
        addValidators(form, id, notNull, maxChars);
    }

    private static void addValidators(StandardForm form, String id, boolean notNull, int maxChars) {
        if (notNull)
            form.addFieldValidator(id, FieldValidators.notNull());
        // The length limit is added even when the field is optional.
        form.addFieldValidator(id, FieldValidators.maxChars(maxChars));
    }

    // a combo box over the items, with the choice button (may be null) beside it; the value is the chosen item
    public static void addChoiceField(StandardForm form, String id, String label, boolean notNull,
            ListModel items, Component button) {
        // The combo box model is built from the items by DataModels, and the selected item is the
        // field's value.
        final JComboBox combo = new JComboBox(DataModels.createComboBoxModel(items));
        // Without a button, the second FormField argument is null. With one, the combo box and the
        // button share a horizontal panel.
        form.addField(id, label, new FormField(combo, button == null ? null : Swing.borderHorizontal(2, null, combo, button)) {
            public Object getContents() {
                return combo.getSelectedItem();
            }

            public void setContentsImpl(Object value) {
                combo.getModel().setSelectedItem(value);
            }
        });
        if (notNull)
            form.addFieldValidator(id, FieldValidators.notNull());
    }

    // a "..." button showing the proxy's selection frame, whose choice becomes the field's value
    public static Component createChoiceButton(final StandardForm form, final String fieldId, final WindowPopupProxy proxy) {
        final JButton button = new JButton("...");
        button.setRequestFocusEnabled(false);
        button.addActionListener(e -> {
            // Only a SelectionFrame is configured; any other window from the proxy is just shown.
            Window window = proxy.popupWindow();
            if (window instanceof SelectionFrame) {
                SelectionFrame frame = (SelectionFrame) window;
                // The chosen object is written into the field as a user edit. The frame starts on
                // the field's current value and takes the button's frame as parent, so a modal
                // selection frame disables that frame.
                frame.setSelectionDelegate(object -> form.setFieldAsUser(fieldId, object));
                frame.setSelectedObject(form.getField(fieldId));
                frame.setParentFrameFromComponent(button);
            }
        });
        return button;
    }

    // a file name (String) typed or chosen with a save dialog showing the files matching the pattern, e.g. "*.zip"
    public static void addSaveFileField(final StandardForm form, final String id, String label,
            final String dialogTitle, final String pattern) {
        final JTextField text = new JTextField(30);
        final JButton button = new JButton("...");
        button.setRequestFocusEnabled(false);
        // Takes the text after the last dot: "*.zip" gives "zip". A pattern without a dot gives
        // index -1 + 1 = 0, so the whole pattern becomes the extension.
        final String extension = pattern.substring(pattern.lastIndexOf('.') + 1);
        button.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(dialogTitle);
            chooser.setFileFilter(new FileNameExtensionFilter(pattern, extension));
            // With empty text, the chooser opens at its default place, with no file preselected.
            if (text.getText().length() > 0)
                chooser.setSelectedFile(new File(text.getText()));
            if (chooser.showSaveDialog(button) != JFileChooser.APPROVE_OPTION)
                return;
            String name = chooser.getSelectedFile().getPath();
            // The check ignores case: "Backup.ZIP" stays as it is, while "backup" becomes
            // "backup.zip".
            if (!name.toLowerCase().endsWith("." + extension.toLowerCase()))
                name += "." + extension;
            form.setFieldAsUser(id, name);
        });
        form.addField(id, label, new FormField(text, Swing.borderHorizontal(2, null, text, button)) {
            public Object getContents() {
                // Blank or whitespace-only text gives null, which the required check rejects.
                // Otherwise the trimmed text is the value.
                return text.getText().trim().length() == 0 ? null : text.getText().trim();
            }

            public void setContentsImpl(Object value) {
                text.setText(value == null ? "" : value.toString());
            }
        });
        // The file name field is always required.
        form.addFieldValidator(id, FieldValidators.notNull());
    }
}
