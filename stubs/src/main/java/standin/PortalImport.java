// Stand-in for the Palio server: reads a portal (a zip or an unpacked folder in PortalExportProcess's format) into an
// instance, as one change set for each of its stores.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.MemoryContext;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ChangeSet;
import torn.util.FileFormatException;
import torn.util.FormatHandlers;

class PortalImport {
    // the pools that each option of "palio.portal-files" leaves untouched
    private static final Map<String, List<String>> IGNORED = Map.of("ignore-media", List.of("media", "media contents"),
            "ignore-privs", List.of("privs", "pages privs", "privs roles"), "ignore-roles", List.of("roles", "privs roles"),
            "ignore-tasks", List.of("tasks", "tasks-groups"), "ignore-params", List.of("globals"));

    private final Instance instance;
    private final File source;
    private final Map<MemoryContext, ChangeSet> changes = new LinkedHashMap<>();
    private ZipFile zip;

    // source: a zip file or a folder (null when only deleting)
    PortalImport(Instance instance, File source) {
        this.instance = instance;
        this.source = source;
    }

    // Reads the documents (the first must exist) with the options ("delete-all" empties the portal pools first)
    // and gives the keys of the objects that the portal asks to run after its import.
    List<Long> apply(Collection<String> options, String... documents) throws Exception {
        Set<String> ignored = new HashSet<>();
        for (String option : options)
            ignored.addAll(IGNORED.getOrDefault(option, List.of()));
        if (options.contains("delete-all"))
            for (String pool : Instance.PORTAL_POOLS)
                if (!ignored.contains(pool))
                    for (ObjectData row : instance.all(pool))
                        changes(instance.palio).deleted.add(row.getId());
        List<Long> installation = new ArrayList<>();
        try (ZipFile zip = source == null || source.isDirectory() ? null : new ZipFile(source)) {
            this.zip = zip;
            for (String document : documents) {
                byte[] xml = read(document);
                if (xml == null && document == documents[0])
                    throw new FileNotFoundException(document + " in " + source);
                if (xml == null)
                    continue;
                Element database = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
                for (Element part : children(database))
                    if (part.getTagName().equals("installation"))
                        for (Element object : children(part))
                            installation.add(Long.valueOf(object.getAttribute("key")));
                    else if (!ignored.contains(part.getAttribute("name")))
                        readPool(part);
            }
        }
        for (Map.Entry<MemoryContext, ChangeSet> e : changes.entrySet())
            if (!e.getValue().isEmpty())
                e.getKey().commit(e.getValue());
        return installation;
    }

    private ChangeSet changes(MemoryContext context) {
        return changes.computeIfAbsent(context, c -> new ChangeSet());
    }

    // null when the portal has no such file
    private byte[] read(String path) throws IOException {
        if (zip != null) {
            ZipEntry entry = zip.getEntry(path);
            return entry == null ? null : zip.getInputStream(entry).readAllBytes();
        }
        File file = new File(source, path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    // a pool of the portal data or, for the server's own seed, of the versioner data
    private void readPool(Element element) throws Exception {
        String name = element.getAttribute("name");
        MemoryContext context = instance.palio;
        OmeaPool pool = context.getMetaData().getPool(name);
        if (pool == null)
            pool = (context = instance.versioner).getMetaData().getPool(name);
        if (pool == null)
            throw new FileFormatException("Unknown pool " + name);
        for (Element object : children(element)) {
            OmeaObjectId id;
            if (pool instanceof PairPool) {
                PairPool pair = (PairPool) pool;
                id = pair.getObjectId(key(pair.getLeftPool(), object.getAttribute("left")), key(pair.getRightPool(), object.getAttribute("right")));
            } else
                id = key(pool, object.getAttribute("key"));
            HashMap<String, Object> values = new HashMap<>(pool.initialValues(id));
            for (Element slot : children(object)) {
                String s = slot.getTagName(), text = slot.getTextContent();
                if (slot.hasAttribute("file")) {
                    // the content of an owned row (object tag, media content) with the same key
                    SimplePool target = (SimplePool) pool.getReferencedPool(s);
                    OmeaObjectId owned = target.getObjectId(((SimplePool.Id) id).getKey());
                    byte[] data = read(slot.getAttribute("file"));
                    if (data == null)
                        throw new FileNotFoundException(slot.getAttribute("file") + " in " + source);
                    HashMap<String, Object> content = new HashMap<>();
                    content.put("content", target.getAttributeClass("content") == String.class ? new String(data, StandardCharsets.UTF_8) : data);
                    put(context, owned, content);
                    values.put(s, owned);
                } else
                    values.put(s, text.isEmpty() ? null : pool.isAttribute(s) ? parse(pool.getAttributeClass(s), text) : key(pool.getReferencedPool(s), text));
            }
            put(context, id, values);
        }
    }

    private void put(MemoryContext context, OmeaObjectId id, HashMap<String, Object> values) throws OmeaException {
        ChangeSet c = changes(context);
        if (context.get(id, false) != null && !c.deleted.contains(id))
            c.changed.put(id, values);
        else
            c.created.put(id, values);
    }

    private static OmeaObjectId key(OmeaPool pool, String text) throws ParseException {
        SimplePool simple = (SimplePool) pool;
        return simple.getObjectId(parse(simple.getKeyClass(), text));
    }

    // values are written by FormatHandlers, dates as milliseconds
    static Object parse(Class c, String text) throws ParseException {
        return Date.class.isAssignableFrom(c) ? new Date(Long.parseLong(text)) : FormatHandlers.formatHandlerForClass(c).parse(text);
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                elements.add((Element) n);
        return elements;
    }
}
