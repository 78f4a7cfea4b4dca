// Stand-in for the Palio server: one instance, its portal and versioner data in memory, with the users' active patches,
// the version files' contents and the threads of its running tasks.
package standin;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import palio.services.designer.PalioMetaData;
import palio.services.portal.FilteredExportDelegate;
import palio.services.portal.PortalExportProcess;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import palio.services.versioner.VersionerMetaData;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.MemoryContext;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ChangeSet;
import torn.omea.framework.transaction.TransactionNotice;

class Instance {
    // the pools that a portal file carries, emptied by truncate and delete-all
    static final List<String> PORTAL_POOLS = List.of("types", "mime types", "objects", "object tags", "media", "media contents",
            "pages", "privs", "pages privs", "roles", "privs roles", "tasks", "tasks-groups", "globals");

    final String name;
    /**
     * The portal data live only in this MemoryContext and are lost when the process ends, unlike
     * the real server's database.
     */
    final MemoryContext palio = new MemoryContext(PalioMetaData.getInstance());
    final MemoryContext versioner = new MemoryContext(VersionerMetaData.getInstance());
    volatile Long defaultPage;
    private final Map<String, Long> activePatches = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> versionFiles = new ConcurrentHashMap<>();
    private final Map<Long, Thread> tasks = new ConcurrentHashMap<>();

    Instance(String name) {
        this.name = name;
        // a task runs while it is active: it is (re)started whenever it changes
        palio.addContextListener(new ContextListener() {
            public void transactionCommited(TransactionNotice notice) {
                List<OmeaObjectId> ids = new ArrayList<>(notice.getCreatedObjects());
                ids.addAll(notice.getChangedObjects());
                ids.addAll(notice.getDeletedObjects());
                for (OmeaObjectId id : ids)
                    if (id.getPool().equals(PalioMetaData.tasks()))
                        schedule((Long) ((SimplePool.Id) id).getKey());
            }

            public void contextClosed() {
            }

            public void contextOpened() {
            }
        });
    }

    static SimplePool pool(String id) {
        return (SimplePool) PalioMetaData.getInstance().getPool(id);
    }

    static Object key(OmeaObjectId id) {
        return ((SimplePool.Id) id).getKey();
    }

    private SimplePool files() {
        return (SimplePool) versioner.getMetaData().getPool("files");
    }

    List<ObjectData> all(String pool) throws OmeaException {
        return palio.selectList(Queries.all(PalioMetaData.getInstance().getPool(pool)));
    }

    Long firstPage() throws OmeaException {
        Long first = null;
        for (ObjectData page : all("pages"))
            if (first == null || (Long) key(page.getId()) < first)
                first = (Long) key(page.getId());
        return first;
    }

    Long userId(String login) throws OmeaException {
        for (ObjectData user : all("designer-users"))
            if (login.equals(user.getAttribute("login")))
                return (Long) key(user.getId());
        return null;
    }

