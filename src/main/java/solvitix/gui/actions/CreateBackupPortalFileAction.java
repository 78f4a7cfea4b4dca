/*
 * Lets the user pick an existing portal zip, reads its database.xml, and collects from the current
 * environment every object whose key is listed there, then exports those objects as a new portal
 * file. Each "pool" element under the XML root is matched by name to a pool of the context
 * metadata, and each of its "object" children is turned into an object id. Simple pools use a
 * "key" attribute; pair pools use "left" and "right". All ids go into one CreatePortalFileProcess,
 * which writes the target only after the zip has been closed and a save location chosen. Checked
 * errors from reading, parsing or the object store are shown in an error dialog.
 */
package solvitix.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solvitix.portal.CreatePortalFileProcess;
import solvitix.types.palio.PalioEnvironment;
import solvitix.util.FileOperation;
import solvitix.util.Language;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.util.FormatHandlers;
import torn.util.Property;
import torn.util.ResourceManager;

public class CreateBackupPortalFileAction extends ExtendedAction {
    /**
     * Provides the object context, used both for the pool metadata and for selecting the objects
     * to back up.
     */
    private final PalioEnvironment env;
    /**
     * Owner of the open and save dialogs, also handed to the export process.
     */
    private final JFrame parent;


    /*---------------------------------------------
    |	CONSTRUCTOR
    ---------------------------------------------*/

    public CreateBackupPortalFileAction(PalioEnvironment env, JFrame parent) {
        // The label, tooltip and icon come from the language and icon resources.
        super(Language.getText("portal-files.backup"),
            new Property("ShortDescription", Language.getText("portal-files.backup.description")),
            new Property("SmallIcon", ResourceManager.getIcon("cool/umbrella.gif")));

        this.env = env;
        this.parent = parent;
    }


    /*---------------------------------------------
    |	PUBLIC METHODS
    ---------------------------------------------*/

