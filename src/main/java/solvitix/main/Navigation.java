/*
 * Opens editor modules on given items and builds the "Jump to" menu. The three-argument showItem
 * opens a module through ModuleManager and schedules Navigable.showItem on the Swing event thread.
 * The other entry points all feed it: one maps an object id's pool to a module name, one turns a
 * form label into a hyperlink, and the menu actions read an id or code from an input dialog.
 * Object and page jumps accept either a numeric id or a code looked up through session.palio(),
 * while media and task jumps accept only numbers.
 */
package solvitix.main;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;
import palio.application.util.Navigable;
import palio.services.designer.PalioMetaData;

import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.NumericField;
import torn.gui.form.StandardForm;
import torn.gui.input.InputDialog;
import torn.gui.input.InputElement;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.util.Property;
import torn.util.ResourceManager;

public class Navigation {
    /**
     * Throws IllegalArgumentException when the opened module is not Navigable, which includes a
     * null result because instanceof is false for null. The showItem call is deferred with
     * invokeLater, so it runs on the event thread after the current event is handled.
     */
    public static void showItem(final Session session, String moduleName, final Object item) {
        final Object module = ModuleManager.openModule(session, moduleName);
        if (!(module instanceof Navigable)) {
            throw new IllegalArgumentException("Module not navigable : " + moduleName);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((Navigable) module).showItem(item);
            }
        });
    }

    /**
     * The pool id chooses the module: pages, tasks, objects or media, roles, and privs each map to
     * their manager, and any other pool does nothing. The checks are separate ifs, but the pool id
     * can equal at most one of the tested strings.
     */
    public static void showItem(Session session, OmeaObjectId id) {
        String pool = id.getPool().getId();
        if (pool.equals("pages")) {
            showItem(session, "PAGE_MANAGER", id);
        }
        if (pool.equals("tasks")) {
            showItem(session, "TASKS_MANAGER", id);
        }
        if (pool.equals("objects") || pool.equals("media")) {
            showItem(session, "OBJECT_MANAGER", id);
        }
        if (pool.equals("roles")) {
            showItem(session, "ROLES_MANAGER", id);
        }
        if (pool.equals("privs")) {
            showItem(session, "PRIVILEDGES_MANAGER", id);
        }
    }

    /**
     * The field value is read when the label is clicked, not when the link is created, so the link
     * always follows the form's current value.
     */
    public static void hyperlink(final StandardForm form, final Session session, final String moduleName, final Object fieldId) {
        form.createLabelAsHyperlink(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showItem(session, moduleName, form.getField(fieldId));
            }
        });
    }

    /**
     * The menu holds four jump actions, a "-" separator, and the default-page jump. Objects, media
     * and pages have Ctrl+N, Ctrl+M and Ctrl+P accelerators; tasks and the default page have none.
     */
    public static JMenu createJumpToMenu(final Session session) {
        Action jumpToObject = new ExtendedAction(Language.getText("navigation.jumpToObject"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/objects.gif")),
                new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK))) {
            public void actionPerformed(ActionEvent e) {
                String number = (String) InputDialog.getUserInput(MainFrame.getFrame(session), Language.getText("navigation.jumpToObject"), createStringInput());
                // The string input can return an empty text, so both null and empty input are
                // treated as nothing to do.
                if (number == null || number.length() == 0) {
                    return;
                }
                // Input such as "123" parses as a long and opens object id 123. Input such as
                // "abc" fails to parse and is looked up as a code instead, and a code with no
                // match is ignored without a message.
                try {
                    showItem(session, "OBJECT_MANAGER", PalioMetaData.objects().getObjectId(Long.parseLong(number)));
                }
                catch (NumberFormatException e1) {
                    OmeaObjectId objectId = session.palio().codeToObject().getObjectForValue(number);
                    if (objectId != null) {
                        showItem(session, "OBJECT_MANAGER", objectId);
                    }
                }
            }
        };
        Action jumpToMedia = new ExtendedAction(Language.getText("navigation.jumpToMedia"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/picture.gif")),
                new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_DOWN_MASK))) {
            public void actionPerformed(ActionEvent e) {
                // The numeric field only yields a Long or null, so no parsing or fallback code
                // lookup is needed here.
                Long number = (Long) InputDialog.getUserInput(MainFrame.getFrame(session), Language.getText("navigation.jumpToMedia"), createLongInput());
                if (number != null) {
                    showItem(session, "OBJECT_MANAGER", PalioMetaData.media().getObjectId(number));
                }
            }
        };
        Action jumpToPage = new ExtendedAction(Language.getText("navigation.jumpToPage"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/page.gif")),
                new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK))) {
            public void actionPerformed(ActionEvent e) {
                String number = (String) InputDialog.getUserInput(MainFrame.getFrame(session), Language.getText("navigation.jumpToPage"), createStringInput());
                if (number == null || number.length() == 0) {
                    return;
                }
                try {
                    // Follows the same rule as the object jump: a number is taken as a page id,
                    // and anything else is looked up as a page code.
                    showItem(session, "PAGE_MANAGER", PalioMetaData.pages().getObjectId(Long.parseLong(number)));
                }
                catch (NumberFormatException e1) {
                    OmeaObjectId objectId = session.palio().codeToPage().getObjectForValue(number);
                    if (objectId != null) {
                        showItem(session, "PAGE_MANAGER", objectId);
                    }
                }
            }
        };
        Action jumpToTask = new ExtendedAction(Language.getText("navigation.jumpToTask"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/tasks.gif"))) {
            public void actionPerformed(ActionEvent e) {
                Long number = (Long) InputDialog.getUserInput(MainFrame.getFrame(session), Language.getText("navigation.jumpToTask"), createLongInput());
                if (number != null) {
                    showItem(session, "TASKS_MANAGER", PalioMetaData.tasks().getObjectId(number));
                }
            }
        };
        Action jumpToDefaultPage = new ExtendedAction(Language.getText("navigation.jumpToDefaultPage"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/pages.gif"))) {
            public void actionPerformed(ActionEvent e) {
                try {
                    // A null id means no default page is set, so nothing opens. An OmeaException
                    // from the lookup is shown to the user instead of propagating.
                    Long defaultPageId = session.getDefaultPageId();
                    if (defaultPageId != null)
                        showItem(session, "PAGE_MANAGER", PalioMetaData.pages().getObjectId(defaultPageId));
                }
                catch (OmeaException ex) {
                    Messages.showErrorMessage(ex);
                }
            }
        };
        return GUIUtils.createMenu(Language.getText("navigation.jumpTo"), new Object[]{
                jumpToObject, jumpToMedia, jumpToPage, jumpToTask, "-",
                jumpToDefaultPage
        });
    }

    /**
     * A plain text input whose value is the raw field text. setValue(null) leaves the field empty
     * before the dialog opens.
     */
    private static InputElement createStringInput() {
        InputElement input = new InputElement() {
            final JTextField field = new JTextField();

            public Object getValue() {
                return field.getText();
            }

            public void setValue(Object value) {
                field.setText((String) value);
            }

            public Component getComponent() {
                return field;
            }

            public void focus() {
                field.requestFocus();
            }
        };
        input.setValue(null);
        return input;
    }

    private static InputElement createLongInput() {
        InputElement numericInput = new InputElement() {
            // getValue returns the parsed Long, or null when the field holds no number. The dialog
            // callers rely on this by casting to Long and checking for null.
            final NumericField field = new NumericField(Long.class, 1);

            public Object getValue() {
                return field.getValue(false);
            }

            public void setValue(Object value) {
                field.setValue((Number) value);
            }

            public Component getComponent() {
                return field;
            }

            public void focus() {
                field.requestFocus();
            }
        };
        numericInput.setValue(null);
        return numericInput;
    }
}
