package palio.application.filters;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palio.application.gui.Swing;

import torn.omea.framework.core.Query;
import torn.omea.framework.queries.Queries;

// Filters combined into one query: the left pane switches each filter on or off, and shows the settings of the one
// clicked last. Changes are told to the listeners a moment later, all at once, or at once by flush().
public class FilterPane {

    private final Filter[] filters;
    private final JCheckBox[] boxes;
    private final JPanel leftPane = new JPanel(new BorderLayout());
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    private final JComponent pane;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    private final Timer timer = new Timer(400, e -> fire());

    public FilterPane(Filter[] filters) {
        this.filters = filters;
        boxes = new JCheckBox[filters.length];
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (int i = 0; i < filters.length; i++) {
            final int index = i;
            final JCheckBox box = boxes[i] = new JCheckBox(filters[i].getTitle());
            box.addActionListener(e -> {
                cardLayout.show(cards, String.valueOf(index));
                changed();
            });
            list.add(box);
            cards.add(filters[i].getPane(), String.valueOf(i));
            filters[i].addChangeListener(e -> {
                if (box.isSelected())
                    changed();
            });
        }
        leftPane.add(list, BorderLayout.NORTH);
        pane = Swing.borderHorizontal(4, leftPane, cards, null);
        timer.setRepeats(false);
        changed();
    }

    public JComponent getPane() {
        return pane;
    }

    public JComponent getLeftPane() {
        return leftPane;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    // the conditions of the filters switched on, or null when none restricts anything
    public Query getQuery() {
        Query query = null;
        for (int i = 0; i < filters.length; i++) {
            Query q = boxes[i].isSelected() ? filters[i].getQuery() : null;
            if (q != null)
                query = query == null ? q : Queries.and(query, q);
        }
        return query;
    }

    // switches every filter off and resets its settings
    public void clear() {
        for (int i = 0; i < filters.length; i++) {
            boxes[i].setSelected(false);
            filters[i].clear();
        }
        changed();
    }

    // switches the filter on and shows its settings
    public void setActiveFilter(Filter filter) {
        int i = Arrays.asList(filters).indexOf(filter);
        boxes[i].setSelected(true);
        cardLayout.show(cards, String.valueOf(i));
        changed();
    }

    // tells the listeners of pending changes now
    public void flush() {
        timer.stop();
        fire();
    }

    private void changed() {
        timer.restart();
    }

    private void fire() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners))
            l.stateChanged(e);
    }
}
