/*
 * The four public methods each build a set of object ids and pass it to show, which opens an
 * ObjectsListFrame whose selections go to the onSelect delegate; an OmeaException is shown as an
 * error message instead of being thrown. Every text read goes through text, so unsaved edits from
 * modificationInfo count in all four lists. Finding references runs the REFERENCE pattern forward
 * over one text. Finding referees narrows saved objects with a database LIKE query and then checks
 * each candidate's text with the same pattern.
 */
package solvitix.tools.relgraph;

import java.awt.Frame;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solvitix.util.Language;
import solvitix.util.ModificationInfo;

import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.delegate.SelectionDelegate;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;

// Lists of the objects an object's text references (o-<id> or o-<code>), and of the objects whose text references it.
// The edited text of a modified object counts instead of the saved one.
public class ObjectRelationshipTools {

    // a reference as the syntax highlighter sees it: "o-" at the start of a word, then the id (digits) or the code
    private static final Pattern REFERENCE = Pattern.compile("(?<![\\w-])o-(\\w(?:[\\w.]*\\w)?)", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Used for the object lookups and queries; modificationInfo supplies edited texts, and
     * onSelect receives the item picked in a shown list.
     */
    private final OmeaContext context;
    private final ModificationInfo modificationInfo;
    private final SelectionDelegate onSelect;

    public ObjectRelationshipTools(OmeaContext context, ModificationInfo modificationInfo, SelectionDelegate onSelect) {
        this.context = context;
        this.modificationInfo = modificationInfo;
        this.onSelect = onSelect;
    }

    public void showReferencedObjects(Frame parent, OmeaObjectId obj) {
        try {
            show(parent, "relations.referenced", obj, referencedObjects(obj));
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }

    public void showRefereeObjects(Frame parent, OmeaObjectId obj) {
        try {
            // A LinkedHashSet drops duplicates and keeps the order found: modified objects first,
            // then saved ones.
            Set<OmeaObjectId> result = new LinkedHashSet<OmeaObjectId>();
            Set<String> names = names(obj);
            // The database holds only saved text, so modified objects are checked here against
            // their edited text.
            Collection modified = modificationInfo.getModifiedItems();
            for (Object id : modified)
                if (refersTo(text((OmeaObjectId) id), names))
                    result.add((OmeaObjectId) id);
            Query query = null;
            // One LIKE per name, joined by OR; backslash, % and _ are escaped so the name matches
            // literally, e.g. code "a_b" gives "%o-a\_b%". LIKE also accepts "xo-42" or "o-420"
            // for name "42", so it only picks candidates for refersTo.
            for (String name : names) {
                Query like = Queries.isLike(OmeaFunctions.attribute("content", OmeaFunctions.reference(PalioMetaData.objects(), "tag")),
                        "%o-" + name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + '%', true);
                query = query == null ? like : Queries.or(query, like);
            }
            // names always holds the key, so query is never null here.
            QueryResult found = context.select(query);
            while (found.hasNext()) {
                OmeaObjectId id = found.next().getId();
                // Modified objects were already judged on their edited text above, so their saved
                // text must not add them again.
                if (!modified.contains(id) && refersTo(text(id), names))
                    result.add(id);
            }
            show(parent, "relations.referee", obj, result);
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }

    // every object reached from this one through references
    public void showPartialReferenceGraph(Frame parent, OmeaObjectId obj) {
        try {
            Set<OmeaObjectId> reached = new LinkedHashSet<OmeaObjectId>();
            Deque<OmeaObjectId> toVisit = new ArrayDeque<OmeaObjectId>();
            // Breadth-first walk: reached.add fails for an id seen before, so each id is queued
            // once and cycles end; obj itself is in the result only when a chain leads back to it.
            toVisit.add(obj);
            while (!toVisit.isEmpty())
                for (OmeaObjectId id : referencedObjects(toVisit.remove()))
                    if (reached.add(id))
                        toVisit.add(id);
            show(parent, "relations.graph", obj, reached);
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }

    // every object whose text references another object, and every object referenced so
    public void showFullReferenceGraph(Frame parent) {
        try {
            Set<OmeaObjectId> result = new LinkedHashSet<OmeaObjectId>();
            // Reads the text of every object and resolves each reference, so the cost grows with
            // the whole pool; objects with no references that nothing references are left out.
            QueryResult all = context.select(Queries.all(PalioMetaData.objects()));
            while (all.hasNext()) {
                OmeaObjectId id = all.next().getId();
                Set<OmeaObjectId> referenced = referencedObjects(id);
                if (!referenced.isEmpty()) {
                    result.add(id);
                    result.addAll(referenced);
                }
            }
            show(parent, "relations.full-graph", null, result);
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }

    // the title tells the object's code, when there is an object
    private void show(Frame parent, String titleKey, OmeaObjectId obj, Collection ids) throws OmeaException {
        // obj is null only for the full graph, whose title takes no argument.
        String title = obj == null ? Language.getText(titleKey) : Language.getText(titleKey, (String) context.get(obj).getAttribute("code"));
        ObjectsListFrame frame = new ObjectsListFrame(context, title);
        frame.setParentFrameFromComponent(parent);
        frame.setContent(ids);
        frame.setSelectionDelegate(onSelect);
        frame.setSize(350, 400);
        GUIUtils.centerOn(frame, parent);
        frame.setVisible(true);
    }

    // the existing objects that the text of the object references
    private Set<OmeaObjectId> referencedObjects(OmeaObjectId obj) throws OmeaException {
        Set<OmeaObjectId> result = new LinkedHashSet<OmeaObjectId>();
        SimplePool objects = PalioMetaData.objects();
        Matcher m = REFERENCE.matcher(text(obj));
        while (m.find()) {
            // Digits are read as a key, e.g. "o-42" gives key 42, and count only if that object
            // exists; any other name, e.g. "o-main.page", is looked up by code, and the first
            // match is taken.
            String name = m.group(1);
            if (name.matches("\\d+")) {
                OmeaObjectId id = objects.getObjectId(Long.valueOf(name));
                if (context.get(id, false) != null)
                    result.add(id);
            } else {
                QueryResult found = context.select(Queries.isEqual(OmeaFunctions.attribute(objects, "code"), OmeaFunctions.fixed(name)));
                if (found.hasNext())
                    result.add(found.next().getId());
            }
        }
        return result;
    }

    // the names that reference the object: its key and its code
    private Set<String> names(OmeaObjectId obj) throws OmeaException {
        Set<String> names = new LinkedHashSet<String>();
        // The key as text, e.g. 42 becomes "42", so it compares with what the pattern captures.
        names.add(String.valueOf(((SimplePool.Id) obj).getKey()));
        String code = (String) context.get(obj).getAttribute("code");
        if (code != null)
            names.add(code);
        return names;
    }

    private static boolean refersTo(String text, Set<String> names) {
        Matcher m = REFERENCE.matcher(text);
        // Exact match on the captured name: names {"4"} does not match "o-42".
        while (m.find())
            if (names.contains(m.group(1)))
                return true;
        return false;
    }

    // the edited text of a modified object, else its saved text
    private String text(OmeaObjectId obj) throws OmeaException {
        // An edited text is used only when the item is modified and its content is not null;
        // otherwise the saved text is read.
        Object edited = modificationInfo.getModifiedItems().contains(obj) ? modificationInfo.getItemContent(obj) : null;
        if (edited != null)
            return (String) edited;
        OmeaObject object = context.get(obj);
        String content = (String) context.get(object.getReference("tag")).getAttribute("content");
        // Empty text instead of null keeps the matcher from getting null.
        return content == null ? "" : content;
    }
}
