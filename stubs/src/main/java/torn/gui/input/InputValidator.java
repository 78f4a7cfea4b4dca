// Stand-in for the torn framework's InputValidator: accepts or refuses the input of a dialog (and tells the user why).
package torn.gui.input;

public interface InputValidator {
    boolean validate(InputElement element);
}
