/*
 * Shows a set of objects in a scrollable list and reports a left double-click on an entry to an
 * optional selection delegate. setContent fills a StaticOmeaSetModel, which a SetBasedListModel
 * turns into rows ordered by Comparators.comparable. functionModel, built over the objects' key
 * function, is handed both to that list model and to SwingModels.createList. The delegate is read
 * at click time, so it can be set or replaced after the frame is built; while it is null,
 * double-clicks do nothing.
 */
package solvitix.tools.relgraph;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import solvitix.util.Language;

import palio.application.gui.CommonFrame;
import palio.application.gui.CommonList;
import palio.services.designer.PalioMetaData;

import torn.delegate.SelectionDelegate;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.StaticOmeaSetModel;
import torn.omea.gui.swing.SwingModels;

public class ObjectsListFrame extends CommonFrame {

    public ObjectsListFrame(OmeaContext context, Frame parent) {
        this(context, Language.getText("objects.list-frame-title"));
        setParentFrameFromComponent(parent);
    }

    public ObjectsListFrame(OmeaContext context, String title) {
        super(title);
        objects = new StaticOmeaSetModel(context, "objects");
        // The same bridge serves the list model and the Swing list, so both rely on one key
        // function over this frame's object set.
        OmeaToFunctionBridge functionModel = new OmeaToFunctionBridge((ObjectSetModel) objects, context, OmeaFunctions.key(PalioMetaData.objects()));
        objectsList = new CommonList(
                SwingModels.createList(
                        new SetBasedListModel(objects, functionModel, Comparators.comparable),
                        functionModel
                )
        );
        setupFrame();
    }

    public void setContent(Collection items) {
        objects.setContent(items);
    }

    private void setupFrame() {
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(createListPane(), BorderLayout.CENTER);
        setContentPane(pane);
    }

    private final StaticOmeaSetModel objects;
    private final JList objectsList;

    private Component createListPane() {
        objectsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click counts; the selection may be null or a value
                // that is not an OmeaObjectId, and the instanceof check filters those out before
                // the delegate is called.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    Object selected = objectsList.getSelectedValue();
                    if (selected instanceof OmeaObjectId)
                        select(selected);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(objectsList);
        return GUIUtils.borderComponent(scroll, 2,0,2,0);
    }

    private SelectionDelegate selectionDelegate;

    private void select(Object obj) {
        if (selectionDelegate != null)
            selectionDelegate.objectSelected(obj);
    }

    public void setSelectionDelegate(SelectionDelegate selectionDelegate) {
        this.selectionDelegate = selectionDelegate;
    }
}
