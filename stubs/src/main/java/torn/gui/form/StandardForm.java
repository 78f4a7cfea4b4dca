// Stand-in for the torn framework's StandardForm: a form of labelled fields (text, number, yes/no, choice, date...) in a grid.
package torn.gui.form;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.text.JTextComponent;

import torn.gui.DataModels;
import torn.gui.NumericField;
import torn.util.NumberRange;
import torn.util.ValidationException;

public class StandardForm implements Form {
    // Flag of the int argument of the add methods: the field is shown but cannot be edited.
    private static final int READ_ONLY = 32;

    private final JPanel pane = new JPanel(new GridBagLayout());
    private final boolean flow;
    private final Map<Object, FormField> fields = new LinkedHashMap<>();
    private final Map<Object, List<FieldValidator>> validators = new HashMap<>();
    private final Map<Object, FieldAccessMethod> getMethods = new HashMap<>();
    private final Map<Object, FieldAccessMethod> setMethods = new HashMap<>();
    private final List<FormListener> listeners = new ArrayList<>();
    private int row;
    private int column;
    private int setting;
    private ActionListener hyperlink;
    private Object defaultField;

    // One field per line.
    public StandardForm() {
        this(null);
    }

    // With a FlowFormLayout, fields follow each other on a line until nextLine().
    public StandardForm(FlowFormLayout layout) {
        flow = layout != null;
    }

    public JComponent getPane() {
        return pane;
    }

    // --- adding fields

    // Adds a field shown with the label (none when empty) and reported to the form listeners.
    public void addField(String id, String label, FormField field) {
        field.form = this;
        field.id = id;
        field.title = label == null || label.length() == 0 ? id : label;
        fields.put(id, field);
        if (field.view != null)
            place(label, field);
        fire(new FormEvent(this, id, false), true);
    }

    public void addStringField(String id, String label) {
        addStringField(id, label, 0);
    }

    public void addStringField(String id, String label, int flags) {
        addField(id, label, new TextField(new JTextField(20), null, flags));
    }

    // An editable combo box: any text, or one of the suggestions.
    public void addStringField(String id, String label, ListModel suggestions, ListCellRenderer renderer, int flags) {
        final JComboBox combo = new JComboBox(DataModels.createComboBoxModel(suggestions));
        combo.setEditable(true);
        combo.setEnabled((flags & READ_ONLY) == 0);
        if (renderer != null)
            combo.setRenderer(renderer);
        addField(id, label, new FormField(combo, null) {
            public Object getContents() {
                Object item = combo.getEditor().getItem();
                return item == null || item.toString().length() == 0 ? null : item.toString();
            }

            public void setContentsImpl(Object value) {
                combo.setSelectedItem(value);
            }
        });
    }

    public void addTextAreaField(String id, String label, int rows, int flags) {
        JTextArea area = new JTextArea(rows, 30);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        addField(id, label, new TextField(area, new JScrollPane(area), flags));
    }

    public void addNumericField(String id, String label, Class numberClass, int flags) {
        addNumericField(id, label, numberClass, null, flags);
    }

    // Values of the number class (Integer, Long, BigInteger...), within the range when there is one.
    public void addNumericField(String id, String label, Class numberClass, final NumberRange range, int flags) {
        final NumericField number = new NumericField(numberClass, 8);
        number.setEditable((flags & READ_ONLY) == 0);
        addField(id, label, new FormField(number, null) {
            public Object getContents() {
                return number.getValue(false);
            }

            public void setContentsImpl(Object value) {
                number.setValue((Number) value);
            }

            void check() throws FieldValidationException {
                try {
                    Object value = number.getValue(true);
                    if (value != null && range != null && !range.contains((Comparable) value))
                        throw new FieldValidationException("the value must lie in " + range);
                } catch (NumberFormatException e) {
                    throw new FieldValidationException("a number is required");
                }
            }
        });
    }

    // Values are Boolean, never null.
    public void addYesNoField(String id, String label) {
        final JCheckBox box = new JCheckBox(label);
        addField(id, label, new FormField(box, null) {
            public Object getContents() {
                return Boolean.valueOf(box.isSelected());
            }

            public void setContentsImpl(Object value) {
                box.setSelected(Boolean.TRUE.equals(value));
            }
        });
    }

