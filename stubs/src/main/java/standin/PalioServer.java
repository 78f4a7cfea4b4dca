// Stand-in for the Palio server: serves the Designer's and the export console's services for the instances seeded from a data folder, in memory.
package standin;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

import palio.services.ServiceCenter;
import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;
import palio.services.portal.PortalExportProcess;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import torn.omea.framework.core.std.MemoryContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.remote.ContextService;
import torn.omea.framework.transaction.ChangeSet;
import torn.omea.net.CallParts;
import torn.omea.net.UploadFileProtocole;
import torn.omea.net.server.Server;
import torn.omea.net.server.ServerCall;

public class PalioServer {
    static final String VERSION = "7.4.2", ADMIN = "admin";
    static final Object CONFIRMATION = CallParts.CONFIRMATION;

    private final File dataDir;
    private final Server server;
    private final Map<String, Instance> instances = new TreeMap<>();
    private final Properties passwords = new Properties();
    private final List<PalioModuleEntry> modules = new ArrayList<>();
    private final Map<String, List<PalioFunctionEntry>> functions = new LinkedHashMap<>();
    private final Connectors connectors;

    // a request of a service with one reply per request
    private interface Answer {
        Object answer(Object principal, Object request) throws Exception;
    }

    // arguments: port (5465 by default, 0 for a free one) and the data folder (stubs/data by default)
    public static void main(String[] args) throws Exception {
        PalioServer server = new PalioServer(args.length > 0 ? Integer.parseInt(args[0]) : 5465, new File(args.length > 1 ? args[1] : "stubs/data"));
        server.start();
        System.out.println("Palio stand-in server on port " + server.getPort() + ", instances " + server.instances.keySet());
    }

    // reads the users, modules and connectors, and seeds an instance from each folder of dataDir that holds a database.xml
    public PalioServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        try (Reader in = Files.newBufferedReader(new File(dataDir, "users.properties").toPath())) {
            passwords.load(in);
        }
        readModules(new File(dataDir, "modules.txt"));
        connectors = new Connectors(new File(dataDir, "connectors"));
        for (File folder : dataDir.listFiles())
            if (new File(folder, "database.xml").isFile()) {
                Instance instance = new Instance(folder.getName());
                new PortalImport(instance, folder).apply(List.of(), "database.xml", "server.xml");
                instance.defaultPage = instance.firstPage();
                instances.put(instance.name, instance);
            }

        server = new Server(port, this::authenticate);
        serve("palio.commons", this::commons);
        serve("palio.instance", this::instance);
        serve("palio.modules", (p, request) -> {
            instance(p);
            return request == null ? modules.toArray(new PalioModuleEntry[0])
                    : functions.getOrDefault(request, List.of()).toArray(new PalioFunctionEntry[0]);
        });
        serve("palio.compiler", (p, request) -> {
            if (request == null)
                return instance(p).compileAll();
            Object[] r = (Object[]) request;
            return Evaluator.compile((String) r[1], (String) r[2]).toArray(new String[0]);
        });
        serve("palio.executor", this::executor);
        serve("palio.versioner-files", this::versionFiles);
        serve("palio.admin-export", this::adminExport);
        serve("palio.admin-users", (p, request) -> {
            Object[] r = (Object[]) request;
            if (!r[0].equals("palio.admin-users.create"))
                throw unknown(request);
            String login = (String) r[1];
            if (login.equals(ADMIN) || passwords.containsKey(login))
                throw new OmeaException("The login " + login + " is taken");
            Long id = admin(p).createUser(login, (String) r[2], (String) r[3], (String) r[5]);
            passwords.setProperty(login, (String) r[4]);
            return id;
        });
        serve("palio.connectors", (p, request) -> {
            instance(p);
            if ("palio.connectors".equals(request))
                return connectors.list();
            Object[] r = (Object[]) request;
            return connectors.query((String) r[0], (String) r[1], (Long) r[2], (Integer) r[3]);
        });
        serve("palio.patches", (p, request) -> instance(p).patches((PalioUser) p, (Object[]) request));
        serve("palio.scheduler", (p, request) -> {
            Object[] r = (Object[]) request;
            if (r[0].equals("GET_STATE"))
                return instance(p).taskState((Long) r[1]);
            if (!r[0].equals("STOP"))
                throw unknown(request);
            instance(p).stopTask((Long) r[1]);
            return CONFIRMATION;
        });
        server.register("palio.portal-files", this::portalFile);

