// Stand-in for the torn framework's EditContextEvent: an EditContext event about one item (null for all items).
package torn.editor.context;

import java.util.EventObject;

public class EditContextEvent extends EventObject {
    private final Object item;

    public EditContextEvent(EditContext source, Object item) {
        super(source);
        this.item = item;
    }

    public Object getItem() {
        return item;
    }
}
