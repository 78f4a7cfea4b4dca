// Stand-in for the torn framework's EditContext: keeps the original and the edited content of each item per content
// type, shows it in the registered editors, and loads, stores, revokes and reloads it through the subclass.
package torn.editor.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class EditContext {
    private final Map<Editor, ChangeListener> editors = new LinkedHashMap<>();
    private final Map<Object, Map<String, Object>> original = new HashMap<>();
    private final Map<Object, Map<String, Object>> edited = new LinkedHashMap<>();
    private final List<EditContextListener> listeners = new ArrayList<>();
    private final List<ChangeListener> stateListeners = new ArrayList<>();
    // set while the context itself puts content into an editor, whose change events are then ignored
    private boolean settingContent;

    protected abstract Object loadContent(Object itemID, String contentType) throws StorageException;

    protected abstract void storeContent(Object[] itemIDs) throws StorageException;

    public void register(final Editor editor) {
        ChangeListener l = e -> contentChanged(editor);
        editors.put(editor, l);
        editor.addContentChangeListener(l);
    }

    public void unregister(Editor editor) {
        editor.removeContentChangeListener(editors.remove(editor));
        forgetUnused();
    }

    public void setEditedItem(Editor editor, Object item) throws StorageException {
        if (item == null) {
            clearEditedItem(editor);
            return;
        }
        Object content = getEditedContent(item, editor.getContentType());
        show(editor, item, content != null ? content : getOriginal(item, editor.getContentType()));
        forgetUnused();
    }

    public void clearEditedItem(Editor editor) {
        settingContent = true;
        try {
            editor.clearContent();
        } finally {
            settingContent = false;
        }
        forgetUnused();
    }

    public boolean isItemModified(Object item) {
        return edited.containsKey(item);
    }

    public boolean isAnyItemModified() {
        return !edited.isEmpty();
    }

    public Object[] getModifiedItemList() {
        return edited.keySet().toArray();
    }

    public Object getEditedContent(Object item, String contentType) {
        Map<String, Object> m = edited.get(item);
        return m == null ? null : m.get(contentType);
    }

    public void saveChanges(Object item) throws StorageException {
        if (!isItemModified(item))
            return;
        storeContent(new Object[] {item});
        original.computeIfAbsent(item, k -> new HashMap<>()).putAll(edited.remove(item));
        fire(EditContextListener::changesSaved, item);
        fireStateChanged();
    }

    public void saveAllChanges() throws StorageException {
        if (edited.isEmpty())
            return;
        Object[] items = getModifiedItemList();
        storeContent(items);
        for (Object item : items)
            original.computeIfAbsent(item, k -> new HashMap<>()).putAll(edited.remove(item));
        fire(EditContextListener::allChangesSaved, null);
        fireStateChanged();
    }

    public void revokeChanges(Object item, StorageErrorHandler handler) {
        if (!isItemModified(item))
            return;
        edited.remove(item);
        refresh(item, handler);
        fire(EditContextListener::changesRevoked, item);
        fireStateChanged();
    }

    public void revokeAllChanges(StorageErrorHandler handler) {
        if (edited.isEmpty())
            return;
        Object[] items = getModifiedItemList();
        edited.clear();
        for (Object item : items)
            refresh(item, handler);
        fire(EditContextListener::allChangesRevoked, null);
        fireStateChanged();
    }

    public void reload(Object item, StorageErrorHandler handler) {
        boolean wasModified = isItemModified(item);
        refresh(item, handler);
        fire(EditContextListener::itemReloaded, item);
        if (wasModified != isItemModified(item))
            fireStateChanged();
    }

    public void reloadAll(StorageErrorHandler handler) {
        int modified = edited.size();
        original.clear();
        Set<Object> shown = new LinkedHashSet<>();
        for (Editor editor : editors.keySet())
            if (editor.getEditedItem() != null)
                shown.add(editor.getEditedItem());
        for (Object item : shown)
            refresh(item, handler);
        fire(EditContextListener::allItemsReloaded, null);
        if (modified != edited.size())
            fireStateChanged();
    }

    protected void notifyItemDeleted(Object item) {
        boolean wasModified = edited.remove(item) != null;
        original.remove(item);
        for (Editor editor : new ArrayList<>(editors.keySet()))
            if (item.equals(editor.getEditedItem()))
                clearEditedItem(editor);
        fire(EditContextListener::itemDeleted, item);
        if (wasModified)
            fireStateChanged();
    }

    public void addModificationStateListener(ChangeListener l) {
        stateListeners.add(l);
    }

    public void removeModificationStateListener(ChangeListener l) {
        stateListeners.remove(l);
    }

    public void addEditContextListener(EditContextListener l) {
        listeners.add(l);
    }

    public void removeEditContextListener(EditContextListener l) {
        listeners.remove(l);
    }

    private Object getOriginal(Object item, String contentType) throws StorageException {
        Map<String, Object> m = original.computeIfAbsent(item, k -> new HashMap<>());
        if (!m.containsKey(contentType))
            m.put(contentType, loadContent(item, contentType));
        return m.get(contentType);
    }

    private void show(Editor editor, Object item, Object content) {
        if (item.equals(editor.getEditedItem()) && Objects.equals(editor.getContent(), content))
            return;
        settingContent = true;
        try {
            editor.setContent(item, content);
            // a view shared with an earlier editing may still hold other text of the item
            if (!Objects.equals(editor.getContent(), content))
                editor.setContent(item, content);
        } finally {
            settingContent = false;
        }
    }

    // Loads the item's stored content again and shows it in the editors that show the item and hold no edits.
    private void refresh(Object item, StorageErrorHandler handler) {
        original.remove(item);
        for (Editor editor : new ArrayList<>(editors.keySet())) {
            if (!item.equals(editor.getEditedItem()))
                continue;
            String type = editor.getContentType();
            try {
                Object content = getOriginal(item, type);
                Object edit = getEditedContent(item, type);
                if (edit == null)
                    show(editor, item, content);
                else if (edit.equals(content))
                    unedit(item, type);
            } catch (StorageException ex) {
                handler.handleStorageError(item, type, ex);
            }
        }
    }

    private void contentChanged(Editor editor) {
        Object item = editor.getEditedItem();
        if (settingContent || item == null)
            return;
        String type = editor.getContentType();
        Object content = editor.getContent();
        boolean wasModified = isItemModified(item);
        Map<String, Object> m = original.get(item);
        if (m != null && m.containsKey(type) && Objects.equals(m.get(type), content))
            unedit(item, type);
        else
            edited.computeIfAbsent(item, k -> new HashMap<>()).put(type, content);
        if (isItemModified(item))
            fire(EditContextListener::itemModified, item);
        if (wasModified != isItemModified(item))
            fireStateChanged();
    }

    private void unedit(Object item, String type) {
        Map<String, Object> m = edited.get(item);
        if (m != null && m.remove(type) != null && m.isEmpty())
            edited.remove(item);
    }

    private void forgetUnused() {
        original.keySet().removeIf(item -> {
            if (edited.containsKey(item))
                return false;
            for (Editor editor : editors.keySet())
                if (item.equals(editor.getEditedItem()))
                    return false;
            return true;
        });
    }

    private void fire(BiConsumer<EditContextListener, EditContextEvent> f, Object item) {
        EditContextEvent e = new EditContextEvent(this, item);
        for (EditContextListener l : listeners.toArray(new EditContextListener[0]))
            f.accept(l, e);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : stateListeners.toArray(new ChangeListener[0]))
            l.stateChanged(e);
    }
}