        // every designer commit is recorded in the designer history, with the user and his active patch
        new ContextService(server, "palio.designer-sql", p -> p instanceof PalioUser ? instances.get(((PalioUser) p).getInstance()).palio : null) {
            protected Object answer(Object principal, MemoryContext context, Object[] request) throws OmeaException {
                if (request[0].equals("COMMIT"))
                    instances.get(((PalioUser) principal).getInstance()).record((PalioUser) principal, (ChangeSet) request[1]);
                return super.answer(principal, context, request);
            }
        };
        Function<Object, MemoryContext> versioner = p -> p instanceof DesignerUser ? instances.get(((DesignerUser) p).getInstance()).versioner : null;
        new ContextService(server, "palio.versioner-sql", versioner);
        new ContextService(server, "palio.versioner-source-sql", versioner);
    }

    public void start() throws IOException {
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
        for (Instance instance : instances.values())
            instance.stopTasks();
        connectors.close();
    }

    // the portal data of an instance, as the server holds them
    public MemoryContext getContext(String instance) {
        return instances.get(instance).palio;
    }

    private void readModules(File file) throws IOException {
        List<PalioFunctionEntry> current = null;
        for (String line : Files.readAllLines(file.toPath())) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] words = line.trim().split("\\s+");
            if (Character.isWhitespace(line.charAt(0)))
                current.add(new PalioFunctionEntry(words[0], words[1], words.length > 2 ? words[2].split(",") : new String[0]));
            else {
                modules.add(new PalioModuleEntry(words[0], words[1]));
                functions.put(words[0], current = new ArrayList<>());
            }
        }
    }

    // credentials {instance, login, password}; null for an anonymous client, whose principal is null
    private Object authenticate(Object[] credentials) throws Exception {
        if (credentials == null)
            return null;
        String name = (String) credentials[0], login = (String) credentials[1];
        Instance instance = instances.get(name);
        if (instance == null)
            throw new OmeaException("There is no instance " + name + " on this server");
        String password = login == null ? null : passwords.getProperty(login);
        if (password == null || !password.equals(credentials[2]))
            throw new OmeaException("Wrong login or password");
        if (login.equals(ADMIN))
            return new AdminUser(login, name);
        Long id = instance.userId(login);
        if (id == null)
            throw new OmeaException("Wrong login or password");
        return instance.designerUser(id, login);
    }

    private Instance instance(Object principal) throws OmeaException {
        if (!(principal instanceof PalioUser))
            throw new OmeaException("Log on to an instance first");
        return instances.get(((PalioUser) principal).getInstance());
    }

    private Instance admin(Object principal) throws OmeaException {
        if (!(principal instanceof AdminUser))
            throw new OmeaException("Only the administrator of the instance may do this");
        return instance(principal);
    }

    private static OmeaException unknown(Object request) {
        return new OmeaException("Unknown request " + (request instanceof Object[] ? Arrays.toString((Object[]) request) : request));
    }

    private void tell(Object principal, String service, Object message) {
        server.notify(service, message, p -> p == principal);
    }

    // a service that replies to each request of a call, a failure with its exception
    private void serve(String service, Answer answer) {
        server.register(service, call -> {
            while (true) {
                Object request;
                try {
                    request = call.listenTo();
                } catch (EOFException e) {
                    return;
                }
                Object reply;
                try {
                    reply = answer.answer(call.getPrincipal(), request);
                } catch (Exception e) {
                    reply = e;
                }
                call.say(reply);
            }
        });
    }

    private Object commons(Object principal, Object request) throws Exception {
        if (ServiceCenter.COMMONS_VERSION.equals(request))
            return VERSION;
        if (ServiceCenter.COMMONS_INSTANCES.equals(request))
            return instances.keySet().toArray(new String[0]);
        Object[] r = (Object[]) request;
        if (!r[0].equals(ServiceCenter.COMMONS_PASSWD))
            throw unknown(request);
        instance(principal);
        String login = ((PalioUser) r[1]).getLogin();
        if (!(principal instanceof AdminUser) && !login.equals(((PalioUser) principal).getLogin()))
            throw new OmeaException("Only your own password may be changed");
        if (!r[2].equals(passwords.getProperty(login)))
            throw new OmeaException("Wrong password");
        passwords.setProperty(login, (String) r[3]);
        return CONFIRMATION;
    }

    private Object instance(Object principal, Object request) throws Exception {
        Instance instance = instance(principal);
        if ("VERSIONS".equals(request))
            return new LinkedHashMap<>(Map.of("PALIO", VERSION, "REQUIRED_DESIGNER", "100", "DATABASE", "7.4", "REQUIRED_DATABASE", "7.4"));
        if ("GET_DEFAULT_PAGE".equals(request))
            return instance.defaultPage;
        Object[] r = (Object[]) request;
        if (!r[0].equals("SET_DEFAULT_PAGE"))
            throw unknown(request);
        instance.defaultPage = (Long) r[1];
        return CONFIRMATION;
    }

    // a query (the object's key) gives the result; a message ({key}) sends it later on "palio.executor" as {key, result}
    private Object executor(Object principal, Object request) throws Exception {
        Instance instance = instance(principal);
        if (request instanceof Long)
            return instance.execute((Long) request);
        Long key = (Long) ((Object[]) request)[0];
        String result;
        try {
            result = instance.execute(key);
        } catch (OmeaException e) {
            result = e.toString();
        }
        tell(principal, "palio.executor", new Object[] {key, result});
        return CONFIRMATION;
    }

    // downloads reply the file's bytes; the messages tell their result on "palio.versioner-files" (a made file's key),
    // the executions on "palio.portal-files", as a portal file's
    private Object versionFiles(Object principal, Object request) throws Exception {
        Instance instance = instance(principal);
        Object[] r = (Object[]) request;
        if (r[0].equals("DOWNLOAD") || r[0].equals("DOWNLOAD_SOURCE"))
            return instance.versionFile((Long) r[1]);
        String channel = "palio.versioner-files";
        Object result = CONFIRMATION;
        try {
            if (r[0].equals("palio.versioner-files.create"))
                result = instance.createVersionFile((Long) r[1], (Long) r[2]);
            else if (r[0].equals("palio.versioner-files.drop")) {
                instance.dropVersionFile((Long) r[1]);
                return CONFIRMATION;
            } else if (r[0].equals("palio.versioner-files.execute") || r[0].equals("palio.versioner-files.source-execute")) {
                channel = "palio.portal-files";
                importBytes(instance, instance.versionFile((Long) r[1]), Arrays.asList((String[]) r[2]), principal);
            } else
                throw unknown(request);
        } catch (Exception e) {
            result = e;
        }
        tell(principal, channel, result);
        return result;
    }

    // dump writes <data>/<instance>-dump.<dd-MM-yy.HH-mm>.zip; upload files are named relative to the data folder
    private Object adminExport(Object principal, Object request) throws Exception {
        Instance instance = admin(principal);
        if ("palio.admin-export.truncate".equals(request))
            new PortalImport(instance, null).apply(List.of("delete-all"));
        else if ("palio.admin-export.dump".equals(request)) {
            PortalExportProcess.doExport(instance.palio, dataDir, instance.name + "-dump");
            System.out.println("Dumped " + instance.name + " into " + dataDir + " as " + instance.name + "-dump.<date>.zip");
        } else {
            Object[] r = (Object[]) request;
            if (!r[0].equals("palio.admin-export.upload") && !r[0].equals("palio.admin-export.truncate-upload"))
                throw unknown(request);
            File file = new File((String) r[1]);
            runImport(instance, file.isAbsolute() ? file : new File(dataDir, (String) r[1]),
                    r[0].equals("palio.admin-export.upload") ? List.of() : List.of("delete-all"), principal);
        }
        return CONFIRMATION;
    }

    // options, then the file in chunks, then CONFIRMATION (imported, the result told on "palio.portal-files") or "CANCELLED"
    private void portalFile(ServerCall call) throws Exception {
        Object principal = call.getPrincipal();
        List<String> options = Arrays.asList((String[]) call.listenTo());
        Instance instance;
        try {
            instance = instance(principal);
        } catch (OmeaException e) {
            call.say(e);
            return;
        }
        call.say(CONFIRMATION);
        File file = File.createTempFile("upload_", ".zip");
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                UploadFileProtocole.receiveFile(call, out);
            }
            Object end = call.listenTo();
            call.say(end);
            if (!CONFIRMATION.equals(end))
                return;
            Object result = CONFIRMATION;
            try {
                runImport(instance, file, options, principal);
            } catch (Exception e) {
                result = e;
            }
            tell(principal, "palio.portal-files", result);
        } finally {
            file.delete();
        }
    }

    private void importBytes(Instance instance, byte[] portal, Collection<String> options, Object principal) throws Exception {
        File file = File.createTempFile("portal_", ".zip");
        try {
            Files.write(file.toPath(), portal);
            runImport(instance, file, options, principal);
        } finally {
            file.delete();
        }
    }

    // imports a portal, then runs the objects it names for installation, telling their results on "palio.executor"
    private void runImport(Instance instance, File portal, Collection<String> options, Object principal) throws Exception {
        for (Long key : new PortalImport(instance, portal).apply(options, "database.xml"))
            executor(principal, new Object[] {key});
    }
}
