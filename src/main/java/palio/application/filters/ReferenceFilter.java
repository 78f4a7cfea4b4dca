/*
 * Restricts rows to those whose reference, named by the reference field, points to any
 * OmeaObjectId selected in the selector. With nothing usable selected, getQuery returns null, so
 * the filter restricts nothing. Selection changes are reported through fireFilterChanged, which
 * FilterPane listens to. clear empties the selection.
 */
package palio.application.filters;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

import palio.application.gui.Swing;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

// Rows whose reference points to one of the objects selected in the selector.
public class ReferenceFilter extends Filter {

    private final OmeaPool pool;
    private final String reference;
    private final Selector selector;
    private final JComponent pane;

    public ReferenceFilter(OmeaPool pool, String reference, String title, String onlyTitle, Selector selector) {
        super(title);
        this.pool = pool;
        this.reference = reference;
        this.selector = selector;
        pane = Swing.borderVertical(2, new JLabel(onlyTitle), selector.getPane(), null);
        selector.addObjectSelectionListener((previous, next) -> fireFilterChanged());
        // a multiple selection can grow without changing its first item
        if (selector.getControl() instanceof JList)
            ((JList) selector.getControl()).addListSelectionListener(e -> {
                // Only the last event of a selection gesture fires, so dragging across a list does
                // not report a change at every step.
                if (!e.getValueIsAdjusting())
                    fireFilterChanged();
            });
    }

    public Component getPane() {
        return pane;
    }

    public Query getQuery() {
        List<Object> ids = new ArrayList<Object>();
        // Items of any other type are skipped, so a selection of only such items gives null.
        for (Object item : selector.getSelectedItems())
            if (item instanceof OmeaObjectId)
                ids.add(item);
        return ids.isEmpty() ? null : Queries.refAccessOneOf(pool, reference, ids);
    }

    public void clear() {
        try {
            // A veto is ignored, so clear can leave the selection as it was.
            selector.setSelectedItem(null);
        } catch (VetoException e) {
        }
    }
}
