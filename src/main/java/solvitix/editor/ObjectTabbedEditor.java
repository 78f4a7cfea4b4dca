/*
 * Keeps a list of object ids in step with the tab strip, index for index, and shows the root
 * editor's pane below the tabs. When the user selects a tab, its id goes to the object selector.
 * openTab and dropTab change the tabs under the updating flag, so their own tab changes do not
 * reach the selector. Titles are rebuilt from each object's code or name whenever the edit
 * context's modification state or the short-code setting changes.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import solvitix.modules.object.ObjectEditContext;
import solvitix.prefs.ObjectTabsConfiguration;
import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Language;

import palio.application.config.Configuration;
import palio.application.config.ConfigurationListener;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

// The tabs of the opened objects above the source editor: choosing a tab selects its object, the tab's popup menu
// closes it; modified objects are marked with '*'.
public class ObjectTabbedEditor extends JPanel {
    private final PalioEnvironment env;
    private final Selector objectSelector;
    private final ObjectContentEditor.TextEditor rootEditor;
    private final ObjectEditContext editContext;
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    /**
     * Index i of items is the object of tab i; every addition or removal changes both.
     */
    private final List<OmeaObjectId> items = new ArrayList<>();
    /**
     * True while this class changes the tabs itself; the change listener ignores tab events then.
     */
    private boolean updating;

    public ObjectTabbedEditor(PalioEnvironment env, Selector objectSelector, ObjectContentEditor.TextEditor rootEditor, ObjectEditContext editContext) {
        super(new BorderLayout());
        this.env = env;
        this.objectSelector = objectSelector;
        this.rootEditor = rootEditor;
        this.editContext = editContext;
        add(tabs, BorderLayout.NORTH);
        add(rootEditor.getPane(), BorderLayout.CENTER);
        tabs.addChangeListener(e -> {
            int i = tabs.getSelectedIndex();
            // getSelectedIndex is -1 once no tab is left, so nothing is selected then.
            if (!updating && i >= 0)
                select(items.get(i));
        });
        tabs.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The tab index is taken at press time and captured by the menu item's listener.
                final int i = tabs.indexAtLocation(e.getX(), e.getY());
                if (i >= 0 && SwingUtilities.isRightMouseButton(e)) {
                    JPopupMenu menu = new JPopupMenu();
                    // Closing goes through dropTab, so items and tabs stay aligned.
                    menu.add(Language.getText("editor.close-tab")).addActionListener(a -> dropTab(items.get(i)));
                    menu.show(tabs, e.getX(), e.getY());
                }
            }
        });
        // A change of modification state adds or removes the '*' prefix.
        editContext.addModificationStateListener(e -> updateTitles());
        // Switching between full and short codes changes every title.
        ObjectTabsConfiguration.addDisplayShortCodeListener(new ConfigurationListener() {
            public void contentChanged(Configuration.Element source) {
                updateTitles();
            }

            public void childAdded(Configuration.Element parent, Configuration.Element child) {
            }

            public void childRemoved(Configuration.Element parent, Configuration.Element child) {
            }
        });
    }

    // Adds the object's tab unless it is open, and makes it the selected tab.
    public void openTab(OmeaObjectId id) {
        updating = true;
        try {
            if (!items.contains(id)) {
                items.add(id);
                // The tab has no component of its own; the root editor's pane below serves all
                // tabs.
                tabs.addTab("", null);
            }
            // All titles are rebuilt, which also gives a new tab its title.
            updateTitles();
            // Selecting under the updating flag means opening does not send the id back to the
            // selector.
            tabs.setSelectedIndex(items.indexOf(id));
        } finally {
            updating = false;
        }
    }

    public void dropTab(OmeaObjectId id) {
        int i = items.indexOf(id);
        if (i < 0)
            return;
        // Taken before the removal, because removing the selected tab makes the strip select
        // another one.
        boolean selected = i == tabs.getSelectedIndex();
        updating = true;
        try {
            items.remove(i);
            tabs.removeTabAt(i);
        } finally {
            updating = false;
        }
        // With no tab left, the root editor's edited item is cleared. If tabs remain and the
        // closed tab was selected, the strip's new selection is passed to the selector here,
        // because the change listener ignored it.
        if (items.isEmpty())
            editContext.clearEditedItem(rootEditor);
        else if (selected)
            select(items.get(tabs.getSelectedIndex()));
    }

    private void select(OmeaObjectId id) {
        try {
            objectSelector.setSelectedItem(id);
        } catch (VetoException ex) {
            // the selector keeps its item
        }
    }

    private void updateTitles() {
        boolean shortCode = ObjectTabsConfiguration.isDisplayShortCode();
        for (int i = 0; i < items.size(); i++) {
            OmeaObjectId id = items.get(i);
            // The title starts as the id's key, read through SimplePool.Id, and stays so when the
            // object is absent or has neither code nor name.
            String title = String.valueOf(((SimplePool.Id) id).getKey()), name = null;
            try {
                OmeaObject object = env.context().get(id, false);
                if (object != null) {
                    String code = (String) object.getAttribute("code");
                    name = (String) object.getAttribute("name");
                    if (code != null)
                        title = shortCode ? code.substring(code.lastIndexOf('.') + 1) : code;
                    else if (name != null)
                        title = name;
                }
            } catch (OmeaException ex) {
                // the key stays the title
            }
            tabs.setTitleAt(i, (editContext.isItemModified(id) ? "*" : "") + title);
            // The tool tip is the object's name, null when it has none or could not be read.
            tabs.setToolTipTextAt(i, name);
        }
    }
}
