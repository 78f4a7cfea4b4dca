// Stand-in for the torn framework's ComponentFactory: selectors and editors shown in another pane.
package torn.omea.gui;

import java.awt.Component;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SwitchableSelector;

public class ComponentFactory {

    // the same selector, whose pane is the given one (which holds the selector's own pane)
    public static Selector replaceSelectorPane(Selector selector, Component pane) {
        return new SwitchableSelector(selector, pane);
    }

    public static Editor replaceEditorPane(final Editor editor, final Component pane) {
        return new Editor() {
            public Component getPane() {
                return pane;
            }

            public void startEditing(Object item) {
                editor.startEditing(item);
            }

            public void stopEditing() {
                editor.stopEditing();
            }

            public void cancelEditing() {
                editor.cancelEditing();
            }
        };
    }
}
