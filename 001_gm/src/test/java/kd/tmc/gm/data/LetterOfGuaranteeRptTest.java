/*
 * Checks the letter summary report on the ReportFixture letters. It covers required filter inputs,
 * dimensions with and without currency, received letters, the currency filter and rolling banks up
 * to their category at level 1. Amounts are converted to CNY at 7.
 */
package kd.tmc.gm.data;

import static kd.tmc.gm.RptData.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.ReportHost;
import kd.tmc.gm.ReportFixture;
import kd.tmc.gm.RptData;

/** The letter summary report (gm_letterofguaranteerpt). */
class LetterOfGuaranteeRptTest {

    private final ReportFixture data = new ReportFixture();

    @Test
    void issuedLettersByOrgAndCurrencyOnceTheMustInputsAreFilled() {
        FormHost form = data.openLetterReport("gm_letterofguaranteerpt", Map.of(), "send", "applyorg_currency");
        // Without a stat currency the query returns null, not an empty list.
        assertNull(ReportHost.query(form.getView()));
        form.setValue("filter_statcurrency", data.cny.getPkValue());
        form.setValue("filter_queryway", "orgview");
        // Choosing the org-view query way makes filter_orgview required; until it is filled the
        // query still returns null.
        assertTrue(form.getView().isMustInput("filter_orgview"));
        assertNull(ReportHost.query(form.getView()));

        form.setValue("filter_orgview", data.view.getPkValue());
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        assertEquals(List.of("HQ", "HQ", "HQ", "Sub", "Sub", "合计"), column(rows, "applyorgtext"));
        // HQ is 100 CNY + 10 USD × 7 = 170 and Sub is 20, since its cancelled letter stays out.
        // The total is 190.
        assertEquals(List.of("170", "100", "70", "20", "20", "190"), column(rows, "amount_report"));
    }

    @Test
    void aDimensionWithoutCurrencySumsEachCurrencyConvertedInOneRow() {
        FormHost form = data.openLetterReport("gm_letterofguaranteerpt", Map.of(), "send", "applyorg");
        form.setValue("filter_statcurrency", data.cny.getPkValue());
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        assertEquals(List.of("HQ", "Sub", "合计"), column(rows, "applyorgtext"));
        // HQ mixes CNY and USD, so its original amount is null. Sub holds CNY only, so its
        // original amount is 20.
        assertEquals(Arrays.asList(null, "20", null), column(rows, "amount"));
        assertEquals(List.of("170", "20", "190"), column(rows, "amount_report"));

        // Received letters by beneficiary: HQ's 40 CNY and 2 USD (Sub's claimed letter stays out).
        RptData.letter("gm_receiveletter", data.hq, data.bankA, data.usd, "2", "registered");
        form.setValue("filter_biztype", "receive");
        form.setValue("filter_statdim", "beneficiary");
        rows = ReportHost.query(form.getView());

        assertEquals(List.of("HQ", "合计"), column(rows, "beneficiarytext"));
        // 40 + 2 USD × 7 = 54.
        assertEquals(List.of("54", "54"), column(rows, "amount_report"));
    }

    @Test
    void pickedCurrencyLimitsTheReport() {
        FormHost form = data.openLetterReport("gm_letterofguaranteerpt", Map.of(), "send", "applyorg_currency");
        form.setValue("filter_statcurrency", data.cny.getPkValue());
        RptData.pickAll(form, "filter_currency", data.cny);
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        assertEquals(List.of("HQ", "HQ", "Sub", "Sub", "合计"), column(rows, "applyorgtext"));
        // With only CNY picked, HQ's USD letter drops: HQ is 100, Sub is 20 and the total is 120.
        assertEquals(List.of("100", "100", "20", "20", "120"), column(rows, "amount_report"));
    }

    @Test
    void firstLevelRollsBanksUpToTheirCategory() {
        FormHost form = data.openLetterReport("gm_letterofguaranteerpt", Map.of(), "send", "finorginfo_currency");
        form.setValue("filter_statcurrency", data.cny.getPkValue());
        // This brings Sub's cancelled 30 CNY letter at BankA into the sums.
        form.setValue("filter_hascanceled", true);

        form.setValue("filter_level", "1");

        // shown reads the rows as displayed after the level has been applied.
        List<Map<String, Object>> rows = ReportHost.shown(form.getView());
        assertEquals(List.of("Big banks", "Big banks", "Trust Co", "Trust Co", "合计"), column(rows, "finorginfotext"));
        // Big banks is BankA's 100 + 30 plus BankB's 20 = 150. Trust Co has no category and keeps
        // its own name, 10 USD × 7 = 70. The total is 220.
        assertEquals(List.of("150", "150", "70", "70", "220"), column(rows, "amount_report"));
    }
}
