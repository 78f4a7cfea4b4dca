package palio.application.gui;

import torn.delegate.SelectionDelegate;

// A frame for picking an object: select(...) hands it to the selection delegate and closes the frame.
public class SelectionFrame extends CommonFrame {

    private SelectionDelegate selectionDelegate;

    public SelectionFrame(String title, boolean modal) {
        super(title);
        setModal(modal);
    }

    public void setSelectionDelegate(SelectionDelegate delegate) {
        selectionDelegate = delegate;
    }

    // shows the given object as the current choice; frames that can show one override this
    public void setSelectedObject(Object object) {
    }

    protected void select(Object object) {
        close();
        if (selectionDelegate != null)
            selectionDelegate.objectSelected(object);
    }
}
