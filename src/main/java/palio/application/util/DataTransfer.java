package palio.application.util;

import java.util.Map;

import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

// Copies values between objects and forms or property maps, by slot name: attributes and references alike.
public class DataTransfer {

    // Every slot of the object into the map.
    @SuppressWarnings("unchecked")
    public static void importDataFromObject(Map data, OmeaObject object) {
        OmeaPool pool = object.getId().getPool();
        for (String slot : pool.getSlotCollection())
            data.put(slot, get(pool, object, slot));
    }

    // The slots of the object that the form has fields for into the form.
    public static void importDataFromObject(Form form, OmeaObject object) {
        OmeaPool pool = object.getId().getPool();
        for (Object id : form.getFields())
            if (pool.isAttribute(id.toString()) || pool.isReference(id.toString()))
                form.setField(id, get(pool, object, id.toString()));
    }

    public static void exportDataToObject(OmeaObject object, Map<?, ?> data) throws OmeaException {
        for (Map.Entry<?, ?> entry : data.entrySet())
            set(object, entry.getKey().toString(), entry.getValue());
    }

    public static void exportDataToObject(OmeaObject object, Form form) throws OmeaException {
        for (Object id : form.getFields())
            set(object, id.toString(), form.getField(id));
    }

    private static Object get(OmeaPool pool, OmeaObject object, String slot) {
        return pool.isReference(slot) ? object.getReference(slot) : object.getAttribute(slot);
    }

    // Sets a writable slot of the object; other names are not slots of the object and are left out.
    private static void set(OmeaObject object, String slot, Object value) {
        OmeaPool pool = object.getId().getPool();
        if (pool.isAttribute(slot) && !pool.isSlotReadonly(slot))
            object.setAttribute(slot, value);
        else if (pool.isReference(slot) && !pool.isSlotReadonly(slot))
            object.setReference(slot, (OmeaObjectId) value);
    }
}
