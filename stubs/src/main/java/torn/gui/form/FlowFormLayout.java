// Stand-in for the torn framework's FlowFormLayout: makes a StandardForm put fields side by side until nextLine().
package torn.gui.form;

public class FlowFormLayout {
}
