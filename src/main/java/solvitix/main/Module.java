package solvitix.main;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

import javax.swing.Timer;

import solvitix.project.Session;

import palio.application.gui.CommonFrame;

import torn.omea.gui.selectors.Selector;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.VetoException;

// A module of a session's main window (a tab of MainFrame): its content, tool bar and menus.
public abstract class Module {
    protected final Session session;
    // disposed when the main window closes; an item added twice is disposed once
    protected final Disposables disposables = new Disposables() {
        private final Set<Disposable> added = Collections.newSetFromMap(new IdentityHashMap<Disposable, Boolean>());

        public void add(Disposable item) {
            if (added.add(item))
                super.add(item);
        }
    };
    final String id, title;
    Component pane, toolBar;
    Component[] menus;

    protected Module(Session session, String id, String title) {
        this.session = session;
        this.id = id;
        this.title = title;
    }

    public abstract Container createContentPane();

    public Component createToolBar() {
        return null;
    }

    public Component[] createMenuBar() {
        return new Component[0];
    }

    public void requestFocus() {
    }

    public void showItem(Object item) {
    }

    public CommonFrame getFrame() {
        return MainFrame.getFrame(session);
    }

    // Selects the items in the selectors in turn, each once the previous one is selected and it lists the item
    // (lists load in the background); gives up after 5 seconds.
    protected static void select(final Selector[] selectors, final Object[] items) {
        new Timer(100, new ActionListener() {
            int ticks;

            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < selectors.length; i++) {
                    if (!Objects.equals(selectors[i].getSelectedItem(), items[i])) {
                        try {
                            selectors[i].setSelectedItem(items[i]);
                        } catch (VetoException ex) {
                            // refused: tried again on the next tick
                        }
                        if (++ticks < 50)
                            return;
                    }
                }
                ((Timer) e.getSource()).stop();
            }
        }).start();
    }
}
