// Stand-in for the torn framework's DefaultPresentation: a presentation whose slot functions are set one by one (style 1 = bold).
package torn.omea.gui.models.presentation;

import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;

public class DefaultPresentation<T> extends DefaultContentModel<T> implements ObjectPresentation<T> {

    public DefaultPresentation(ObjectSpace space) {
        super(space);
    }

    public void setTitle(ObjectFunctionModel function) {
        add("title", function);
    }

    public void setInfo(ObjectFunctionModel function) {
        add("info", function);
    }

    public void setHint(ObjectFunctionModel function) {
        add("hint", function);
    }

    public void setIcon(ObjectFunctionModel function) {
        add("icon", function);
    }

    public void setFlag(ObjectFunctionModel function) {
        add("flag", function);
    }

    public void setColor(ObjectFunctionModel function) {
        add("color", function);
    }

    public void setStyle(ObjectFunctionModel function) {
        add("style", function);
    }

    public void fireAllObjectsChanged() {
        allObjectsChanged();
    }
}