    DesignerUser designerUser(Long id, String login) throws OmeaException {
        OmeaObjectId userId = pool("designer-users").getObjectId(id);
        OmeaObject user = palio.get(userId);
        Set<String> roles = new TreeSet<>();
        for (ObjectData role : palio.selectList(Queries.refAccess(pool("designer-roles"), "user", userId)))
            roles.add((String) role.getAttribute("systemId"));
        String name = (text(user.getAttribute("firstName")) + " " + text(user.getAttribute("lastName"))).trim();
        return new DesignerUser(id, login, this.name, name.isEmpty() ? null : name, roles);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    Long createUser(String login, String firstName, String lastName, String description) throws OmeaException {
        OmeaObjectId id = palio.newObjectId(pool("designer-users"));
        HashMap<String, Object> row = new HashMap<>();
        row.put("login", login);
        row.put("firstName", firstName);
        row.put("lastName", lastName);
        row.put("description", description);
        ChangeSet changes = new ChangeSet();
        changes.created.put(id, row);
        palio.commit(changes);
        return (Long) key(id);
    }

    // the text of a key in the history: "left:right" for a pair
    static String keyText(OmeaObjectId id) {
        if (id instanceof PairPool.Id)
            return keyText(((PairPool.Id) id).getLeft()) + ":" + keyText(((PairPool.Id) id).getRight());
        return String.valueOf(key(id));
    }

    static OmeaObjectId idOf(OmeaPool pool, String text) throws ParseException {
        if (pool instanceof PairPool) {
            PairPool pair = (PairPool) pool;
            int colon = text.indexOf(':');
            return pair.getObjectId(idOf(pair.getLeftPool(), text.substring(0, colon)), idOf(pair.getRightPool(), text.substring(colon + 1)));
        }
        return ((SimplePool) pool).getObjectId(PortalImport.parse(((SimplePool) pool).getKeyClass(), text));
    }

    // adds a designer-history row for each row that the changes create, change or delete
    void record(PalioUser user, ChangeSet changes) throws OmeaException {
        Map<OmeaObjectId, String> operations = new LinkedHashMap<>();
        for (OmeaObjectId id : changes.deleted)
            operations.put(id, "DELETE");
        for (OmeaObjectId id : changes.changed.keySet())
            operations.put(id, "UPDATE");
        for (OmeaObjectId id : changes.created.keySet())
            operations.put(id, changes.deleted.contains(id) ? "UPDATE" : "INSERT");
        Long userId = user instanceof DesignerUser ? userId(user.getLogin()) : null;
        Long patch = activePatches.get(user.getLogin());
        Date now = new Date();
        for (Map.Entry<OmeaObjectId, String> e : operations.entrySet()) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("operationDate", now);
            row.put("operationType", e.getValue());
            row.put("objectPool", e.getKey().getPool().getId());
            row.put("objectID", keyText(e.getKey()));
            row.put("user", userId == null ? null : pool("designer-users").getObjectId(userId));
            row.put("patch", patch == null ? null : pool("patches").getObjectId(patch));
            changes.created.put(palio.newObjectId(PalioMetaData.designerHistory()), row);
        }
    }

    // {"GET"}, {"SET", id or null}, {"OPEN", parent, name, description}, {"CLOSE", id}, {"REOPEN", id}, {"DOWNLOAD", id}
    Object patches(PalioUser user, Object[] request) throws Exception {
        SimplePool patches = pool("patches");
        Object op = request[0];
        if (op.equals("GET"))
            return activePatches.get(user.getLogin());
        if (op.equals("DOWNLOAD"))
            return patchFile((Long) request[1]);
        ChangeSet changes = new ChangeSet();
        HashMap<String, Object> row = new HashMap<>();
        if (op.equals("SET")) {
            if (request[1] == null)
                activePatches.remove(user.getLogin());
            else if (palio.get(patches.getObjectId(request[1])).getAttribute("endDate") != null)
                throw new OmeaException("The patch is closed");
            else
                activePatches.put(user.getLogin(), (Long) request[1]);
        } else if (op.equals("OPEN")) {
            row.put("parent", request[1] == null ? null : patches.getObjectId(request[1]));
            row.put("name", request[2]);
            row.put("description", request[3]);
            changes.created.put(palio.newObjectId(patches), row);
        } else if (op.equals("CLOSE") || op.equals("REOPEN")) {
            row.put("endDate", op.equals("CLOSE") ? new Date() : null);
            changes.changed.put(patches.getObjectId(request[1]), row);
            if (op.equals("CLOSE"))
                activePatches.values().removeIf(request[1]::equals);
        } else
            throw new OmeaException("Unknown request " + op);
        if (!changes.isEmpty())
            palio.commit(changes);
        return PalioServer.CONFIRMATION;
    }

    // a portal file of the rows (still existing) that the history records in the patch
    private byte[] patchFile(Long patch) throws Exception {
        Map<OmeaPool, Set<OmeaObjectId>> selected = new HashMap<>();
        Map<String, String> owners = Map.of("object tags", "objects", "media contents", "media");
        for (ObjectData row : palio.selectList(Queries.refAccess(PalioMetaData.designerHistory(), "patch", pool("patches").getObjectId(patch)))) {
            String poolId = (String) row.getAttribute("objectPool");
            OmeaPool pool = PalioMetaData.getInstance().getPool(owners.getOrDefault(poolId, poolId));
            OmeaObjectId id = idOf(pool, (String) row.getAttribute("objectID"));
            if (palio.get(id, false) != null)
                selected.computeIfAbsent(pool, p -> new HashSet<>()).add(id);
        }
        return export(new FilteredExportDelegate() {
            public Set getCreatedOrUpdatedObjects(OmeaPool pool) {
                return selected.getOrDefault(pool, Set.of());
            }

            public Set getDeletedObjects(OmeaPool pool) {
                return Set.of();
            }

            public Set getObjectsToExecute() {
                return Set.of();
            }
        });
    }

