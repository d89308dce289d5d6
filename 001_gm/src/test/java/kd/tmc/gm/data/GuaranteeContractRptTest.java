/*
 * Checks the contract summary report on the ReportFixture data. Each report is converted to the
 * stat currency CNY at 1 USD = 7 CNY. The tests cover the dimensions by currency and kind,
 * guarantor tree, creditor tree and creditor with currency, plus the kind, org and creditor
 * filters. The filter_creditortext test also drives the creditor picker: it checks the refusal of
 * typed text, the bank list and that the picked id is used.
 */
package kd.tmc.gm.data;

import static kd.tmc.gm.RptData.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.host.FormHost;
import kd.bos.host.ReportHost;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.gm.ReportFixture;
import kd.tmc.gm.RptData;
import kd.tmc.gm.helper.GmReportHelper;

/** The contract summary report (gm_guaranteecontractrpt). */
class GuaranteeContractRptTest {

    private final ReportFixture data = new ReportFixture();

    /**
     * Sets filter_istotal, so a total row with sumlevel 2 ends the report. The unit divides the
     * amounts: with unit "10", 150 CNY shows as 15.
     */
    private FormHost open(String statDim, String unit) {
        FormHost form = data.openContractReport("gm_guaranteecontractrpt", statDim);
        form.setValue("filter_istotal", true);
        form.setValue("filter_currencyunit", unit);
        return form;
    }

    private List<Map<String, Object>> run(String statDim, String unit) {
        return ReportHost.query(open(statDim, unit).getView());
    }

    @Test
    void currencyAndKindRowsWithSubtotalsAndTotalInStatCurrencyAndUnit() {
        List<Map<String, Object>> rows = run("currency_guarantee", "10");

        // Rows: CNY/Loan, CNY subtotal, USD/Trade, USD subtotal, total.
        assertEquals(List.of("0", "1", "0", "1", "2"), column(rows, "sumlevel"));
        // Original amounts appear only on contract rows, divided by 10: 150 CNY gives 15 and 10
        // USD gives 1.
        assertEquals(Arrays.asList("15", null, "1", null, null), column(rows, "amount"));
        // 10 USD × 7 = 70 CNY, which is 7 in units of 10. The total is 15 + 7 = 22.
        assertEquals(List.of("15", "15", "7", "7", "22"), column(rows, "amount_report"));
        // CNY duty is 40 / 10 = 4. USD duty is 5 USD × 7 = 35 CNY, which gives 3.5. The total is
        // 7.5.
        assertEquals(Arrays.asList("4", "4", "3.5", "3.5", "7.5"), column(rows, "dutyamount_report"));
    }

    @Test
    void guarantorTreeFollowsTheOrgViewWithTheParentsOwnRow() {
        List<Map<String, Object>> rows = run("guaranteeorg", "1");

        // The first HQ row holds HQ's own contracts, 150. The second is the HQ node of the org
        // view, 220 = 150 + Sub's 70. The 内部组织小计 row sums the internal orgs.
        assertEquals(List.of("HQ", "HQ", "Sub", "内部组织小计", "合计"), column(rows, "guaranteeorgtext"));
        assertEquals(List.of("150", "220", "70", "220", "220"), column(rows, "amount_report"));
        Object hqNode = rows.get(1).get("rowid");
        // HQ's own row and Sub hang under the HQ node, whose pid 0 makes it a root.
        assertEquals(Arrays.asList(hqNode, 0L, hqNode), rows.subList(0, 3).stream().map(row -> row.get("pid")).toList());
    }

    @Test
    void creditorTreeHangsBanksUnderTheirCategory() {
        List<Map<String, Object>> rows = run("creditor", "1");

        // BankA sums 100 CNY and 10 USD, which is 70 CNY, giving 170. Big banks is its category
        // node. 其他 holds the 50 CNY text-creditor contract.
        assertEquals(List.of("BankA", "Big banks", "银行小计", "其他", "合计"), column(rows, "creditortext"));
        assertEquals(List.of("170", "170", "170", "50", "220"), column(rows, "amount_report"));
        // The bank row's parent is the category row.
        assertEquals(rows.get(1).get("rowid"), rows.get(0).get("pid"));
    }

    @Test
    void creditorAndCurrencyFoldsTextCreditorsIntoOneRow() {
        List<Map<String, Object>> rows = run("creditor_currency", "1");

        // The text creditor gets one 其他 row with no original amount. BankA splits into a CNY row
        // of 100 and a USD row of 10, followed by a subtotal of 170.
        assertEquals(List.of("其他", "小计", "BankA", "BankA", "小计", "合计"), column(rows, "creditortext"));
        assertEquals(Arrays.asList(null, null, "100", "10", null, null), column(rows, "amount"));
        assertEquals(List.of("50", "50", "100", "70", "170", "220"), column(rows, "amount_report"));
    }

    @Test
    void rootRowOfATreeLeavesColumnsOfOtherTypesEmpty() {
        DataSet contracts = QueryServiceHelper.queryDataSet("root", "gm_guaranteecontract", "amount,begindate,creditortext",
                null, null);
        // Only the field names and their order are checked: the generated select must keep all
        // three.
        DataSet root = contracts.select(GmReportHelper.genRootTypeFileds(contracts, "org"));

        assertEquals(List.of("amount", "begindate", "creditortext"), List.of(root.getRowMeta().getFieldNames()));
    }

    @Test
    void pickedKindLimitsTheReport() {
        FormHost form = open("guarantee", "1");
        // Only subToBank is of kind Trade: 10 USD × 7 = 70.
        RptData.pickAll(form, "filter_guarantee", data.trade);
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        assertEquals(List.of("Trade", "合计"), column(rows, "guaranteetext"));
        assertEquals(List.of("70", "70"), column(rows, "amount_report"));
    }

    @Test
    void pickedCreditorsAndOrgsLimitTheReport() {
        FormHost form = open("guarantee", "1");
        // pickAll added HQ first, so removing index 1 leaves HQ only.
        form.getModel().getDataEntity().getDynamicObjectCollection("filter_org").remove(1);
        form.setValue("filter_creditortype", "tmc_bank");
        // With creditor type tmc_bank, typed text is refused and a tip about the creditor type is
        // shown.
        assertFalse(form.setValue("filter_creditortext", "typed"));
        assertTrue(form.getView().getTips().get(0).startsWith("债权人类型"));
        form.click("filter_creditortext");
        ListShowParameter banks = (ListShowParameter) form.getView().getShownForms().get(0);
        // The list shows BankA and BankB but not Trust Co, whose org type is trust.
        assertEquals(List.of(data.bankA.getPkValue(), data.bankB.getPkValue()), FormHost.listPks(banks));
        form.pick(banks, data.bankA.getPkValue());

        assertEquals("BankA", form.getModel().getValue("filter_creditortext"));
        // Only hqToBank, HQ's 100 CNY with BankA, is left. Its kind row and the total both read
        // 100.
        assertEquals(List.of("100", "100"), column(ReportHost.query(form.getView()), "amount_report"));

        // The picked id counts, not only the type: BankB has no contract.
        form.click("filter_creditortext");
        // The second picker opened is at index 1. The result is an empty list, not null.
        form.pick((ListShowParameter) form.getView().getShownForms().get(1), data.bankB.getPkValue());
        assertEquals(List.of(), ReportHost.query(form.getView()));
    }
}
