package kd.tmc.gm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.OperationRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: orgs, currencies, rates, quotas, pledge bills, contracts and applications, stored through the store API. */
public final class GmData {

    public static final String CONTRACT = "gm_guaranteecontract";
    public static final String APPLY = "gm_guaranteeapply";

    private GmData() {
    }

    /** Base of the tests between two orgs: before each, the store is emptied and holds Org A, Org B and CNY. */
    public abstract static class Parties {
        protected DynamicObject orgA;
        protected DynamicObject orgB;
        protected DynamicObject cny;

        @BeforeEach
        protected void storeParties() {
            reset();
            orgA = named("bos_org", "Org A");
            orgB = named("bos_org", "Org B");
            cny = currency("CNY");
        }
    }

    /** Empties the store; user 1 works in org 100. */
    public static void reset() {
        DataStore.reset();
        RequestContext.set(new RequestContext(1L, "tester", 100L));
    }

    public static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /** Stores a new record with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        return save(set(BusinessDataServiceHelper.newDynamicObject(entity), fieldsAndValues));
    }

    public static DynamicObject set(DynamicObject object, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return object;
    }

    /** Adds a row with the given field/value pairs to an entry of the bill. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... fieldsAndValues) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), fieldsAndValues);
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity, "");
    }

    public static Date date(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject named(String entity, String name) {
        return save(entity, "name", name);
    }

    public static DynamicObject currency(String name) {
        return save("bd_currency", "name", name, "amtprecision", 2);
    }

    /** One unit of from is worth rate units of to. */
    public static void rate(DynamicObject from, DynamicObject to, String rate) {
        save("bd_exrate", "currency", from, "orgcurrency", to, "excval", new BigDecimal(rate),
                "effectdate", date("2020-01-01"));
    }

    /** An audited, enabled quota from 2020 on; guaranteedOrg null makes it a guarantor (org) quota. */
    public static DynamicObject quota(DynamicObject org, DynamicObject currency, String total, DynamicObject guaranteedOrg) {
        DynamicObject quota = set(BusinessDataServiceHelper.newDynamicObject("gm_guaranteequota"), "status", "C",
                "enable", "1", "quotaproperty", "cycle", "ctrllimit", guaranteedOrg == null ? "guaranteeorg" : "guaranteedorg",
                "org", org, "currency", currency, "begindate", date("2020-01-01"), "totalamount", new BigDecimal(total),
                "availablequota", new BigDecimal(total));
        if (guaranteedOrg != null) {
            row(quota, "entry_guaranteedorg", "q_reguaranteetype", "tmc_org", "q_guaranteedorg", guaranteedOrg.getPkValue(),
                    "q_limitamount", new BigDecimal(total));
        }
        return save(quota);
    }

    /** An audited pledge bill worth appraised, of which pledged is already pledged. */
    public static DynamicObject pledge(String billNo, String appraised, String pledged) {
        BigDecimal left = new BigDecimal(appraised).subtract(new BigDecimal(pledged));
        return save("gm_pledgebill", "billno", billNo, "billstatus", "C",
                "pledgestatus", new BigDecimal(pledged).signum() > 0 ? "pledging" : "released",
                "currentappraisedvalue", new BigDecimal(appraised), "totalpledgevalue", new BigDecimal(pledged),
                "pledgevalue", left);
    }

    /**
     * A saved (A) contract or application for 2024, guaranteed by way "ensure", creditor of type
     * other; one guarantor row and, when guaranteed is given, one guaranteed row, both for the
     * whole amount. Not stored.
     */
    public static DynamicObject bill(String entity, String billNo, DynamicObject guarantor, DynamicObject guaranteed,
                                     DynamicObject currency, String amount) {
        DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject(entity), "billno", billNo, "billstatus", "A",
                "org", guarantor, "currency", currency, "amount", new BigDecimal(amount), "bizdate", date("2024-01-01"),
                "begindate", date("2024-01-01"), "enddate", date("2025-01-01"), "guaranteeway", ",ensure,",
                "creditortype", "other", "creditortext", "Bank");
        row(bill, "entry_guaranteeorg", "a_guaranteetype", "tmc_org", "a_guaranteeorg", guarantor.getPkValue(),
                "a_guaranteeorgtext", guarantor.getString("name"), "a_gamount", new BigDecimal(amount));
        if (guaranteed != null) {
            row(bill, "entry_guaranteedorg", "b_reguaranteetype", "tmc_org", "b_guaranteedorg", guaranteed.getPkValue(),
                    "b_guaranteedorgtext", guaranteed.getString("name"), "b_gamount", new BigDecimal(amount));
        }
        return bill;
    }

    /** Puts the bill's first guarantor and guaranteed rows on the given quotas. */
    public static DynamicObject onQuotas(DynamicObject bill, DynamicObject guarantorQuota, DynamicObject guaranteedQuota) {
        bill.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteequota", guarantorQuota);
        bill.getDynamicObjectCollection("entry_guaranteedorg").get(0).set("b_guaranteequota", guaranteedQuota);
        return bill;
    }

    /** A change application (status A) of the stored contract whose org guarantees itself. Not stored. */
    public static DynamicObject changeApply(String billNo, DynamicObject contract, String amount) {
        DynamicObject org = contract.getDynamicObject("org");
        DynamicObject apply = bill(APPLY, billNo, org, org, contract.getDynamicObject("currency"), amount);
        return set(apply, "applytype", "change", "guacontract", contract);
    }

    /** The bill audited and registered, stored. */
    public static DynamicObject registered(DynamicObject bill) {
        return save(set(bill, "billstatus", "C", "bizstatus", "registered"));
    }

    /** Runs the operation through the host's runner on the stored bills, loaded again by id. */
    public static OperationResult run(String opKey, String entity, DynamicObject... bills) {
        return run(opKey, entity, OperateOption.create(), bills);
    }

    public static OperationResult run(String opKey, String entity, OperateOption option, DynamicObject... bills) {
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pks[i] = bills[i].getPkValue();
        }
        return OperationRunner.execute(opKey, entity, pks, option);
    }

    /** Runs the operation on the bill as a form holds it (new, or edited), not loaded from the store. */
    public static OperationResult runOn(String opKey, String entity, DynamicObject bill) {
        return OperationRunner.execute(opKey, entity, new DynamicObject[]{bill}, OperateOption.create());
    }

    public static List<String> texts(OperationResult result) {
        return result.getMessages().stream().map(OperationResult.Message::text).collect(Collectors.toList());
    }

    public static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }
}
