package solvitix.tools.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import solvitix.util.FileOperation;

import palio.application.gui.CommonFrame;
import palio.application.util.Messages;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;

public class ObjectExporter {

    /**
     * Returns a single-pass producer. The iterator is taken once when the producer is built, so
     * each object is produced once and after that only null.
     */
    private static RecordProducer objectProducer(final OmeaContext context, final Collection objects) {
        return ExportUtils.compundProducers(
                new RecordProducer() {
                    Iterator iterator = objects.iterator();
                    public Record produceRecord() throws OmeaException {
                        // Null means no records remain, so an empty collection yields no records
                        // at all.
                        if (!iterator.hasNext())
                            return null;
                        SimplePool.Id object = (SimplePool.Id) iterator.next();
                        // Every element must be a SimplePool.Id, or the cast fails partway through
                        // the export.
                        Record record = ExportUtils.asGenericRecord(context, object, "tag", "type");
                        // The tag field holds the content text of the referenced tag object, not
                        // the reference itself.
                        record.addField("tag", ExportUtils.format(String.class, 
                                context.get(context.get(object).getReference("tag")).getAttribute("content")));
                        return  record;
                    }
                }
        );
    }

    public static void exportObject(CommonFrame uiContext, final OmeaContext dataContext, final OmeaObjectId object) {
        // A null object returns before any file dialog is shown.
        if (object == null)
            return;
        FileOperation.performFileOperation(uiContext, new FileOperation.SaveFileOperation() {
            public Object perform(OutputStream stream, File file) throws IOException {
                try {
                    ExportUtils.exportRecords(objectProducer(dataContext, Collections.singletonList(object)), stream);
                } catch (OmeaException ex) {
                    // An OmeaException is only reported and not rethrown. An IOException is passed
                    // on to FileOperation.
                    Messages.showErrorMessage(ex);
                }
                return null;
            }
        });
    }

    public static void exportObjects(CommonFrame uiContext, final OmeaContext dataContext, final Collection objects) {
        // An empty collection returns without a dialog. A null collection fails here.
        if (objects.isEmpty())
            return;
        FileOperation.performFileOperation(uiContext, new FileOperation.SaveFileOperation() {
            public Object perform(OutputStream stream, File file) throws IOException {
                try {
                    ExportUtils.exportRecords(objectProducer(dataContext, objects), stream);
                } catch (OmeaException ex) {
                    Messages.showErrorMessage(ex);
                }
                return null;
            }
        });
    }

}
