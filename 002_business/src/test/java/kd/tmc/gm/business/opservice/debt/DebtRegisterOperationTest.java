package kd.tmc.gm.business.opservice.debt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Audit and unaudit of debt registrations: guarantee use rows written, returned and undone. */
class DebtRegisterOperationTest {

    private static final String DR = "gm_debt_register";

    @BeforeEach
    void reset() {
        DataStore.reset();
        RequestContext.set(new RequestContext(1L, "tester", 100L));
    }

    @Test
    void auditOccupiesAndReleasesUnauditUndoesBoth() {
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-1");
        DynamicObject occupy = save(DR, "billno", "DR-1", "changetype", "occupy", "gmbillno", contract,
                "amount", new BigDecimal("2000"), "guaranteerate", new BigDecimal("30"),
                "convertrate", BigDecimal.ONE, "currency", save("bd_currency", "name", "CNY"),
                "guaranteedorg", 7L, "creditortext", "Bank", "begindate", new Date(0), "remark", "r");
        DynamicObject noContract = save(DR, "billno", "DR-0", "changetype", "occupy", "amount", BigDecimal.TEN);
        assertTrue(run("audit", occupy, noContract));
        DynamicObject use = onlyUse();
        assertEquals(contract.getPkValue(), use.getDynamicObject("gcontract").getPkValue());
        assertEquals(occupy.getPkValue(), use.getLong("gsrcbillid"));
        assertEquals("DR-1", use.getString("gsrcbillno"));
        assertEquals(7L, use.getLong("gdebtorg"));
        assertAmount("600", use.getBigDecimal("gdebtamount"));
        assertAmount("600", use.getBigDecimal("gdebtbalance"));
        assertEquals("C", DataStore.load(DR, occupy.getPkValue()).getString("billstatus"));

        DynamicObject release = release(contract, occupy, "200");
        DynamicObject bigRelease = release(contract, occupy, "500");
        assertTrue(run("audit", release));
        DynamicObjectCollection returns = onlyUse().getDynamicObjectCollection("return_entry");
        assertEquals(release.getPkValue(), returns.get(0).getLong("e_returnbillid"));
        assertEquals(DR, returns.get(0).getString("e_returnbilltype"));
        assertAmount("400", onlyUse().getBigDecimal("gdebtbalance"));
        assertTrue(run("audit", bigRelease));
        assertAmount("0", onlyUse().getBigDecimal("gdebtbalance"));

        assertTrue(run("unaudit", bigRelease));
        assertEquals(1, onlyUse().getDynamicObjectCollection("return_entry").size());
        assertAmount("400", onlyUse().getBigDecimal("gdebtbalance"));
        assertTrue(run("unaudit", occupy, release));
        assertEquals(0, DataStore.load("gm_guaranteeuse", new QFilter[0]).length);
    }

    private static DynamicObject release(DynamicObject contract, DynamicObject occupy, String amount) {
        return save(DR, "billno", "DR-R" + amount, "changetype", "release", "gmbillno", contract,
                "rootid", occupy.getPkValue(), "releaseamount", new BigDecimal(amount));
    }

    private static DynamicObject onlyUse() {
        DynamicObject[] uses = DataStore.load("gm_guaranteeuse", new QFilter[0]);
        assertEquals(1, uses.length);
        return uses[0];
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    private static boolean run(String opKey, DynamicObject... bills) {
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pks[i] = bills[i].getPkValue();
        }
        return TmcOperateServiceHelper.execOperate(opKey, DR, pks, OperateOption.create()).isSuccess();
    }

    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
