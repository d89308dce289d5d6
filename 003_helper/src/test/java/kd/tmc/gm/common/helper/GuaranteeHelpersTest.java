/*
 * Calls GuaranteeHelper, GuaranteeQuotaHelper and GuaranteeContractHelper directly on data written
 * with SaveServiceHelper, with no operation runner involved. Each test starts from DataStore.reset
 * plus a CNY currency with two decimals. The quota helper stores audited cycle quotas with a total
 * of 1000, and available and ids read quota figures back from the store. The traces check which
 * source wins for an org's currency, which quotas a filter keeps, and how writing back or undoing
 * contract amounts moves a quota's available amount.
 */
package kd.tmc.gm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The helper methods on stored data. */
class GuaranteeHelpersTest {

    private static final String CONTRACT = "gm_guaranteecontract";

    private DynamicObject cny;

    @BeforeEach
    void reset() {
        DataStore.reset();
        cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
    }

    @Test
    void currencyOfAnOrgComesFromSystemStatusThenItsBookThenItsCompanysBook() {
        DynamicObject usd = save("bd_currency", "name", "USD", "amtprecision", 2);
        DynamicObject eur = save("bd_currency", "name", "EUR", "amtprecision", 2);
        DynamicObject main = save("bd_bookstype", "accounttype", "1");
        DynamicObject company = save("bos_org", "name", "Company");
        DynamicObject branch = save("bos_org", "name", "Branch", "company", company);
        DynamicObject withBook = save("bos_org", "name", "Books");
        DynamicObject withStatus = save("bos_org", "name", "Status");
        save("gl_accountbook", "org", company, "basecurrency", usd, "bookstype", main);
        save("gl_accountbook", "org", withBook, "basecurrency", cny, "bookstype", main);
        save("gl_accountbook", "org", withStatus, "basecurrency", cny, "bookstype", main);
        // WithStatus has both a book in CNY and a system status in EUR, so it tests which source
        // comes first.
        save("fbp_systemstatus", "org", withStatus, "standardcurrency", eur);

        // EUR shows the system status wins over the book. WithBook falls back to its own book's
        // CNY. Branch has no book, so it takes its company's USD book. An org with none of these
        // gets null.
        assertEquals(eur.getPkValue(), GuaranteeHelper.getCurrencyByOrg((Long) withStatus.getPkValue()));
        assertEquals(cny.getPkValue(), GuaranteeHelper.getCurrencyByOrg((Long) withBook.getPkValue()));
        assertEquals(usd.getPkValue(), GuaranteeHelper.getCurrencyByOrg((Long) branch.getPkValue()));
        assertNull(GuaranteeHelper.getCurrencyByOrg((Long) save("bos_org", "name", "None").getPkValue()));
    }

    @Test
    void quotaFiltersKeepQuotasInForceWithRoomLeft() {
        DynamicObject org = save("bos_org", "name", "Org");
        DynamicObject guaranteed = save("bos_org", "name", "Guaranteed");
        // Usable is the only guarantor quota in force with room left. The one with 0 available has
        // no room, and the 2025 one begins after the query day.
        DynamicObject usable = quota(org, null, "1000", "2020-01-01");
        quota(org, null, "0", "2020-01-01");
        quota(org, null, "1000", "2025-01-01");
        DynamicObject roomy = quota(org, guaranteed, "1000", "2020-01-01");
        DynamicObject full = quota(org, guaranteed, "1000", "2020-01-01");
        // Roomy has 400 used of its guaranteed row's 1000 limit, which leaves 600. Full uses all
        // 1000 and is left with nothing.
        save("gm_guaranteequotause", "gmguaranteequota", roomy, "gmorgtype", "bos_org", "gmorgid", guaranteed.getPkValue(),
                "gmactualquota", new BigDecimal("400"));
        save("gm_guaranteequotause", "gmguaranteequota", full, "gmorgtype", "tmc_org", "gmorgid", guaranteed.getPkValue(),
                "gmactualquota", new BigDecimal("1000"));
        Date day = date("2024-06-01");

        // The guaranteed-org quotas also start in 2020 with 1000 available, but they are left out
        // because their ctrllimit is guaranteedorg.
        assertEquals(Set.of(usable.getPkValue()), ids(GuaranteeQuotaHelper.getGuaranteeQuotaFilter(org.getPkValue(), day)));
        assertEquals(Set.of(roomy.getPkValue()),
                ids(GuaranteeQuotaHelper.getGuaranteedQuotaFilter("tmc_org", guaranteed.getPkValue(), day)));
        // The type "other" matches none of the quotas.
        assertEquals(Set.of(), ids(GuaranteeQuotaHelper.getGuaranteedQuotaFilter("other", guaranteed.getPkValue(), day)));
    }

