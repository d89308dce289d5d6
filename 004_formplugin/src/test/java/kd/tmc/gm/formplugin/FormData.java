package kd.tmc.gm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data the form tests store: the current org (id 100, base currency CNY 7), USD (8) and the user (1). */
public final class FormData {

    public static final long ORG = 100L;
    public static final long CNY = 7L;
    public static final long USD = 8L;
    public static final String PERM = "47150e89000000ac";

    private FormData() {
    }

    /** Empties the store and sets user 1 in org 100 ("Org A"), whose standard currency is CNY; stores USD too. */
    public static void reset() {
        DataStore.reset();
        RequestContext.set(new RequestContext(1L, "tester", ORG));
        save("bos_org", "id", ORG, "name", "Org A", "orgfunctions", ",10,");
        save("bd_currency", "id", CNY, "name", "CNY", "amtprecision", 2);
        save("bd_currency", "id", USD, "name", "USD", "amtprecision", 2);
        save("fbp_systemstatus", "org", ORG, "standardcurrency", CNY);
    }

    /** Stores a new record with the given field/value pairs; returns it with its id. */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, fieldsAndValues);
        return save(obj);
    }

    public static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /**
     * An audited contract or application of org ORG: 1000 CNY in 2024, way ensure, creditor the bank
     * 500 ("Bank"); a TMC-org guarantor row and a guaranteed row for each given party ("Org " + id),
     * each for the whole amount. Not stored.
     */
    public static DynamicObject bill(String entity, String billNo, long guarantor, String guaranteedType,
                                     long... guaranteed) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, "billno", billNo, "billstatus", "C", "org", ORG, "currency", CNY, "amount", new BigDecimal("1000"),
                "creditortype", "tmc_bank", "creditor", 500L, "creditortext", "Bank", "guaranteeway", "ensure",
                "begindate", date(2024, 1, 1), "enddate", date(2025, 1, 1));
        row(bill, "entry_guaranteeorg", "a_guaranteetype", "tmc_org", "a_guaranteeorg", guarantor,
                "a_guaranteeorgtext", "Org " + guarantor, "a_gratio", new BigDecimal("100"),
                "a_gamount", new BigDecimal("1000"));
        for (long party : guaranteed) {
            row(bill, "entry_guaranteedorg", "b_reguaranteetype", guaranteedType, "b_guaranteedorg", party,
                    "b_guaranteedorgtext", "Org " + party, "b_gratio", new BigDecimal("100"),
                    "b_gamount", new BigDecimal("1000"));
        }
        return bill;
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

    /** The last tip the form showed. */
    public static String lastTip(FormHost form) {
        List<String> tips = form.getView().getTips();
        return tips.get(tips.size() - 1);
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
