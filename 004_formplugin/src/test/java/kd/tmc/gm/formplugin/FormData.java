package kd.tmc.gm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data the form tests store: the current org (id 100, base currency 7 at 2 places) and the user (1). */
public final class FormData {

    public static final long ORG = 100L;
    public static final long CNY = 7L;
    public static final String PERM = "47150e89000000ac";

    private FormData() {
    }

    /** Empties the store and sets user 1 in org 100 ("Org A"), whose standard currency is 7. */
    public static void reset() {
        DataStore.reset();
        RequestContext.set(new RequestContext(1L, "tester", ORG));
        save("bos_org", "id", ORG, "name", "Org A", "orgfunctions", ",10,");
        save("bd_currency", "id", CNY, "name", "CNY", "amtprecision", 2);
        save("fbp_systemstatus", "org", ORG, "standardcurrency", CNY);
    }

    /** Stores a new record with the given field/value pairs; returns it with its id. */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, fieldsAndValues);
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /** Adds a row to an entry of an object not yet stored. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... fieldsAndValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        set(row, fieldsAndValues);
        return row;
    }

    public static void set(DynamicObject obj, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
    }

    /** The user may use the entity in the org under the permission item the code asks for. */
    public static void grant(String entity, long orgId) {
        save("bos_userperm", "userid", 1L, "org", orgId, "entity", entity, "permitem", PERM);
    }

    public static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    public static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " != " + actual);
    }
}
