// Stand-in for the torn framework's InputElements: input elements over other editors.
package torn.gui.input;

import java.awt.Component;

import torn.gui.form.Form;
import torn.gui.form.StandardForm;

public class InputElements {
    // An element showing the form; its value is the form itself.
    public static InputElement createFormInput(final Form form) {
        return new InputElement() {
            public Object getValue() {
                return form;
            }

            public void setValue(Object value) {
            }

            public Component getComponent() {
                return form.getPane();
            }

            public void focus() {
                if (form instanceof StandardForm)
                    ((StandardForm) form).focus();
            }
        };
    }
}
