/*
 * Builds three tabs for the item in the source editor: a properties form registered as an editor
 * with the object edit context, a usages viewer, and an output area filled by compile and execute
 * toolbar actions. startEditing and stopEditing move the usages viewer and the properties form
 * together to a new item. Only objects get properties; any other item clears the form. The form
 * reports user edits to the context, which reads the changed fields through getContent, and
 * dispose unregisters it again.
 */
package solvitix.modules.object;

import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import solvitix.editor.DocumentContent;
import solvitix.editor.ObjectContentEditor;
import solvitix.project.Session;
import solvitix.util.Data;
import solvitix.util.Language;

import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.editor.context.AbstractEditor;
import torn.editor.context.StorageException;
import torn.gui.ExtendedAction;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.gui.selectors.Selector;
import torn.util.Disposable;

// The tabs under the source editor: the object's properties (content "PROPERTIES" of the edit context), its usages,
// and the server's compilation log of the edited text or the start of its execution (whose result the session logs).
public class ObjectTabbedFeatures extends JTabbedPane implements Disposable {
    /**
     * The form fields in order. getContent, clearContent and setContent all walk this same list,
     * so a new field must be added both here and in the form's constructor.
     */
    private static final String[] FIELDS = {"code", "name", "description", "compression"};

    private final ObjectEditContext editContext;
    private final ObjectUsagesViewer usages;
    private final PropertiesEditor properties = new PropertiesEditor();
    private final JTextArea output = new JTextArea(6, 40);

    public ObjectTabbedFeatures(final ObjectContentEditor contentEditor, final Session session, Selector objectSelector, ObjectEditContext editContext) {
        this.editContext = editContext;
        usages = new ObjectUsagesViewer(session.palio());
        // The form takes part in the edit context from construction until dispose unregisters it.
        editContext.register(properties);
        addTab(CommonsLanguage.getText("generics.properties"), new JScrollPane(properties.form.getPane()));
        addTab(Language.getText("objects.tabs.usages"), usages.getPane());
        final ObjectContentEditor.TextEditor editor = contentEditor.getEditor();
        output.setEditable(false);
        addTab(Language.getText("objects.tabs.output"), Swing.borderVertical(0, Swing.toolBar(false,
            action(editor, "objects.tabs.compile", () -> {
                // Compiles the editor's current content under the object's code. An empty log
                // shows a no-errors text; otherwise each log entry becomes one line.
                DocumentContent content = (DocumentContent) editor.getContent();
                String code = (String) session.palio().context().get((OmeaObjectId) editor.getEditedItem()).getAttribute("code");
                String[] log = session.getCompilationLog(content.getTypeId(), code, content.getTag());
                return log.length == 0 ? Language.getText("objects.tabs.no-errors") : String.join("\n", log);
            }),
            action(editor, "objects.tabs.execute", () -> {
                // The key of the edited object, parsed as a long, selects what the server runs,
                // and the output only confirms the start.
                String key = ((SimplePool.Id) editor.getEditedItem()).getKey().toString();
                session.startExecution(Long.valueOf(key));
                return Language.getText("objects.executor.background-execution-started", key);
            })), new JScrollPane(output), null));
    }

    // an action on the object in the source editor, showing the text that the call returns
    private ExtendedAction action(final ObjectContentEditor.TextEditor editor, String textKey, final Callable<String> call) {
        return new ExtendedAction(Language.getText(textKey)) {
            public void actionPerformed(ActionEvent e) {
                // When nothing is edited the action does nothing. Any failure of the call is shown
                // as an error and leaves the output unchanged.
                if (editor.getEditedItem() == null)
                    return;
                try {
                    output.setText(call.call());
                } catch (Exception ex) {
                    Messages.showErrorMessage(ex);
                }
            }
        };
    }

    public ObjectUsagesViewer getUsages() {
        return usages;
    }

    /**
     * Usages follow every item, while the properties form loads only objects. A storage failure
     * while loading leaves the form cleared and reports the error.
     */
    public void startEditing(Object item) {
        usages.startEditing(item);
        try {
            if (EditorHistoryFeature.isObject(item))
                editContext.setEditedItem(properties, item);
            else
                editContext.clearEditedItem(properties);
        } catch (StorageException ex) {
            editContext.clearEditedItem(properties);
            Messages.showErrorMessage(ex);
        }
    }

    public void stopEditing() {
        usages.stopEditing();
        editContext.clearEditedItem(properties);
    }

    public void dispose() {
        editContext.unregister(properties);
    }

    // The form of the object's code, name, description and compression; its content is the loaded Data with the
    // fields that the user changed.
    final class PropertiesEditor extends AbstractEditor {
        final StandardForm form = new StandardForm();
        /**
         * Null while no object is loaded; getContent then returns null.
         */
        private Object itemID;
        private Data data;

        PropertiesEditor() {
            form.addStringField("code", CommonsLanguage.getText("generics.code"));
            form.addStringField("name", CommonsLanguage.getText("generics.name"));
            form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 3, 0);
            form.addYesNoField("compression", Language.getText("objects.compression"));
            form.addFormListener(new FormListener() {
                public void fieldAdded(FormEvent e) {
                }

                // Only form changes marked as user actions tell the context that the content
                // changed.
                public void dataChanged(FormEvent e) {
                    if (e.isUserAction())
                        fireContentChanged();
                }
            });
            // Starts with every field empty and disabled until an object is loaded.
            clearContent();
        }

        public String getContentType() {
            return "PROPERTIES";
        }

        public Object getEditedItem() {
            return itemID;
        }

        public Object getContent() {
            if (itemID == null)
                return null;
            // Starts from a copy of all loaded data and overrides only the fields whose shown
            // value differs after blank. For example, a loaded description of null and an empty
            // text in the form count as equal, so the null stays.
            Data content = new Data();
            content.putAll(data);
            for (String field : FIELDS)
                if (!Objects.equals(blank(form.getField(field)), blank(data.get(field))))
                    content.put(field, form.getField(field));
            return content;
        }

        public void clearContent() {
            itemID = null;
            data = null;
            for (String field : FIELDS) {
                form.setField(field, null);
                form.setFieldEnabled(field, false);
            }
        }

        public void setContent(Object itemID, Object content) {
            this.itemID = itemID;
            data = (Data) content;
            for (String field : FIELDS) {
                // Fields are enabled only once an item is loaded, and the content must be a Data
                // for the cast to succeed.
                form.setField(field, data.get(field));
                form.setFieldEnabled(field, true);
            }
        }

        // empty texts and false count as no value
        private Object blank(Object value) {
            return "".equals(value) || Boolean.FALSE.equals(value) ? null : value;
        }
    }
}