    // the portal file of the selected rows, all when selection is null
    byte[] export(FilteredExportDelegate selection) throws IOException, OmeaException {
        File file = File.createTempFile("portal_", ".zip");
        try {
            PortalExportProcess.doExport(palio, file, selection, null);
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    // a version file holds the portal as it was when the file was made (a seeded file: when first read)
    Long createVersionFile(Long version, Long diffVersion) throws Exception {
        SimplePool versions = (SimplePool) versioner.getMetaData().getPool("versions");
        versioner.get(versions.getObjectId(version));
        OmeaObjectId id = versioner.newObjectId(files());
        versionFiles.put((Long) key(id), export(null));
        HashMap<String, Object> row = new HashMap<>();
        row.put("create-date", new Date());
        row.put("version", versions.getObjectId(version));
        row.put("diff-version", diffVersion == null ? null : versions.getObjectId(diffVersion));
        ChangeSet changes = new ChangeSet();
        changes.created.put(id, row);
        versioner.commit(changes);
        return (Long) key(id);
    }

    byte[] versionFile(Long key) throws Exception {
        versioner.get(files().getObjectId(key));
        byte[] content = versionFiles.get(key);
        if (content == null)
            versionFiles.put(key, content = export(null));
        return content;
    }

    void dropVersionFile(Long key) throws OmeaException {
        ChangeSet changes = new ChangeSet();
        changes.deleted.add(files().getObjectId(key));
        versioner.commit(changes);
        versionFiles.remove(key);
    }

    String execute(Long key) throws OmeaException {
        OmeaObject object = palio.get(PalioMetaData.objects().getObjectId(key));
        return Evaluator.execute((String) palio.get(object.getReference("tag")).getAttribute("content"));
    }

    String[] compileAll() throws OmeaException {
        List<String> log = new ArrayList<>();
        for (ObjectData object : all("objects"))
            log.addAll(Evaluator.compile((String) object.getAttribute("code"), (String) palio.get(object.getReference("tag")).getAttribute("content")));
        return log.toArray(new String[0]);
    }

    // an active task runs its object from its start date, then every period (once when there is none)
    private void schedule(Long key) {
        stopTask(key);
        ObjectData task;
        try {
            task = (ObjectData) palio.get(PalioMetaData.tasks().getObjectId(key), false);
        } catch (OmeaException e) {
            return;
        }
        if (task == null || !Boolean.TRUE.equals(task.getAttribute("active")) || task.getReference("object") == null)
            return;
        Date start = (Date) task.getAttribute("startDate");
        BigInteger period = (BigInteger) task.getAttribute("period");
        Long object = (Long) key(task.getReference("object"));
        Thread thread = new Thread(() -> {
            try {
                if (start != null)
                    Thread.sleep(Math.max(0, start.getTime() - System.currentTimeMillis()));
                do {
                    execute(object);
                    if (period == null || period.signum() <= 0)
                        break;
                    Thread.sleep(period.longValue());
                } while (true);
            } catch (InterruptedException | OmeaException e) {
                // stopped, or its object is gone
            }
            tasks.remove(key, Thread.currentThread());
        }, "task " + key);
        thread.setDaemon(true);
        tasks.put(key, thread);
        thread.start();
    }

    // null when the task is not running, else {Thread.State, StackTraceElement[]}
    Object taskState(Long key) throws OmeaException {
        palio.get(PalioMetaData.tasks().getObjectId(key));
        Thread thread = tasks.get(key);
        return thread == null ? null : new Object[] {thread.getState(), thread.getStackTrace()};
    }

    void stopTask(Long key) {
        Thread thread = tasks.remove(key);
        if (thread != null)
            thread.interrupt();
    }

    void stopTasks() {
        for (Long key : tasks.keySet())
            stopTask(key);
    }
}