    @Test
    void voidingAndUnvoidingAContractRemovesAndRebuildsItsQuotaUse() {
        DynamicObject org = save("bos_org", "name", "Org");
        DynamicObject quota = quota(org, null, "1000", "2020-01-01");
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject(CONTRACT);
        contract.set("billno", "GC-1");
        contract.set("currency", cny);
        DynamicObject row = contract.getDynamicObjectCollection("entry_guaranteeorg").addNew();
        row.set("a_guaranteetype", "tmc_org");
        row.set("a_guaranteeorg", org.getPkValue());
        row.set("a_gamount", new BigDecimal("600"));
        row.set("a_guaranteequota", quota);
        contract = SaveServiceHelper.save(new DynamicObject[]{contract})[0];
        // Reloads with an empty selector so the entry rows are read back from the store before the
        // helpers use them.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), CONTRACT, "");

        // The contract row takes 600, so availability falls from 1000 to 400. The write back below
        // returns it to 1000.
        GuaranteeQuotaHelper.cancelWriteBackAllQuota(contract, CONTRACT);
        assertEquals(0, new BigDecimal("400").compareTo(available(quota)));
        GuaranteeQuotaHelper.writeBackAllQuota(contract, CONTRACT);
        assertEquals(0, new BigDecimal("1000").compareTo(available(quota)));

        DynamicObject changed = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), CONTRACT, "");
        changed.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_gamount", new BigDecimal("900"));
        // The changed amount of 900 takes the place of the 600. From the restored 1000, this
        // leaves 100.
        GuaranteeQuotaHelper.cancelWriteBackChangeApplyQuota(contract, changed);
        assertEquals(0, new BigDecimal("100").compareTo(available(quota)));
    }

    @Test
    void guaranteedRowsOnTwoQuotasEachTakeTheirOwnQuotaAndDroppedUsesAreRecounted() {
        DynamicObject org = save("bos_org", "name", "Org");
        DynamicObject first = quota(org, null, "1000", "2020-01-01");
        DynamicObject second = quota(org, null, "1000", "2020-01-01");
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject(CONTRACT);
        contract.set("billno", "GC-1");
        contract.set("currency", cny);
        // Two guaranteed rows, each against its own quota: 300 on first and 200 on second.
        for (Object[] use : new Object[][]{{first, "300"}, {second, "200"}}) {
            DynamicObject row = contract.getDynamicObjectCollection("entry_guaranteedorg").addNew();
            row.set("b_guaranteequota", use[0]);
            row.set("b_gamount", new BigDecimal((String) use[1]));
        }
        contract = SaveServiceHelper.save(new DynamicObject[]{contract})[0];
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), CONTRACT, "");

        GuaranteeQuotaHelper.cancelWriteBackAllQuota(contract, CONTRACT);
        // Each quota loses only its own row's amount: 1000 - 300 = 700 and 1000 - 200 = 800.
        assertEquals(List.of(700, 800), List.of(available(first).intValue(), available(second).intValue()));
        // Passing the same bill as old and new leaves both amounts where they were, so nothing is
        // taken twice.
        GuaranteeQuotaHelper.cancelWriteBackChangeApplyQuota(contract, contract);
        assertEquals(List.of(700, 800), List.of(available(first).intValue(), available(second).intValue()));
        // A row queried with only id and billno has no entries. Both uses are dropped and each
        // quota goes back to 1000.
        GuaranteeQuotaHelper.cancelWriteBackChangeApplyQuota(contract, QueryServiceHelper.queryOne(CONTRACT, "id,billno",
                new QFilter[]{new QFilter("id", "=", contract.getPkValue())}));
        assertEquals(List.of(1000, 1000), List.of(available(first).intValue(), available(second).intValue()));
    }

    @Test
    void dutyAmountsAndLetterUsesComeFromAuditedUseRecords() {
        DynamicObject contract = save(CONTRACT, "billno", "GC-1", "currency", cny);
        DynamicObject letter = save("gm_letterofguarantee", "billno", "LG-1");
        save("gm_guaranteeuse", "gcontract", contract, "billstatus", "C", "gdebtbalance", new BigDecimal("100"),
                "gexchrate", new BigDecimal("6.5"), "gsrcbilltype", "gm_letterofguarantee",
                "gsrcbillid", letter.getPkValue(), "gamount", new BigDecimal("300"));
        save("gm_guaranteeuse", "gcontract", contract, "billstatus", "C", "gdebtbalance", new BigDecimal("50"),
                "gexchrate", BigDecimal.ONE, "gsrcbilltype", "cfm_creditlimit");
        // The third use row is in status "A", so it must not count toward the duty amounts.
        save("gm_guaranteeuse", "gcontract", contract, "billstatus", "A", "gdebtbalance", new BigDecimal("70"),
                "gexchrate", BigDecimal.ONE, "gsrcbilltype", "cfm_loanbill");
        Long contractId = (Long) contract.getPkValue();

        // 700 = 100 × 6.5 + 50 × 1, with the draft row's 70 left out. Leaving out the
        // cfm_creditlimit row gives 650 = 100 × 6.5.
        assertEquals(0, new BigDecimal("700").compareTo(GuaranteeContractHelper.getContractDutyAmt(contractId)));
        assertEquals(0, new BigDecimal("650").compareTo(
                GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit(contractId)));
        // Only the first use row has the letter as its source, so the letter's contract entry has
        // a single row, GC-1.
        List<DynamicObject> rows = GuaranteeContractHelper.getLetterOfGua((Long) letter.getPkValue())
                .getDynamicObjectCollection("entry_gcontract");
        assertEquals(1, rows.size());
        assertEquals("GC-1", rows.get(0).getDynamicObject("gcontract").getString("billno"));
        // A usable value of 0 against a current value of 10 produces both messages, the no-value
        // one first.
        assertEquals(List.of("抵质押物无可抵押价值。", "抵质押物PL-1的可抵押价值小于当前抵押价值。"),
                GuaranteeContractHelper.checkPleValue(BigDecimal.ZERO, BigDecimal.TEN, "PL-1"));
    }

    private DynamicObject quota(DynamicObject org, DynamicObject guaranteed, String available, String begin) {
        // Ctrllimit is guaranteeorg when no guaranteed org is given, otherwise guaranteedorg.
        DynamicObject quota = save("gm_guaranteequota", "org", org, "currency", cny, "status", "C",
                "ctrllimit", guaranteed == null ? "guaranteeorg" : "guaranteedorg", "quotaproperty", "cycle",
                "begindate", date(begin), "totalamount", new BigDecimal("1000"), "availablequota", new BigDecimal(available));
        // A guaranteed quota gets one tmc_org row with a limit of 1000 and is saved again. The
        // returned object keeps the primary key from the first save.
        if (guaranteed != null) {
            DynamicObject row = quota.getDynamicObjectCollection("entry_guaranteedorg").addNew();
            row.set("q_reguaranteetype", "tmc_org");
            row.set("q_guaranteedorg", guaranteed.getPkValue());
            row.set("q_limitamount", new BigDecimal("1000"));
            SaveServiceHelper.save(new DynamicObject[]{quota});
        }
        return quota;
    }

    private static BigDecimal available(DynamicObject quota) {
        // Reloads the quota each time so the value reflects what the helpers wrote to the store.
        return BusinessDataServiceHelper.loadSingle(quota.getPkValue(), "gm_guaranteequota", "").getBigDecimal("availablequota");
    }

    private static Set<Object> ids(QFilter filter) {
        // Collects ids as Long values, so they compare equal to the Long primary keys in the
        // expected sets.
        return QueryServiceHelper.query("gm_guaranteequota", "id", new QFilter[]{filter}).stream()
                .map(row -> (Object) row.getLong("id")).collect(Collectors.toSet());
    }

    private static Date date(String isoDate) {
        // Midnight of the ISO day in the system default zone.
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Reads the arguments as field-name and value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name. Returns the object as saved, with its
     * primary key.
     */
    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }
}
