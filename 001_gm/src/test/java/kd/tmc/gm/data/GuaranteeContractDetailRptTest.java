/*
 * Checks the contract detail report against the ReportFixture data. Each test opens the filter
 * form through openContractReport, runs ReportHost.query and compares columns read through
 * RptData.column. Rows come grouped under guarantor or creditor: a group row with sumlevel 1, its
 * contracts with sumlevel 0, then one total row with sumlevel 2.
 */
package kd.tmc.gm.data;

import static kd.tmc.gm.RptData.column;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.ReportHost;
import kd.tmc.gm.ReportFixture;
import kd.tmc.gm.RptData;

/** The contract detail report (gm_guaranteecontractdetailrpt). */
class GuaranteeContractDetailRptTest {

    /**
     * JUnit Jupiter makes a new test instance for each test, so every test gets a freshly reset
     * store. Edits such as the closed contract below therefore stay within one test.
     */
    private final ReportFixture data = new ReportFixture();

    @Test
    void contractsUnderTheirGuarantorWithOriginalSumsOnlyInOneCurrency() {
        FormHost form = data.openContractReport("gm_guaranteecontractdetailrpt", "guaranteeorg");
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        // HQ has two contracts and Sub one, and each guarantor's group row comes before its
        // contracts.
        assertEquals(List.of("HQ", "HQ", "HQ", "Sub", "Sub", "合计"), column(rows, "guaranteeorgtext"));
        assertEquals(List.of("1", "0", "0", "1", "0", "2"), column(rows, "sumlevel"));
        // HQ's group row is 100 + 50 = 150 CNY and Sub's is 10 in USD. The total row stays null
        // because it would have to add CNY to USD.
        assertEquals(Arrays.asList("150", "100", "50", "10", "10", null), column(rows, "amount"));
        // 40 is hqToBank's use balance at ratio 100. The text-creditor contract has no use, so its
        // cell is null. Sub's 5 is its 10 USD use at ratio 50.
        assertEquals(Arrays.asList("40", "40", null, "5", "5", null), column(rows, "dutyamount"));
        // The third row, the 50 CNY contract, hangs under HQ's group row.
        assertEquals(rows.get(0).get("rowid"), rows.get(2).get("pid"));
    }

    @Test
    void pickedCurrencyLimitsTheReport() {
        FormHost form = data.openContractReport("gm_guaranteecontractdetailrpt", "guaranteeorg");
        RptData.pickAll(form, "filter_currency", data.usd);

        assertEquals(List.of("Sub", "Sub", "合计"), column(ReportHost.query(form.getView()), "guaranteeorgtext"));
    }

    @Test
    void closedContractsOnlyWhenAskedAndMarkedClosedOrDelayed() {
        // Both changes are saved before the form opens, so the query reads them. The new end date
        // falls before the 2024-12-31 cut-off.
        data.hqToText.set("bizstatus", "closed");
        data.hqToBank.set("enddate", RptData.date("2024-06-30"));
        RptData.save(data.hqToText);
        RptData.save(data.hqToBank);
        FormHost form = data.openContractReport("gm_guaranteecontractdetailrpt", "creditor");
        // Without filter_closed, only the contract whose bizstatus is closed drops out. hqToBank,
        // although it ends before the cut-off, stays under BankA next to subToBank.
        assertEquals(List.of("BankA", "BankA", "BankA", "合计"), column(ReportHost.query(form.getView()), "creditortext"));

        form.setValue("filter_closed", true);
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        assertEquals(List.of("Mr X", "Mr X", "BankA", "BankA", "BankA", "合计"), column(rows, "creditortext"));
        // The flags are set only on contract rows; group and total rows leave them null. The
        // second row is Mr X's closed contract. The fourth row is hqToBank, which ends before the
        // cut-off and is therefore flagged delayed.
        assertEquals(Arrays.asList(null, "1", null, "0", "0", null), column(rows, "closed"));
        assertEquals(Arrays.asList(null, "0", null, "1", "0", null), column(rows, "delayed"));
    }
}
