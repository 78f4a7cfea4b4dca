package solvitix.tools.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.util.FileFormatException;
import torn.util.FormatHandlers;

// The record file: UTF-8 text; each record is a line "[type]" followed by lines "field=value" and ends at the
// next "[type]" line. In values a backslash escapes itself, "\n" is a line break and "\r" a carriage return, so
// every value takes one line. Empty lines and lines starting with '#' are ignored; fields without value are left out.
public class ExportUtils {

    public static void exportRecords(RecordProducer producer, OutputStream stream) throws OmeaException, IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        writer.write("# Palio Designer records\n");
        for (Record record = producer.produceRecord(); record != null; record = producer.produceRecord()) {
            writer.write("\n[" + record.getType() + "]\n");
            for (Map.Entry<String, String> field : record.fields.entrySet())
                if (field.getValue() != null)
                    writer.write(field.getKey() + '=' + escape(field.getValue()) + '\n');
        }
        writer.flush();
    }

    public static void importRecords(InputStream stream, RecordConsumer consumer) throws IOException, OmeaException, FileFormatException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Record record = null;
        int number = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            number++;
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                if (record != null)
                    consumer.consumeRecord(record);
                record = new Record(line.substring(1, line.length() - 1));
            } else if (record != null && equals > 0) {
                record.addField(line.substring(0, equals), unescape(line.substring(equals + 1)));
            } else {
                throw new FileFormatException("Bad record data in line " + number);
            }
        }
        if (record != null)
            consumer.consumeRecord(record);
    }

    // the object's key as "id" and its slots but the excluded ones, under the slot names
    public static Record asGenericRecord(OmeaContext context, SimplePool.Id id, String... excludedSlots) throws OmeaException {
        SimplePool pool = id.getPool();
        OmeaObject object = context.get(id);
        List<String> excluded = Arrays.asList(excludedSlots);
        Record record = new Record(pool.getId());
        record.addField("id", format(SimplePool.Id.class, id));
        for (String slot : pool.getSlotCollection()) {
            Object value = pool.isAttribute(slot) ? object.getAttribute(slot) : object.getReference(slot);
            if (value != null && !excluded.contains(slot))
                record.addField(slot, format(pool.isAttribute(slot) ? pool.getAttributeClass(slot) : SimplePool.Id.class, value));
        }
        return record;
    }

    // the text form of a value: keys of references, milliseconds of dates; a missing text is empty text
    public static String format(Class clazz, Object value) {
        if (value == null)
            return clazz == String.class ? "" : null;
        if (clazz == SimplePool.Id.class)
            return format(((SimplePool.Id) value).getPool().getKeyClass(), ((SimplePool.Id) value).getKey());
        if (Date.class.isAssignableFrom(clazz))
            return String.valueOf(((Date) value).getTime());
        return FormatHandlers.formatHandlerForClass(clazz).format(value);
    }

    // the records of each producer in turn
    public static RecordProducer compundProducers(final RecordProducer... producers) {
        return new RecordProducer() {
            int current = 0;

            public Record produceRecord() throws OmeaException {
                for (; current < producers.length; current++) {
                    Record record = producers[current].produceRecord();
                    if (record != null)
                        return record;
                }
                return null;
            }
        };
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
        StringBuilder text = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }
}
