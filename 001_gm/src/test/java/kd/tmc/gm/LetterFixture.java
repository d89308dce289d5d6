package kd.tmc.gm;

import static kd.tmc.gm.RptData.letter;
import static kd.tmc.gm.RptData.named;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.ReportHost;

/**
 * Issued letters: HQ 100 CNY at BankA and 10 USD (= 70 CNY) at Trust Co; Sub 20 CNY at BankB
 * and 30 CNY at BankA, cancelled. BankA and BankB are in the category Big banks. Received
 * letters: HQ 40 CNY registered, Sub 5 CNY claimed. Org view: HQ over Sub.
 */
public final class LetterFixture {

    public final DynamicObject cny = named("bd_currency", "CNY");
    public final DynamicObject usd = named("bd_currency", "USD");
    public final DynamicObject hq = named("bos_org", "HQ");
    public final DynamicObject sub = named("bos_org", "Sub");
    public final DynamicObject bigBanks = named("bd_bankcgsetting", "Big banks");
    public final DynamicObject bankA = RptData.finOrg("BankA", bigBanks);
    public final DynamicObject bankB = RptData.finOrg("BankB", bigBanks);
    public final DynamicObject trust = RptData.finOrg("Trust Co", null);
    public final DynamicObject view = RptData.view(hq, null, sub, hq);

    public LetterFixture() {
        RptData.rate(usd, cny, "7");
        String send = "gm_letterofguarantee";
        letter(send, hq, bankA, cny, "100", "registered");
        letter(send, hq, trust, usd, "10", "registered");
        letter(send, sub, bankB, cny, "20", "registered");
        letter(send, sub, bankA, cny, "30", "cancelled");
        letter("gm_receiveletter", hq, bankA, cny, "40", "registered");
        letter("gm_receiveletter", sub, bankA, cny, "5", "claimed");
    }

    /** The report's filter form for issued ("send") or received letters, dimension statDim. */
    public FormHost open(String reportFormId, Map<String, Object> customParams, String bizType, String statDim) {
        FormHost form = ReportHost.open(reportFormId, customParams);
        form.setValue("filter_biztype", bizType);
        form.setValue("filter_statdim", statDim);
        return form;
    }
}
