// Stand-in for the torn framework's NumericField: a text field holding a number of a given class (Integer, Long, BigInteger...).
package torn.gui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JTextField;

public class NumericField extends JTextField {
    private final Class numberClass;

    public NumericField(Class numberClass, int columns) {
        super(columns);
        this.numberClass = numberClass;
        setHorizontalAlignment(RIGHT);
    }

    // Null when blank; text that is no number gives null, or a NumberFormatException when strict.
    public Object getValue(boolean strict) {
        String text = getText().trim();
        if (text.length() == 0)
            return null;
        try {
            return numberClass.getConstructor(String.class).newInstance(text);
        } catch (InvocationTargetException e) {
            if (strict)
                throw new NumberFormatException("Not a number: " + text);
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setValue(Number value) {
        setText(value == null ? "" : value.toString());
    }
}
