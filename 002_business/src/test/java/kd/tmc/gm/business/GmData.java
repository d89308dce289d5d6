package kd.tmc.gm.business;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: orgs, currencies, rates, quotas, pledge bills, contracts and applications, stored through the store API. */
public final class GmData {

    public static final String CONTRACT = "gm_guaranteecontract";
    public static final String APPLY = "gm_guaranteeapply";

    private GmData() {
    }

    public static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity, "");
    }

    public static Date date(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject named(String entity, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("name", name);
        return save(object);
    }

    public static DynamicObject currency(String name) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("name", name);
        currency.set("amtprecision", 2);
        return save(currency);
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

    /** An audited, enabled quota from 2020 on; guaranteedOrg null makes it a guarantor (org) quota. */
    public static DynamicObject quota(DynamicObject org, DynamicObject currency, String total, DynamicObject guaranteedOrg) {
        DynamicObject quota = BusinessDataServiceHelper.newDynamicObject("gm_guaranteequota");
        quota.set("status", "C");
        quota.set("enable", "1");
        quota.set("quotaproperty", "cycle");
        quota.set("ctrllimit", guaranteedOrg == null ? "guaranteeorg" : "guaranteedorg");
        quota.set("org", org);
        quota.set("currency", currency);
        quota.set("begindate", date("2020-01-01"));
        quota.set("totalamount", new BigDecimal(total));
        quota.set("availablequota", new BigDecimal(total));
        if (guaranteedOrg != null) {
            DynamicObject row = quota.getDynamicObjectCollection("entry_guaranteedorg").addNew();
            row.set("q_reguaranteetype", "tmc_org");
            row.set("q_guaranteedorg", guaranteedOrg.getPkValue());
            row.set("q_limitamount", new BigDecimal(total));
        }
        return save(quota);
    }

    /** An audited pledge bill worth appraised, of which pledged is already pledged. */
    public static DynamicObject pledge(String billNo, String appraised, String pledged) {
        DynamicObject pledge = BusinessDataServiceHelper.newDynamicObject("gm_pledgebill");
        pledge.set("billno", billNo);
        pledge.set("billstatus", "C");
        pledge.set("pledgestatus", new BigDecimal(pledged).signum() > 0 ? "pledging" : "released");
        pledge.set("currentappraisedvalue", new BigDecimal(appraised));
        pledge.set("totalpledgevalue", new BigDecimal(pledged));
        pledge.set("pledgevalue", new BigDecimal(appraised).subtract(new BigDecimal(pledged)));
        return save(pledge);
    }

    /**
     * A saved (A) contract or application for 2024, guaranteed by way "ensure", creditor of type
     * other; one guarantor row and, when guaranteed is given, one guaranteed row, both for the
     * whole amount. Not stored.
     */
    public static DynamicObject bill(String entity, String billNo, DynamicObject guarantor, DynamicObject guaranteed,
                                     DynamicObject currency, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "A");
        bill.set("org", guarantor);
        bill.set("currency", currency);
        bill.set("amount", new BigDecimal(amount));
        bill.set("bizdate", date("2024-01-01"));
        bill.set("begindate", date("2024-01-01"));
        bill.set("enddate", date("2025-01-01"));
        bill.set("guaranteeway", ",ensure,");
        bill.set("creditortype", "other");
        bill.set("creditortext", "Bank");
        DynamicObject row = bill.getDynamicObjectCollection("entry_guaranteeorg").addNew();
        row.set("a_guaranteetype", "tmc_org");
        row.set("a_guaranteeorg", guarantor.getPkValue());
        row.set("a_guaranteeorgtext", guarantor.getString("name"));
        row.set("a_gamount", new BigDecimal(amount));
        if (guaranteed != null) {
            DynamicObject guaranteedRow = bill.getDynamicObjectCollection("entry_guaranteedorg").addNew();
            guaranteedRow.set("b_reguaranteetype", "tmc_org");
            guaranteedRow.set("b_guaranteedorg", guaranteed.getPkValue());
            guaranteedRow.set("b_guaranteedorgtext", guaranteed.getString("name"));
            guaranteedRow.set("b_gamount", new BigDecimal(amount));
        }
        return bill;
    }

    /** A change application (status A) of the stored contract whose org guarantees itself. Not stored. */
    public static DynamicObject changeApply(String billNo, DynamicObject contract, String amount) {
        DynamicObject org = contract.getDynamicObject("org");
        DynamicObject apply = bill(APPLY, billNo, org, org, contract.getDynamicObject("currency"), amount);
        apply.set("applytype", "change");
        apply.set("guacontract", contract);
        return apply;
    }

    /** Runs the operation on stored bills through the host's runner. */
    public static OperationResult run(String opKey, String entity, Object... pks) {
        return OperationRunner.execute(opKey, entity, pks, OperateOption.create());
    }

    public static List<String> texts(OperationResult result) {
        return result.getMessages().stream().map(OperationResult.Message::text).collect(Collectors.toList());
    }
}
