package kd.tmc.gm;

import static kd.tmc.gm.RptData.contract;
import static kd.tmc.gm.RptData.guaranteed;
import static kd.tmc.gm.RptData.guarantor;
import static kd.tmc.gm.RptData.letter;
import static kd.tmc.gm.RptData.named;
import static kd.tmc.gm.RptData.save;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.ReportHost;

/**
 * The report tests' data, stored anew for each test: orgs HQ over Sub in an org view, CNY and USD
 * (1 USD = 7 CNY), BankA and BankB in the category Big banks, Trust Co.
 * <p>
 * Three audited contracts: HQ guarantees 100 CNY to BankA (use balance 40, ratio 100) and 50 CNY
 * to a text creditor, both of kind Loan; Sub guarantees 10 USD (= 70 CNY) to BankA (use balance
 * 10, ratio 50), of kind Trade. Sub is guaranteed on all three.
 * <p>
 * Issued letters: HQ 100 CNY at BankA and 10 USD (= 70 CNY) at Trust Co; Sub 20 CNY at BankB
 * and 30 CNY at BankA, cancelled. Received letters: HQ 40 CNY registered, Sub 5 CNY claimed.
 */
public final class ReportFixture {

    {
        RptData.reset(); // before the fields below store anything
    }

    public final DynamicObject cny = named("bd_currency", "CNY");
    public final DynamicObject usd = named("bd_currency", "USD");
    public final DynamicObject kind = named("bd_guaranteekind", "Loan");
    public final DynamicObject trade = named("bd_guaranteekind", "Trade");
    public final DynamicObject hq = named("bos_org", "HQ");
    public final DynamicObject sub = named("bos_org", "Sub");
    public final DynamicObject bigBanks = named("bd_bankcgsetting", "Big banks");
    public final DynamicObject bankA = RptData.finOrg("BankA", bigBanks);
    public final DynamicObject bankB = RptData.finOrg("BankB", bigBanks);
    public final DynamicObject trust = RptData.finOrg("Trust Co", null);
    public final DynamicObject view = RptData.view(hq, null, sub, hq);
    public final DynamicObject hqToBank;
    public final DynamicObject hqToText;
    public final DynamicObject subToBank;

    public ReportFixture() {
        RptData.rate(usd, cny, "7");
        hqToBank = save(guaranteed(guarantor(contract(hq, cny, kind, "tmc_bank", bankA), "bos_org", hq, "100", "100"),
                "tmc_org", sub, "100"));
        hqToText = save(guaranteed(guarantor(contract(hq, cny, kind, "other", null), "bos_org", hq, "50", "100"),
                "tmc_org", sub, "50"));
        subToBank = save(guaranteed(guarantor(contract(sub, usd, trade, "tmc_bank", bankA), "tmc_org", sub, "10", "50"),
                "tmc_org", sub, "10"));
        RptData.use(hqToBank, "40");
        RptData.use(subToBank, "10");
        String send = "gm_letterofguarantee";
        letter(send, hq, bankA, cny, "100", "registered");
        letter(send, hq, trust, usd, "10", "registered");
        letter(send, sub, bankB, cny, "20", "registered");
        letter(send, sub, bankA, cny, "30", "cancelled");
        letter("gm_receiveletter", hq, bankA, cny, "40", "registered");
        letter("gm_receiveletter", sub, bankA, cny, "5", "claimed");
    }

    /** A contract report's filter form with both orgs, stat currency CNY, cut-off 2024-12-31, the org view. */
    public FormHost openContractReport(String reportFormId, String statDim) {
        FormHost form = ReportHost.open(reportFormId, Map.of());
        form.setValue("filter_orgview", view.getPkValue());
        form.setValue("filter_statdim", statDim);
        form.setValue("filter_statcurrency", cny.getPkValue());
        form.setValue("filter_cutoffdate", RptData.date("2024-12-31"));
        RptData.pickAll(form, "filter_org", hq, sub);
        return form;
    }

    /** A letter report's filter form for issued ("send") or received letters, dimension statDim. */
    public FormHost openLetterReport(String reportFormId, Map<String, Object> customParams, String bizType,
                                     String statDim) {
        FormHost form = ReportHost.open(reportFormId, customParams);
        form.setValue("filter_biztype", bizType);
        form.setValue("filter_statdim", statDim);
        return form;
    }
}
