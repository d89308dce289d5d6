// Plays the platform's part: builds a small data set in the host's store, runs a change application
// of a guarantee contract through save, submit and audit with the host's operation runner, and
// runs the contract summary report through the host's report runner, printing what comes back.
package kd.tmc.gm.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.OperationRunner;
import kd.bos.host.ReportHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class GuaranteeExample {

    private static final String CONTRACT = "gm_guaranteecontract";
    private static final String APPLY = "gm_guaranteeapply";

    private GuaranteeExample() {
    }

    public static void main(String[] args) {
        DataStore.reset();
        DynamicObject hq = named("bos_org", "HQ");
        DynamicObject sub = named("bos_org", "Sub");
        // HQ's key exists only after saving, so the orgs are created before the request context
        // that carries it.
        RequestContext.set(new RequestContext(1L, "example", (Long) hq.getPkValue()));
        DynamicObject cny = named("bd_currency", "CNY");
        DynamicObject usd = named("bd_currency", "USD");
        // With 1 CNY = 0.14 USD, the contract's 1000 CNY is 1000 × 0.14 = 140 USD of the USD
        // quota, the use recorded below.
        rate(cny, usd, "0.14");
        DynamicObject quota = quota(hq, usd, "1000");
        // The contract is built in status A like the application, then set to C and registered
        // directly, so it is stored as audited without running any operation.
        DynamicObject contract = bill(CONTRACT, "GC-001", hq, sub, cny, quota, "1000");
        contract.set("billstatus", "C");
        contract.set("bizstatus", "registered");
        save(contract);
        // After this the quota shows used 140 and available 1000 − 140 = 860 USD.
        contractQuotaUse(contract, quota, "140");
        System.out.println("Data: orgs HQ (guarantor) and Sub (guaranteed); 1 CNY = 0.14 USD;"
                + " HQ's quota 1000 USD; contract GC-001, HQ guarantees Sub for 1000 CNY (140 USD of the quota).");
        showQuota(quota);
        showContract("Contract before", contract);

        // The change application of the contract: amount 1000 -> 1500 CNY. New, so saved as an object.
        DynamicObject apply = bill(APPLY, "GA-001", hq, sub, cny, quota, "1500");
        apply.set("applytype", "change");
        apply.set("guacontract", contract);
        // After each operation, show prints the bill as stored under apply's key, not the
        // in-memory status.
        show("save", OperationRunner.execute("save", APPLY, new DynamicObject[]{apply}, OperateOption.create()), apply);
        showContract("Contract after save", contract);
        show("submit", run("submit", apply), apply);
        // The quota is printed between submit and audit, so its state after submit can be compared
        // with the state before.
        showQuota(quota);
        show("audit", run("audit", apply), apply);
        showContract("Contract after audit", contract);

        // The report's filter form as a user fills it, then the query.
        FormHost filter = ReportHost.open("gm_guaranteecontractrpt", Map.of());
        filter.setValue("filter_orgview", orgView(hq, sub).getPkValue());
        filter.setValue("filter_statdim", "guaranteeorg");
        filter.setValue("filter_statcurrency", cny.getPkValue());
        filter.setValue("filter_currencyunit", "1");
        filter.setValue("filter_istotal", true);
        // The cut-off date falls inside the contract's 2024–2025 term.
        filter.setValue("filter_cutoffdate", date("2024-12-31"));
        for (DynamicObject org : List.of(hq, sub)) {
            // Each selected org becomes its own row of the multi-select filter, holding the org in
            // fbasedataid.
            filter.getModel().getDataEntity().getDynamicObjectCollection("filter_org").addNew().set("fbasedataid", org);
        }
        List<Map<String, Object>> rows = ReportHost.query(filter.getView());
        System.out.println("Contract summary report (gm_guaranteecontractrpt) by guarantor, in CNY:");
        for (Map<String, Object> row : rows) {
            // Each row prints the guarantor text left-aligned in eight characters, then the amount
            // and the tree fields of the report.
            System.out.printf("  %-8s amount_report %-6s isgroupnode %s, sumlevel %s, rowid %s, pid %s%n",
                    row.get("guaranteeorgtext"), plain(row.get("amount_report")), row.get("isgroupnode"),
                    row.get("sumlevel"), row.get("rowid"), row.get("pid"));
        }
    }

    /**
     * Unlike the first save, which passes the new object, later operations name the bill by entity
     * name and key.
     */
    private static OperationResult run(String opKey, DynamicObject bill) {
        return OperationRunner.execute(opKey, bill.getDataEntityType().getName(), new Object[]{bill.getPkValue()},
                OperateOption.create());
    }

    private static void show(String opKey, OperationResult result, DynamicObject bill) {
        // The bill is reloaded so the status printed is the stored one.
        DynamicObject stored = load(bill.getDataEntityType().getName(), bill.getPkValue());
        System.out.println(opKey + " " + bill.getString("billno") + ": " + (result.isSuccess() ? "success" : "failed")
                + ", bill status " + stored.getString("billstatus") + ", messages: "
                + (result.getMessages().isEmpty() ? "none" : ""));
        result.getMessages().forEach(m -> System.out.println("  " + m.level() + ": " + m.text()));
    }

    private static void showContract(String title, DynamicObject contract) {
        DynamicObject stored = load(CONTRACT, contract.getPkValue());
        System.out.println(title + ": " + stored.getString("billno") + " status " + stored.getString("billstatus")
                + ", business status " + stored.getString("bizstatus") + ", amount " + plain(stored.get("amount"))
                + " " + stored.getDynamicObject("currency").getString("name"));
        // One line per guarantor entry row, from the reloaded contract.
        for (DynamicObject row : stored.getDynamicObjectCollection("entry_guaranteeorg")) {
            System.out.println("  guarantor " + row.getString("a_guaranteeorgtext") + " " + plain(row.get("a_gamount")));
        }
    }

    private static void showQuota(DynamicObject quota) {
        DynamicObject stored = load("gm_guaranteequota", quota.getPkValue());
        System.out.println("Quota of HQ: total " + plain(stored.get("totalamount")) + " USD, used "
                + plain(stored.get("usedquota")) + ", available " + plain(stored.get("availablequota")));
    }

    private static String plain(Object value) {
        // stripTrailingZeros turns 1000.00 into 1E+3, and toPlainString prints it as 1000; other
        // values, null included, go through String.valueOf.
        return value instanceof BigDecimal decimal ? decimal.stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    private static DynamicObject save(DynamicObject object) {
        // Saves one object and returns the first element of the returned array.
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    private static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, "");
    }

    private static Date date(String isoDate) {
        // Midnight of that day in the JVM's default zone, so the instant depends on where the
        // example runs.
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject named(String entity, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("name", name);
        // Only currencies get an amount precision of 2; orgs get just a name.
        if ("bd_currency".equals(entity)) {
            object.set("amtprecision", 2);
        }
        return save(object);
    }

    private static void rate(DynamicObject from, DynamicObject to, String rate) {
        DynamicObject exrate = BusinessDataServiceHelper.newDynamicObject("bd_exrate");
        exrate.set("currency", from);
        exrate.set("orgcurrency", to);
        exrate.set("excval", new BigDecimal(rate));
        // Effective from 2020-01-01, before every bill date used here.
        exrate.set("effectdate", date("2020-01-01"));
        save(exrate);
    }

    /** An audited, enabled guarantor quota of the org from 2020 on. */
    private static DynamicObject quota(DynamicObject org, DynamicObject currency, String total) {
        DynamicObject quota = BusinessDataServiceHelper.newDynamicObject("gm_guaranteequota");
        quota.set("status", "C");
        quota.set("enable", "1");
        quota.set("quotaproperty", "cycle");
        quota.set("ctrllimit", "guaranteeorg");
        quota.set("org", org);
        quota.set("currency", currency);
        quota.set("begindate", date("2020-01-01"));
        quota.set("totalamount", new BigDecimal(total));
        // Available starts equal to total with nothing used; contractQuotaUse sets the used amount
        // afterwards.
        quota.set("availablequota", new BigDecimal(total));
        return save(quota);
    }

    /** The audited contract's actual use of the quota, as its audit left it. */
    private static void contractQuotaUse(DynamicObject contract, DynamicObject quota, String used) {
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("gm_guaranteequotause");
        use.set("billno", contract.getString("billno"));
        use.set("gmguaranteequota", quota);
        use.set("gmbilltype", CONTRACT);
        use.set("gmbillid", contract.getPkValue());
        // The use keeps the contract's own currency and amount (1000 CNY), while the actual quota
        // below is in the quota's currency.
        use.set("gmcurrency", contract.get("currency"));
        use.set("gmorgtype", "tmc_org");
        use.set("gmorgid", contract.getDynamicObject("org").getPkValue());
        use.set("gmamount", contract.get("amount"));
        use.set("gmactualquota", new BigDecimal(used));
        save(use);
        quota.set("usedquota", new BigDecimal(used));
        // The quota totals are set by hand: available = total − used, for example 1000 − 140 =
        // 860.
        quota.set("availablequota", quota.getBigDecimal("totalamount").subtract(new BigDecimal(used)));
        // The quota object is the one returned by its first save, so this saves over that record.
        save(quota);
    }

    /**
     * A contract or application (status A) for 2024-2025, by guarantee ("ensure"), to a bank given
     * by name: the guarantor on its quota and the guaranteed party, each for the whole amount.
     */
    private static DynamicObject bill(String entity, String billNo, DynamicObject guarantor, DynamicObject guaranteed,
                                      DynamicObject currency, DynamicObject quota, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "A");
        bill.set("org", guarantor);
        bill.set("currency", currency);
        bill.set("amount", new BigDecimal(amount));
        bill.set("bizdate", date("2024-01-01"));
        bill.set("begindate", date("2024-01-01"));
        bill.set("enddate", date("2025-12-31"));
        bill.set("guaranteeway", ",ensure,");
        bill.set("creditortype", "other");
        bill.set("creditortext", "Example Bank");
        DynamicObject row = bill.getDynamicObjectCollection("entry_guaranteeorg").addNew();
        row.set("a_guaranteetype", "tmc_org");
        // The entry rows hold an org key plus its name as text, whereas org above holds the org
        // object itself.
        row.set("a_guaranteeorg", guarantor.getPkValue());
        row.set("a_guaranteeorgtext", guarantor.getString("name"));
        row.set("a_gamount", new BigDecimal(amount));
        row.set("a_gratio", new BigDecimal("100"));
        row.set("a_guaranteequota", quota);
        DynamicObject guaranteedRow = bill.getDynamicObjectCollection("entry_guaranteedorg").addNew();
        guaranteedRow.set("b_reguaranteetype", "tmc_org");
        guaranteedRow.set("b_guaranteedorg", guaranteed.getPkValue());
        guaranteedRow.set("b_guaranteedorgtext", guaranteed.getString("name"));
        guaranteedRow.set("b_gamount", new BigDecimal(amount));
        guaranteedRow.set("b_gratio", new BigDecimal("100"));
        return bill;
    }

    /** An org view: HQ over Sub. */
    private static DynamicObject orgView(DynamicObject hq, DynamicObject sub) {
        // The view is saved first because each structure row refers to it.
        DynamicObject view = save(BusinessDataServiceHelper.newDynamicObject("bd_orgview"));
        // Each pair is {org, parent}: HQ has no parent, and Sub hangs under HQ.
        for (DynamicObject[] node : new DynamicObject[][]{{hq, null}, {sub, hq}}) {
            DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            structure.set("view", view);
            structure.set("org", node[0]);
            structure.set("parent", node[1]);
            save(structure);
        }
        return view;
    }
}
