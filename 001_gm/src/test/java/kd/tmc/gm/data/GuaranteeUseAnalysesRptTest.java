/*
 * Checks the guarantee-use analysis report on the ReportFixture data. It covers one row per
 * contract with its use, the duty converted to CNY, the kind filter, settled uses and the fallback
 * to permitted orgs. The columns are prefixed g_ for the contract and u_ for the use.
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

/** The guarantee-use analysis report (gm_guaranteeuseanalysisrpt). */
class GuaranteeUseAnalysesRptTest {

    private final ReportFixture data = new ReportFixture();

    @Test
    void eachContractWithItsUsesAndTheDutyInTheStatCurrency() {
        FormHost form = data.openContractReport("gm_guaranteeuseanalysisrpt", "guaranteeorg");

        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        // HQ's second row is the text-creditor contract, which has no use.
        assertEquals(Arrays.asList("HQ", "HQ", "Sub", "合计"), column(rows, "g_guaranteeorgtext"));
        assertEquals(Arrays.asList("40", null, "5", null), column(rows, "g_dutyamount"));
        // Sub's duty is 10 USD × 50% = 5 USD, which at 7 is 35 CNY. The total is 40 + 35 = 75.
        assertEquals(Arrays.asList("40", null, "35", "75"), column(rows, "g_dutyamount_report"));
    }

    @Test
    void pickedKindLimitsTheReport() {
        FormHost form = data.openContractReport("gm_guaranteeuseanalysisrpt", "guaranteeorg");
        RptData.pickAll(form, "filter_guarantee", data.trade);

        assertEquals(Arrays.asList("Sub", "合计"), column(ReportHost.query(form.getView()), "g_guaranteeorgtext"));
    }

    @Test
    void settledUsesOnlyWhenAsked() {
        // A zero-balance use is added to the text-creditor contract before the form opens.
        RptData.use(data.hqToText, "0");
        FormHost form = data.openContractReport("gm_guaranteeuseanalysisrpt", "guaranteeorg");
        // The zero-balance use stays hidden: that contract's row has no use status.
        assertEquals(Arrays.asList("A", null, "A", null), column(ReportHost.query(form.getView()), "u_gstatus"));

        form.setValue("filter_settled", true);

        // With filter_settled, the zero-balance use appears with status B.
        assertEquals(Arrays.asList("A", "B", "A", null), column(ReportHost.query(form.getView()), "u_gstatus"));
    }

    @Test
    void withoutPickedOrgsTheUsersOrgsCount() {
        // Grants USER HQ's bills in this report, but not Sub's.
        RptData.permit(data.hq, "gm_guaranteeuseanalysisrpt");
        FormHost form = data.openContractReport("gm_guaranteeuseanalysisrpt", "guaranteeorg");
        // With no org picked, the report falls back to the permitted orgs, so only HQ's two
        // contracts remain.
        form.getModel().getDataEntity().getDynamicObjectCollection("filter_org").clear();

        assertEquals(Arrays.asList("HQ", "HQ", "合计"), column(ReportHost.query(form.getView()), "g_guaranteeorgtext"));
    }
}