    public void actionPerformed(ActionEvent ae) {
        // Returns null when the user cancels the dialog, and then nothing is read or written.
        File source = FileOperation.getFileToOpen(parent);
        if (source == null)
            return;

        try {
            // Every import call below adds its selected objects to this one process, so it has to
            // exist before the first call.
            CreatePortalFileProcess process = new CreatePortalFileProcess(parent);
            OmeaContext context = env.context();

            // The finally block closes the archive even when parsing fails, and does so before the
            // save dialog is shown.
            ZipFile zip = new ZipFile(source);
            try {
                // do not resolve external entities or DTDs of the imported file
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                // The archive must hold database.xml at its top level. If it is missing, the
                // FileNotFoundException goes to the IOException handler.
                ZipEntry entry = zip.getEntry("database.xml");
                if (entry == null)
                    throw new FileNotFoundException("database.xml");
                Element database =
                    factory.newDocumentBuilder().
                    parse(zip.getInputStream(entry)).
                    getDocumentElement();

                // Types are read first, from the pool with the fixed name "types".
                importTypes(env.context(), process, database);

                // Each named pool must really be of the class it is cast to. Otherwise a
                // ClassCastException leaves this method, because none of the catch clauses handles
                // it.
                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("mime types"));
                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("media"));
                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("objects"));
                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("pages"));
                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("privs"));
                // Pair pools hold links between two simple pools, such as pages and privileges.
                // Their entries are keyed by the keys of both sides.
                importPool(context, process, database, (PairPool)context.getMetaData().getPool("pages privs"));

                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("roles"));
                importPool(context, process, database, (PairPool)context.getMetaData().getPool("privs roles"));

                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("tasks-groups"));
                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("tasks"));

                importPool(context, process, database, (SimplePool)context.getMetaData().getPool("globals"));
            } finally {
                zip.close();
            }

            // The suggested name puts "backup - " before the source name, so "site.zip" becomes
            // "backup - site.zip". If this dialog is cancelled, the collected ids are dropped and
            // nothing is written.
            File target = FileOperation.getFileToSave(parent, "backup - " + source.getName());
            if (target == null)
                return;

            // Writes every object collected above, taken from the context, into the chosen file.
            process.exportAll(context, target);
        } catch (IOException e) {
            // All checked failures end here with the same dialog, and nothing is written when they
            // happen before exportAll.
            Messages.showErrorMessage(e);
        } catch (SAXException e) {
            Messages.showErrorMessage(e);
        } catch (ParserConfigurationException e) {
            Messages.showErrorMessage(e);
        } catch (ParseException e) {
            Messages.showErrorMessage(e);
        } catch (OmeaException e) {
            Messages.showErrorMessage(e);
        }
    }


    /*---------------------------------------------
    |	PRIVATE METHODS
    ---------------------------------------------*/

    private static void importTypes(OmeaContext context, CreatePortalFileProcess target, Element database) throws ParseException, OmeaException {
        // get pool element
        String poolName = "types";
        // Null when database.xml has no pool named "types", in which case nothing is added.
        Element pool = getPoolElement(database, poolName);
        if (pool == null)
            return;

        // parse pool elements
        SimplePool _pool = (SimplePool)context.getMetaData().getPool(poolName);
        Class keyClass = _pool.getKeyClass();

        NodeList objects = pool.getChildNodes();
        Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength());

        // Walks the child nodes from last to first. Text and comment nodes, and elements not named
        // "object", are skipped.
        for (int i = objects.getLength()-1; i >= 0; i--) {
            Node node = objects.item(i);
            if (! (node instanceof Element))
                continue;

            Element object = (Element)node;
            if ( !object.getTagName().equals("object"))
                continue;

            // A missing "key" attribute reads as an empty string under DOM rules, and parse turns
            // that into null.
            Object key = parse(keyClass, object.getAttribute("key"));
            omeaIdCollection.add(_pool.getObjectId(key));
        }

        // include into results
        if (! omeaIdCollection.isEmpty())
            target.addObjects(context.select(Queries.oneOf(omeaIdCollection)));
    }

    /**
     * Finds the pool element through the pool's own id, so the name attribute in the XML must
     * equal that id exactly. The initial list capacity is only a sizing hint.
     */
    private static void importPool(OmeaContext context, CreatePortalFileProcess target, Element database, SimplePool _pool) throws ParseException, OmeaException {
        // get pool element
        Element pool = getPoolElement(database, _pool.getId());
        if (pool == null)
            return;

        // parse pool elements
        Class keyClass = _pool.getKeyClass();

        NodeList objects = pool.getChildNodes();
        Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength()/2);

        for (int i = objects.getLength()-1; i >= 0; i--) {
            Node node = objects.item(i);
            if (!(node instanceof Element))
                continue;

            Element object = (Element)node;
            if (!object.getTagName().equals("object"))
                continue;

            Object key = parse(keyClass, object.getAttribute("key"));
            OmeaObjectId omeaId = _pool.getObjectId(key);
            omeaIdCollection.add(omeaId);
        }

        // include into results
        if (!omeaIdCollection.isEmpty())
            target.addObjects(context.select(Queries.oneOf(omeaIdCollection)));
    }

    /**
     * Builds each link id from two keys. "left" is parsed with the left pool's key class, "right"
     * with the right pool's, and each becomes an id in its own pool.
     */
    private static void importPool(OmeaContext context, CreatePortalFileProcess target, Element database, PairPool _pool) throws ParseException, OmeaException {
        // get pool element
        Element pool = getPoolElement(database, _pool.getId());
        if (pool == null)
            return;

        // parse pool elements
        SimplePool leftPool = (SimplePool)_pool.getLeftPool();
        SimplePool rightPool = (SimplePool)_pool.getRightPool();
        Class leftKeyClass = leftPool.getKeyClass();
        Class rightKeyClass = rightPool.getKeyClass();

        NodeList objects = pool.getChildNodes();
        Collection<OmeaObjectId> omeaIdCollection = new ArrayList<OmeaObjectId>(objects.getLength());

        for (int i = objects.getLength()-1; i >= 0; i--) {
            Node node = objects.item(i);
            if (! (node instanceof Element))
                continue;

            Element object = (Element)node;
            if ( !object.getTagName().equals("object"))
                continue;

            Object leftKey = parse(leftKeyClass, object.getAttribute("left"));
            Object rightKey = parse(rightKeyClass, object.getAttribute("right"));
            // Combines the two side ids into the pair pool's id for that link.
            PairPool.Id omeaId = _pool.getObjectId(leftPool.getObjectId(leftKey), rightPool.getObjectId(rightKey));
            omeaIdCollection.add(omeaId);
        }

        // include into results
        if (! omeaIdCollection.isEmpty())
            target.addObjects(context.select(Queries.oneOf(omeaIdCollection)));
    }

    /**
     * Searches only the direct children of the root. Because the scan runs backwards, if two
     * "pool" elements share a name, the one later in the document is returned. Returns null when
     * nothing matches.
     */
    private static Element getPoolElement(Element database, String poolName) {
        NodeList pools = database.getChildNodes();
        for (int i = pools.getLength()-1; i >= 0; i--) {
            Node node = pools.item(i);
            if (!(node instanceof Element))
                continue;

            Element pool = (Element)node;
            if (!pool.getTagName().equals("pool"))
                continue;

            if (poolName.equals(pool.getAttribute("name")))
                return pool;
        }

        return null;
    }

    /**
     * Returns null for a null or empty value. Date keys are read as milliseconds since the epoch,
     * so "1000" becomes one second after 1970-01-01 UTC. Any other class is parsed by the format
     * handler registered for it.
     */
    private static Object parse(Class clazz, String value) throws ParseException {
        if (value == null || value.length() == 0)
            return null;
        else if (clazz == Date.class)
            return new Date(Long.parseLong(value));
        else
            return FormatHandlers.formatHandlerForClass(clazz).parse(value);
    }
}
