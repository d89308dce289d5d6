package kd.tmc.gm;

import static kd.tmc.gm.RptData.contract;
import static kd.tmc.gm.RptData.guaranteed;
import static kd.tmc.gm.RptData.guarantor;
import static kd.tmc.gm.RptData.named;
import static kd.tmc.gm.RptData.save;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.ReportHost;

/**
 * Three audited contracts: HQ guarantees 100 CNY to BankA (use balance 40, ratio 100) and 50 CNY
 * to a text creditor; Sub guarantees 10 USD (= 70 CNY) to BankA (use balance 10, ratio 50). Sub
 * is guaranteed on all three. Org view: HQ over Sub.
 */
public final class ContractFixture {

    public final DynamicObject cny = named("bd_currency", "CNY");
    public final DynamicObject usd = named("bd_currency", "USD");
    public final DynamicObject kind = named("bd_guaranteekind", "Loan");
    public final DynamicObject hq = named("bos_org", "HQ");
    public final DynamicObject sub = named("bos_org", "Sub");
    public final DynamicObject bankA = RptData.finOrg("BankA", named("bd_bankcgsetting", "Big banks"));
    public final DynamicObject view = RptData.view(hq, null, sub, hq);
    public final DynamicObject hqToBank;
    public final DynamicObject hqToText;
    public final DynamicObject subToBank;

    public ContractFixture() {
        RptData.rate(usd, cny, "7");
        hqToBank = save(guaranteed(guarantor(contract(hq, cny, kind, "tmc_bank", bankA), "bos_org", hq, "100", "100"),
                "tmc_org", sub, "100"));
        hqToText = save(guaranteed(guarantor(contract(hq, cny, kind, "other", null), "bos_org", hq, "50", "100"),
                "tmc_org", sub, "50"));
        subToBank = save(guaranteed(guarantor(contract(sub, usd, kind, "tmc_bank", bankA), "tmc_org", sub, "10", "50"),
                "tmc_org", sub, "10"));
        RptData.use(hqToBank, "40");
        RptData.use(subToBank, "10");
    }

    /** The report's filter form with both orgs, stat currency CNY, cut-off 2024-12-31, the org view. */
    public FormHost open(String reportFormId, String statDim) {
        FormHost form = ReportHost.open(reportFormId, Map.of());
        form.setValue("filter_orgview", view.getPkValue());
        form.setValue("filter_statdim", statDim);
        form.setValue("filter_statcurrency", cny.getPkValue());
        form.setValue("filter_cutoffdate", RptData.date("2024-12-31"));
        RptData.pickAll(form, "filter_org", hq, sub);
        return form;
    }
}
