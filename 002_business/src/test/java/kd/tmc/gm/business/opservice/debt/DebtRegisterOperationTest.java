/*
 * Checks that auditing an "occupy" debt registration writes one guarantee use row tied to its
 * contract, that auditing "release" registrations adds return rows and lowers that row's balance,
 * and that unaudit undoes both. The single test runs the steps in order on stored state that
 * GmData.reset clears before each test. The release helper builds releases rooted at the occupy
 * bill, and onlyUse loads the one use row.
 */
package kd.tmc.gm.business.opservice.debt;

import static kd.tmc.gm.business.GmData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.gm.business.GmData;

/** Audit and unaudit of debt registrations: guarantee use rows written, returned and undone. */
class DebtRegisterOperationTest {

    private static final String DR = "gm_debt_register";

    @BeforeEach
    void reset() {
        GmData.reset();
    }

    @Test
    void auditOccupiesAndReleasesUnauditUndoesBoth() {
        DynamicObject contract = GmData.save("gm_guaranteecontract", "billno", "GC-1");
        // The asserted 600 matches 2000 at the 30 percent guarantee rate, and a convert rate of 1
        // leaves it unchanged. Debt amount and balance both start at that figure.
        DynamicObject occupy = GmData.save(DR, "billno", "DR-1", "changetype", "occupy", "gmbillno", contract,
                "amount", new BigDecimal("2000"), "guaranteerate", new BigDecimal("30"),
                "convertrate", BigDecimal.ONE, "currency", GmData.save("bd_currency", "name", "CNY"),
                "guaranteedorg", 7L, "creditortext", "Bank", "begindate", new Date(0), "remark", "r");
        // A registration with no gmbillno contract still passes audit but adds no use row, because
        // onlyUse below fails unless exactly one row exists.
        DynamicObject noContract = GmData.save(DR, "billno", "DR-0", "changetype", "occupy", "amount", BigDecimal.TEN);
        assertTrue(GmData.run("audit", DR, occupy, noContract).isSuccess());
        DynamicObject use = onlyUse();
        assertEquals(contract.getPkValue(), use.getDynamicObject("gcontract").getPkValue());
        assertEquals(occupy.getPkValue(), use.getLong("gsrcbillid"));
        assertEquals("DR-1", use.getString("gsrcbillno"));
        assertEquals(7L, use.getLong("gdebtorg"));
        assertAmount("600", use.getBigDecimal("gdebtamount"));
        assertAmount("600", use.getBigDecimal("gdebtbalance"));
        // Audit also moves the registration's billstatus to "C".
        assertEquals("C", DataStore.load(DR, occupy.getPkValue()).getString("billstatus"));

        // Both releases point at the occupy bill through rootid. The 500 release is larger than
        // the 400 left after the first one.
        DynamicObject release = release(contract, occupy, "200");
        DynamicObject bigRelease = release(contract, occupy, "500");
        assertTrue(GmData.run("audit", DR, release).isSuccess());
        DynamicObjectCollection returns = onlyUse().getDynamicObjectCollection("return_entry");
        assertEquals(release.getPkValue(), returns.get(0).getLong("e_returnbillid"));
        assertEquals(DR, returns.get(0).getString("e_returnbilltype"));
        assertAmount("400", onlyUse().getBigDecimal("gdebtbalance"));
        // Balance stops at 0, not -100, so the larger release only returns what is left.
        assertTrue(GmData.run("audit", DR, bigRelease).isSuccess());
        assertAmount("0", onlyUse().getBigDecimal("gdebtbalance"));

        // Undoing the larger release removes only its return row and restores 400, not 900.
        assertTrue(GmData.run("unaudit", DR, bigRelease).isSuccess());
        assertEquals(1, onlyUse().getDynamicObjectCollection("return_entry").size());
        assertAmount("400", onlyUse().getBigDecimal("gdebtbalance"));
        // Unauditing the occupy bill together with the remaining release removes the use row
        // completely.
        assertTrue(GmData.run("unaudit", DR, occupy, release).isSuccess());
        assertEquals(0, DataStore.load("gm_guaranteeuse", new QFilter[0]).length);
    }

    /**
     * The bill number is built from the amount, so two releases with the same amount would share a
     * billno.
     */
    private static DynamicObject release(DynamicObject contract, DynamicObject occupy, String amount) {
        return GmData.save(DR, "billno", "DR-R" + amount, "changetype", "release", "gmbillno", contract,
                "rootid", occupy.getPkValue(), "releaseamount", new BigDecimal(amount));
    }

    /**
     * Fails the test unless exactly one gm_guaranteeuse row is stored. Otherwise returns it.
     */
    private static DynamicObject onlyUse() {
        DynamicObject[] uses = DataStore.load("gm_guaranteeuse", new QFilter[0]);
        assertEquals(1, uses.length);
        return uses[0];
    }
}
