package solvitix.modules.object;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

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
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.gui.selectors.Selector;
import torn.util.Disposable;

// The tabs under the source editor: the object's properties (content "PROPERTIES" of the edit context), its usages,
// and the output of compiling and executing it on the server.
public class ObjectTabbedFeatures extends JTabbedPane implements Disposable {
    private static final String[] FIELDS = {"code", "name", "description", "compression"};

    private final Session session;
    private final ObjectContentEditor contentEditor;
    private final ObjectEditContext editContext;
    private final ObjectUsagesViewer usages;
    private final PropertiesEditor properties = new PropertiesEditor();
    private final JTextArea output = new JTextArea(6, 40);
    private Object item;

    public ObjectTabbedFeatures(ObjectContentEditor contentEditor, Session session, Selector objectSelector, ObjectEditContext editContext) {
        this.session = session;
        this.contentEditor = contentEditor;
        this.editContext = editContext;
        usages = new ObjectUsagesViewer(session.palio());
        editContext.register(properties);
        output.setEditable(false);
        output.setFont(new Font("Monospaced", Font.PLAIN, 12));
        addTab(CommonsLanguage.getText("generics.properties"), new JScrollPane(properties.form.getPane()));
        addTab(Language.getText("objects.tabs.usages"), usages.getPane());
        addTab(Language.getText("objects.tabs.output"), Swing.borderVertical(0, Swing.toolBar(false,
            action("objects.tabs.compile", true, this::compile),
            action("objects.tabs.compile-all", false, () -> String.join("\n", session.getAllObjectsCompilationLog())),
            action("objects.tabs.execute", true, () -> {
                session.startExecution(key());
                return Language.getText("objects.executor.background-execution-started", String.valueOf(key()));
            }),
            action("objects.tabs.last-result", true, () -> session.getExecutionResult(key()))), new JScrollPane(output), null));
    }

    public ObjectUsagesViewer getUsages() {
        return usages;
    }

    public void startEditing(Object item) {
        this.item = item;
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
        item = null;
        usages.stopEditing();
        editContext.clearEditedItem(properties);
    }

    public void dispose() {
        editContext.unregister(properties);
    }

    // an action showing the text of the server call in the output tab; calls on objects need an object
    private ExtendedAction action(String textKey, final boolean needsObject, final Callable<String> call) {
        return new ExtendedAction(Language.getText(textKey)) {
            public void actionPerformed(ActionEvent e) {
                if (needsObject && !EditorHistoryFeature.isObject(item))
                    return;
                try {
                    String text = call.call();
                    output.setText(text == null || text.isEmpty() ? Language.getText("objects.tabs.no-output") : text);
                } catch (Exception ex) {
                    Messages.showErrorMessage(ex);
                }
            }
        };
    }

    private Long key() {
        return (Long) ((SimplePool.Id) item).getKey();
    }

    // the compilation log of the object's current text (the edited one when the source editor shows it)
    private String compile() throws Exception {
        OmeaObject object = session.palio().context().get((OmeaObjectId) item);
        ObjectContentEditor.TextEditor editor = contentEditor.getEditor();
        String body = item.equals(editor.getEditedItem()) ? editor.getText()
            : (String) session.palio().context().get(object.getReference("tag")).getAttribute("content");
        Long type = (Long) ((SimplePool.Id) object.getReference("object-type")).getKey();
        return String.join("\n", session.getCompilationLog(type, (String) object.getAttribute("code"), body));
    }

    // The form of the object's code, name, description and compression; its content is the loaded Data with the
    // fields that the user changed.
    final class PropertiesEditor extends AbstractEditor {
        final StandardForm form = new StandardForm();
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

                public void dataChanged(FormEvent e) {
                    if (e.isUserAction())
                        fireContentChanged();
                }
            });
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
