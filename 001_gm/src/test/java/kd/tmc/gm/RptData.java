package kd.tmc.gm;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data for the reports, stored through the store API, and small helpers to read report rows. */
public final class RptData {

    public static final long USER = 7L;

    private RptData() {
    }

    /** Empty store, user USER in org 0. */
    public static void reset() {
        DataStore.reset();
        RequestContext.set(new RequestContext(USER, "tester", 0L));
    }

    public static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /** Stores a new record with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return save(object);
    }

    public static Date date(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject named(String entity, String name) {
        return save(entity, "name", name);
    }

    /** A bank (type "bank") in the category, or, with category null, another financial org. */
    public static DynamicObject finOrg(String name, DynamicObject category) {
        DynamicObject type = save("bd_finorgtype", "name", category == null ? "Trust" : "Bank",
                "type", category == null ? "trust" : "bank");
        return save("bd_finorginfo", "name", name, "bank_cate", category, "finorgtype", type);
    }

    /** One unit of from is worth rate units of to. */
    public static void rate(DynamicObject from, DynamicObject to, String rate) {
        save("bd_exrate", "currency", from, "orgcurrency", to, "excval", new BigDecimal(rate),
                "effectdate", date("2020-01-01"));
    }

    /** An org view; pairs are (org, parent org or null). */
    public static DynamicObject view(DynamicObject... orgAndParent) {
        DynamicObject view = save("bd_orgview");
        for (int i = 0; i < orgAndParent.length; i += 2) {
            save("bos_org_structure", "view", view, "org", orgAndParent[i], "parent", orgAndParent[i + 1]);
        }
        return view;
    }

    /** USER may see the org's bills in the report form. */
    public static void permit(DynamicObject org, String formId) {
        save("bos_userperm", "userid", USER, "org", org, "entity", formId, "permitem", "47150e89000000ac");
    }

    /**
     * An audited, open contract from 2024 on; the creditor is of the type, its text its name
     * (creditor null: id 0, text "Mr X"). Not stored: add party rows, then save.
     */
    public static DynamicObject contract(DynamicObject org, DynamicObject currency, DynamicObject kind,
                                         String creditorType, DynamicObject creditor) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract");
        bill.set("billno", "GC-" + System.nanoTime());
        bill.set("billstatus", "C");
        bill.set("bizstatus", "doing");
        bill.set("org", org);
        bill.set("currency", currency);
        bill.set("guarantee", kind);
        bill.set("creditortype", creditorType);
        bill.set("creditor", creditor == null ? 0L : creditor.getPkValue());
        bill.set("creditortext", creditor == null ? "Mr X" : creditor.getString("name"));
        bill.set("begindate", date("2024-01-01"));
        bill.set("enddate", date("2030-01-01"));
        return bill;
    }

    /** Adds a guarantor row (party type, party, amount, ratio %). */
    public static DynamicObject guarantor(DynamicObject bill, String type, DynamicObject party, String amount, String ratio) {
        DynamicObject row = bill.getDynamicObjectCollection("entry_guaranteeorg").addNew();
        row.set("a_guaranteetype", type);
        row.set("a_guaranteeorg", party.getPkValue());
        row.set("a_guaranteeorgtext", party.getString("name"));
        row.set("a_gamount", new BigDecimal(amount));
        row.set("a_gratio", new BigDecimal(ratio));
        return bill;
    }

    /** Adds a guaranteed-party row. */
    public static DynamicObject guaranteed(DynamicObject bill, String type, DynamicObject party, String amount) {
        DynamicObject row = bill.getDynamicObjectCollection("entry_guaranteedorg").addNew();
        row.set("b_reguaranteetype", type);
        row.set("b_guaranteedorg", party.getPkValue());
        row.set("b_guaranteedorgtext", party.getString("name"));
        row.set("b_gamount", new BigDecimal(amount));
        row.set("b_gratio", new BigDecimal("100"));
        return bill;
    }

    /** An audited loan use of the contract with that balance (rate 1, ratio 100). */
    public static DynamicObject use(DynamicObject contract, String balance) {
        return save("gm_guaranteeuse", "billstatus", "C", "gcontract", contract, "gsrcbilltype", "cfm_loanbill",
                "gsrcbillid", System.nanoTime(), "gsrcbillno", "LOAN", "gexchrate", BigDecimal.ONE,
                "gratio", new BigDecimal("100"), "gdebtamount", new BigDecimal(balance),
                "gdebtbalance", new BigDecimal(balance), "gdebtcurrency", contract.get("currency"));
    }

    /** An audited letter (gm_letterofguarantee or gm_receiveletter) started 2024-06-01. */
    public static DynamicObject letter(String entity, DynamicObject applyOrg, DynamicObject finOrg,
                                       DynamicObject currency, String amount, String bizStatus) {
        return save(entity, "billno", "LG-" + System.nanoTime(), "billstatus", "C", "bizstatus", bizStatus,
                "applyorg", applyOrg, "finorginfo", finOrg, "currency", currency, "amount", new BigDecimal(amount),
                "startdate", date("2024-06-01"));
    }

    /** Fills a multi-select base-data field of the open form with the records. */
    public static void pickAll(FormHost form, String field, DynamicObject... records) {
        for (DynamicObject record : records) {
            form.getModel().getDataEntity().getDynamicObjectCollection(field).addNew().set("fbasedataid", record);
        }
    }

    /** Value of column in each row, as text (null stays null; numbers without trailing zeros). */
    public static List<String> column(List<Map<String, Object>> rows, String column) {
        return rows.stream().map(row -> text(row.get(column))).collect(Collectors.toList());
    }

    public static String text(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal.stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