    // Values are the items of the model (or what setField gave, even when not in the model).
    public void addChoiceField(String id, String label, ComboBoxModel model) {
        final JComboBox combo = new JComboBox(model);
        addField(id, label, new FormField(combo, null) {
            public Object getContents() {
                return combo.getSelectedItem();
            }

            public void setContentsImpl(Object value) {
                combo.getModel().setSelectedItem(value);
            }
        });
    }

    // Values are Dates shown in the format.
    public void addSimpleDateField(String id, String label, DateFormat format, int flags) {
        addField(id, label, new DateField(format, false, flags));
    }

    // Values are Timestamps shown in the format.
    public void addTimestampField(String id, String label, DateFormat format) {
        addField(id, label, new DateField(format, true, 0));
    }

    // A field that only holds a value.
    public void addInvisibleField(String id) {
        addField(id, null, new FormField(null, null) {
            private Object value;

            public Object getContents() {
                return value;
            }

            public void setContentsImpl(Object value) {
                this.value = value;
            }
        });
    }

    public void addBevelSeparator() {
        addLine(new JSeparator());
    }

    public void addBevelHeader(String title) {
        JPanel header = new JPanel(new GridBagLayout());
        header.add(new JLabel(title));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(0, 4, 0, 0);
        header.add(new JSeparator(), c);
        addLine(header);
    }

    // The following fields start a new line (flow layout).
    public void nextLine() {
        if (column > 0) {
            row++;
            column = 0;
        }
    }

    // The label of the next added field becomes a link calling the listener.
    public void createLabelAsHyperlink(ActionListener listener) {
        hyperlink = listener;
    }

    // --- field set-up

    public void addFieldValidator(String id, FieldValidator validator) {
        validators.computeIfAbsent(id, k -> new ArrayList<>()).add(validator);
    }

    public void setFieldGetMethod(String id, FieldAccessMethod method) {
        getMethods.put(id, method);
    }

    public void setFieldSetMethod(String id, FieldAccessMethod method) {
        setMethods.put(id, method);
    }

    public void setRendererForField(String id, ListCellRenderer renderer) {
        ((JComboBox) field(id).getControl()).setRenderer(renderer);
    }

    public void setFieldToolTipText(String id, String text) {
        FormField f = field(id);
        f.getControl().setToolTipText(text);
        if (f.label != null)
            f.label.setToolTipText(text);
    }

    public void setFieldEnabled(String id, boolean enabled) {
        FormField f = field(id);
        setEnabled(f.view, enabled);
        if (f.label != null)
            f.label.setEnabled(enabled);
    }

    public void setFieldEditable(String id, boolean editable) {
        field(id).setEditable(editable);
    }

    // Widths of the field's control; -1 keeps one. With a maximum the control no longer stretches.
    public void setControlWidthPreferences(String id, int min, int pref, int max) {
        JComponent view = field(id).view;
        int height = view.getPreferredSize().height;
        if (min >= 0)
            view.setMinimumSize(new Dimension(min, height));
        if (pref >= 0)
            view.setPreferredSize(new Dimension(pref, height));
        if (max >= 0) {
            view.setMaximumSize(new Dimension(max, height));
            GridBagLayout layout = (GridBagLayout) pane.getLayout();
            GridBagConstraints c = layout.getConstraints(view);
            c.fill = GridBagConstraints.NONE;
            layout.setConstraints(view, c);
        }
    }

    // The field focused first (see focus()).
    public void setDefaultField(String id) {
        defaultField = id;
    }

    // Focuses the default field, or the first field shown.
    public void focus() {
        for (FormField f : fields.values()) {
            if (f.getControl() != null && (defaultField == null || defaultField.equals(f.id))) {
                f.getControl().requestFocusInWindow();
                return;
            }
        }
    }

    // --- values

    public Object getField(Object id) {
        FormField f = field(id);
        FieldAccessMethod method = getMethods.get(id);
        return method != null ? method.get(f) : f.getContents();
    }

    public void setField(Object id, Object value) {
        set(id, value, false);
    }

    public void setFieldAsUser(Object id, Object value) {
        set(id, value, true);
    }

    public List<Object> getFields() {
        return new ArrayList<>(fields.keySet());
    }

    // The stand-in keeps no record of changes since the last accept, so there is nothing to do.
    public void acceptContents() {
    }

