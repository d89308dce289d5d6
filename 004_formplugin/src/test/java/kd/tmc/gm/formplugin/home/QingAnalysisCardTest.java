/*
 * Tests for the home analysis charts, which sum amounts in the current org's base currency with
 * one row per group. Setup stores a single exchange rate, USD to CNY at 7, effective from 2020.
 * The contract chart groups duty amounts by guaranteed company, and the letter charts group given
 * and received letters by bank category or institution. sums turns a chart's rows into a sorted
 * map of label to amount, so whole results compare in one assertion.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.host.QingHost;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.gm.formplugin.FormData;

/** The home charts: amounts in the current org's base currency per guaranteed company or institution. */
class QingAnalysisCardTest {

    @BeforeEach
    void reset() {
        FormData.reset();
        FormData.save("bd_exrate", "currency", FormData.USD, "orgcurrency", FormData.CNY, "excval", new BigDecimal("7"),
                "effectdate", FormData.date(2020, 1, 1));
    }

    @Test
    void contractDutySummedInBaseCurrencyByGuaranteedCompany() {
        FormData.grant("gm_guaranteecontractanalysis", FormData.ORG);
        // Org A gets 100 USD × 7 = 700 plus 50 CNY = 750, and the 999 credit-limit use is left
        // out. Org B has no uses and shows zero. Org C is guaranteed by org 300 rather than the
        // current org, and the closed contract is skipped, so neither appears.
        Object usd = contract("Org A", FormData.USD, FormData.ORG, "doing");
        use(usd, "cfm_loanbill", "100");
        Object cny = contract("Org A", FormData.CNY, FormData.ORG, "doing");
        use(cny, "cfm_loanbill", "50");
        use(cny, "cfm_creditlimit", "999");
        contract("Org B", FormData.CNY, FormData.ORG, "doing");
        use(contract("Org C", FormData.CNY, 300L, "doing"), "cfm_loanbill", "10");
        use(contract("Org A", FormData.CNY, FormData.ORG, "closed"), "cfm_loanbill", "10");

        QingHost card = QingHost.open("gm_guaranteecontractanalysis");
        QingMeta meta = card.getMeta();
        // The chart has exactly two columns: guaranteed company text, then duty amount.
        assertEquals(List.of("guaranteedorgtext", "dutyamount"), meta.getColumns().stream().map(Field::getKey).toList());
        assertEquals(Map.of("Org A", new BigDecimal("750.00000"), "Org B", BigDecimal.ZERO), sums(card.getData()));

        // Following the chart link opens the contract list as a report, with the clicked ids
        // passed as strings in the id parameter.
        QingLinkageInfo link = card.getLinkageInfo("chart").get(0);
        assertEquals("担保合同", link.getFormDisplayName());
        card.fireLinkage(link, List.of(String.valueOf(usd)));
        FormShowParameter shown = card.getView().getShownForms().get(0);
        assertEquals(ReportShowParameter.class, shown.getClass());
        assertEquals("gm_guaranteecontract", shown.getFormId());
        assertEquals(List.of(String.valueOf(usd)), shown.getCustomParam("id"));
    }

    @Test
    void lettersSummedByBankCategoryOrInstitution() {
        // Both institutions share category Bank One, but only the one whose type is numbered
        // FI-014 is grouped under the category; the other keeps its own name.
        Object bankType = FormData.save("bd_finorgtype", "number", "FI-014", "name", "Bank").getPkValue();
        Object trustType = FormData.save("bd_finorgtype", "number", "FI-020", "name", "Trust").getPkValue();
        Object category = FormData.save("bd_bankcgsetting", "name", "Bank One").getPkValue();
        Object branch = FormData.save("bd_finorginfo", "name", "Bank One Branch", "bank_cate", category,
                "finorgtype", bankType).getPkValue();
        Object trust = FormData.save("bd_finorginfo", "name", "Trust Co", "bank_cate", category,
                "finorgtype", trustType).getPkValue();
        // For each entity, Bank One sums 1000 USD × 7 + 500 = 7500, and Trust Co sums only 200
        // because the 300 letter has status B; both charts expect the same totals.
        for (String entity : List.of("gm_letterofguarantee", "gm_receiveletter")) {
            letter(entity, branch, FormData.USD, "1000", "C");
            letter(entity, branch, FormData.CNY, "500", "C");
            letter(entity, trust, FormData.CNY, "200", "C");
            letter(entity, trust, FormData.CNY, "300", "B");
        }
        Map<String, BigDecimal> expected = Map.of("Bank One", new BigDecimal("7500.00000"),
                "Trust Co", new BigDecimal("200.00000"));
        assertEquals(expected, sums(QingHost.open("gm_letterofguaranteeanalysis").getData()));
        assertEquals(expected, sums(QingHost.open("gm_receiveletteranalysis").getData()));
    }

    private static Map<String, BigDecimal> sums(QingData data) {
        Map<String, BigDecimal> sums = new TreeMap<>();
        // Column 0 is the label and column 1 the amount; the TreeMap sorts labels, and a repeated
        // label would keep its last amount.
        data.getRows().forEach(row -> sums.put((String) row[0], (BigDecimal) row[1]));
        return sums;
    }

    private static Object contract(String guaranteed, long currency, long guarantor, String bizStatus) {
        // An audited contract with one guarantor row of type tmc_org; bizStatus allows a closed
        // contract and guarantor allows an org other than the current one.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract");
        FormData.set(bill, "billno", "GC-" + guaranteed, "billstatus", "C", "bizstatus", bizStatus,
                "currency", currency, "guaranteedorgtext", guaranteed);
        FormData.row(bill, "entry_guaranteeorg", "a_guaranteetype", "tmc_org", "a_guaranteeorg", guarantor);
        return FormData.save(bill).getPkValue();
    }

    private static void use(Object contract, String sourceType, String balance) {
        // An audited use whose debt balance counts at rate 1; sourceType allows a non-loan use to
        // be tested.
        FormData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", "C", "gsrcbilltype", sourceType,
                "gdebtbalance", new BigDecimal(balance), "gexchrate", BigDecimal.ONE);
    }

    private static void letter(String entity, Object finOrg, long currency, String amount, String billStatus) {
        // The bill number joins entity and amount, so the letters within one entity differ.
        FormData.save(entity, "billno", entity + amount, "billstatus", billStatus, "finorginfo", finOrg,
                "currency", currency, "amount", new BigDecimal(amount));
    }
}
