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

    public static Date date(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject named(String entity, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("name", name);
        return save(object);
    }

    /** A bank (type "bank") in the category, or, with category null, another financial org. */
    public static DynamicObject finOrg(String name, DynamicObject category) {
        DynamicObject type = named("bd_finorgtype", category == null ? "Trust" : "Bank");
        type.set("type", category == null ? "trust" : "bank");
        save(type);
        DynamicObject finOrg = BusinessDataServiceHelper.newDynamicObject("bd_finorginfo");
        finOrg.set("name", name);
        finOrg.set("bank_cate", category);
        finOrg.set("finorgtype", type);
        return save(finOrg);
    }

    /** One unit of from is worth rate units of to. */
    public static void rate(DynamicObject from, DynamicObject to, String rate) {
        DynamicObject exrate = BusinessDataServiceHelper.newDynamicObject("bd_exrate");
        exrate.set("currency", from);
        exrate.set("orgcurrency", to);
        exrate.set("excval", new BigDecimal(rate));
        exrate.set("effectdate", date("2020-01-01"));
        save(exrate);
    }

    /** An org view; pairs are (org, parent org or null). */
    public static DynamicObject view(DynamicObject... orgAndParent) {
        DynamicObject view = save(BusinessDataServiceHelper.newDynamicObject("bd_orgview"));
        for (int i = 0; i < orgAndParent.length; i += 2) {
            DynamicObject node = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            node.set("view", view);
            node.set("org", orgAndParent[i]);
            node.set("parent", orgAndParent[i + 1]);
            save(node);
        }
        return view;
    }

    /** USER may see the org's bills in the report form. */
    public static void permit(DynamicObject org, String formId) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bos_userperm");
        perm.set("userid", USER);
        perm.set("org", org);
        perm.set("entity", formId);
        perm.set("permitem", "47150e89000000ac");
        save(perm);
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
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("gm_guaranteeuse");
        use.set("billstatus", "C");
        use.set("gcontract", contract);
        use.set("gsrcbilltype", "cfm_loanbill");
        use.set("gsrcbillid", System.nanoTime());
        use.set("gsrcbillno", "LOAN");
        use.set("gexchrate", BigDecimal.ONE);
        use.set("gratio", new BigDecimal("100"));
        use.set("gdebtamount", new BigDecimal(balance));
        use.set("gdebtbalance", new BigDecimal(balance));
        use.set("gdebtcurrency", contract.get("currency"));
        return save(use);
    }

    /** An audited letter (gm_letterofguarantee or gm_receiveletter) started 2024-06-01. */
    public static DynamicObject letter(String entity, DynamicObject applyOrg, DynamicObject finOrg,
                                       DynamicObject currency, String amount, String bizStatus) {
        DynamicObject letter = BusinessDataServiceHelper.newDynamicObject(entity);
        letter.set("billno", "LG-" + System.nanoTime());
        letter.set("billstatus", "C");
        letter.set("bizstatus", bizStatus);
        letter.set("applyorg", applyOrg);
        letter.set("finorginfo", finOrg);
        letter.set("currency", currency);
        letter.set("amount", new BigDecimal(amount));
        letter.set("startdate", date("2024-06-01"));
        return save(letter);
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
