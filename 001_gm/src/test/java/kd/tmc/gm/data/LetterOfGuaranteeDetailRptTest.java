/*
 * Checks the letter detail report on the ReportFixture letters, converted to the stat currency
 * CNY. It covers received letters by beneficiary with and without claimed ones, the org filter,
 * and the tree by org view opened with the lookupdetail custom parameter.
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

/** The letter detail report (gm_letterofguaranteedetailrpt). */
class LetterOfGuaranteeDetailRptTest {

    private final ReportFixture data = new ReportFixture();

    @Test
    void receivedLettersByBeneficiaryClaimedOnesOnlyWhenAsked() {
        FormHost form = data.openLetterReport("gm_letterofguaranteedetailrpt", Map.of(), "receive", "beneficiary");
        form.setValue("filter_statcurrency", data.cny.getPkValue());
        // Sub's 5 CNY letter is claimed, so only HQ's 40 CNY received letter shows, as a group row
        // and a detail row.
        assertEquals(List.of("HQ", "HQ", "合计"), column(ReportHost.query(form.getView()), "beneficiarytext"));

        form.setValue("filter_hasclaimed", true);
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        assertEquals(List.of("HQ", "HQ", "Sub", "Sub", "合计"), column(rows, "beneficiarytext"));
        // With claimed letters included, the total is 40 + 5 = 45.
        assertEquals(List.of("40", "40", "5", "5", "45"), column(rows, "amount_report"));
    }

    @Test
    void pickedOrgLimitsTheReport() {
        FormHost form = data.openLetterReport("gm_letterofguaranteedetailrpt", Map.of(), "send", "currency");
        form.setValue("filter_statcurrency", data.cny.getPkValue());
        RptData.pickAll(form, "filter_org", data.sub);

        // Sub's cancelled 30 CNY letter stays out, leaving its 20 CNY letter under the CNY group
        // row. That group row has no apply org.
        assertEquals(Arrays.asList(null, "Sub", "合计"), column(ReportHost.query(form.getView()), "applyorgtext"));
    }

    @Test
    void byOrgViewTheRowsHangUnderTheViewsOrgsAndTheOpenerMayAskForTheDetailLookup() {
        // The opener passes lookupdetail through the custom parameters.
        FormHost form = data.openLetterReport("gm_letterofguaranteedetailrpt", Map.of("lookupdetail", true), "send", "currency");
        form.setValue("filter_statcurrency", data.cny.getPkValue());
        form.setValue("filter_queryway", "orgview");
        // The org view puts Sub under HQ.
        form.setValue("filter_orgview", data.view.getPkValue());
        List<Map<String, Object>> rows = ReportHost.query(form.getView());

        // Each org node is followed by its currency group rows and letters, so HQ has a CNY part
        // and a USD part.
        assertEquals(Arrays.asList("HQ", null, "HQ", null, "HQ", "Sub", null, "Sub", "合计"), column(rows, "applyorgtext"));
        assertEquals(Arrays.asList(null, "CNY", "CNY", "USD", "USD", null, "CNY", "CNY", null), column(rows, "currencytext"));
        // The HQ node is 100 + 70 (10 USD × 7) + Sub's 20 = 190. Sub's cancelled 30 stays out.
        assertEquals(List.of("190", "100", "100", "70", "70", "20", "20", "20", "190"), column(rows, "amount_report"));
        Object hqNode = data.hq.getPkValue();
        // The HQ node is a root, with pid 0. HQ's first currency row and Sub's node take HQ's pk
        // as their pid, so org node row ids are org ids.
        assertEquals(List.of(0L, hqNode, hqNode), List.of(rows.get(0).get("pid"), rows.get(1).get("pid"), rows.get(5).get("pid")));
    }
}