    public void addFormListener(FormListener listener) {
        listeners.add(listener);
    }

    // Checks every field in order; the first refusal names the field (its label) and focuses it.
    public void validateContents() throws ValidationException {
        for (FormField f : fields.values()) {
            try {
                f.check();
                for (FieldValidator v : validators.getOrDefault(f.id, new ArrayList<>()))
                    v.validate(f);
            } catch (FieldValidationException e) {
                if (f.getControl() != null)
                    f.getControl().requestFocusInWindow();
                throw new ValidationException(f.title + ": " + e.getMessage());
            }
        }
    }

    // --- implementation

    private FormField field(Object id) {
        FormField f = fields.get(id);
        if (f == null)
            throw new IllegalArgumentException("No form field " + id);
        return f;
    }

    private void set(Object id, Object value, boolean userAction) {
        FormField f = field(id);
        FieldAccessMethod method = setMethods.get(id);
        setting++;
        try {
            if (method != null)
                method.set(f, value);
            else
                f.setContentsImpl(value);
        } finally {
            setting--;
        }
        fire(new FormEvent(this, id, userAction), false);
    }

    void userChanged(FormField f) {
        if (setting == 0)
            fire(new FormEvent(this, f.id, true), false);
    }

    private void fire(FormEvent e, boolean added) {
        for (FormListener l : new ArrayList<>(listeners)) {
            if (added)
                l.fieldAdded(e);
            else
                l.dataChanged(e);
        }
    }

    private void place(String text, FormField field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.NORTHWEST;
        if (text != null && text.length() > 0 && !(field.getControl() instanceof JCheckBox)) {
            field.label = new JLabel(text);
            if (hyperlink != null)
                makeHyperlink(field.label, hyperlink);
            pane.add(field.label, c);
        }
        hyperlink = null;
        boolean area = field.view instanceof JScrollPane;
        c.gridx = column + 1;
        c.fill = area ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.weighty = area ? 1 : 0;
        pane.add(field.view, c);
        if (flow)
            column += 2;
        else
            row++;
    }

    private void addLine(Component line) {
        nextLine();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(4, 2, 4, 2);
        pane.add(line, c);
    }

    private static void makeHyperlink(final JLabel label, final ActionListener listener) {
        label.setText("<html><u>" + label.getText() + "</u></html>");
        label.setForeground(Color.blue);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (label.isEnabled())
                    listener.actionPerformed(new ActionEvent(label, ActionEvent.ACTION_PERFORMED, "hyperlink"));
            }
        });
    }

    private static void setEnabled(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                setEnabled(child, enabled);
    }

    // A text field or area; values are Strings, null when blank.
    private static class TextField extends FormField {
        TextField(JTextComponent text, JComponent view, int flags) {
            super(text, view);
            text.setEditable((flags & READ_ONLY) == 0);
        }

        public Object getContents() {
            String text = ((JTextComponent) getControl()).getText();
            return text.length() == 0 ? null : text;
        }

        public void setContentsImpl(Object value) {
            ((JTextComponent) getControl()).setText(value == null ? "" : value.toString());
        }
    }

    // A date in a text field; the value set is kept while its text is unchanged.
    private static class DateField extends FormField {
        private final DateFormat format;
        private final boolean timestamp;
        private Object value;

        DateField(DateFormat format, boolean timestamp, int flags) {
            super(new JTextField(16), null);
            this.format = format;
            this.timestamp = timestamp;
            ((JTextField) getControl()).setEditable((flags & READ_ONLY) == 0);
        }

        private String text() {
            return ((JTextField) getControl()).getText().trim();
        }

        public Object getContents() {
            try {
                return parse();
            } catch (ParseException e) {
                return null;
            }
        }

        private Object parse() throws ParseException {
            String text = text();
            if (text.length() == 0)
                return null;
            if (value != null && text.equals(format.format(value)))
                return value;
            Date date = format.parse(text);
            return timestamp ? new Timestamp(date.getTime()) : date;
        }

        public void setContentsImpl(Object value) {
            this.value = value;
            ((JTextField) getControl()).setText(value == null ? "" : format.format(value));
        }

        void check() throws FieldValidationException {
            try {
                parse();
            } catch (ParseException e) {
                throw new FieldValidationException("a date like " + format.format(new Date()) + " is required");
            }
        }
    }
}
