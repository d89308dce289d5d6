// Replacement for the framework layer: guarantee use records (gm_guaranteeuse) of business bills.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.util.DateUtils;

public final class GuaranteeUseHelper {

    private static final String USE = "gm_guaranteeuse";

    private GuaranteeUseHelper() {
    }

    /**
     * Replaces the use records of the beans' source bills with one audited record per bean. The
     * debt amount is the business amount times gRatio percent (gAmount when either is missing),
     * and the balance starts at the debt amount.
     */
    public static void saveGuaranteeUse(List<GuaranteeUseBean> beans) {
        if (beans == null || beans.isEmpty()) {
            return;
        }
        List<Long> srcBillIds = new ArrayList<>(beans.size());
        List<DynamicObject> uses = new ArrayList<>(beans.size());
        for (GuaranteeUseBean bean : beans) {
            DynamicObject use = BusinessDataServiceHelper.newDynamicObject(USE);
            use.set("gcontract", bean.getgContractId());
            use.set("gamount", bean.getgAmount());
            use.set("gratio", bean.getgRatio());
            use.set("gexchrate", bean.getExchrate());
            use.set("gsrcbillbizamount", bean.getBizAmount());
            BigDecimal debt = bean.getBizAmount() == null || bean.getgRatio() == null ? bean.getgAmount()
                    : bean.getBizAmount().multiply(bean.getgRatio()).divide(Constants.ONE_HUNDRED);
            use.set("gdebtamount", debt);
            use.set("gdebtbalance", debt);
            use.set("gdebtorg", bean.getDebtOrgId());
            use.set("gdebtcurrency", bean.getDebtCurrencyId());
            use.set("gdebtstartdate", bean.getDebtStartDate());
            use.set("gdebtenddate", bean.getDebtEndDate());
            use.set("gcparty", bean.getCparty());
            use.set("gcomment", bean.getComment());
            use.set("gsrcbillid", bean.getSrcBillId());
            use.set("gsrcbillno", bean.getSrcBillNo());
            use.set("gsrcbilltype", bean.getSrcBillType());
            use.set("billstatus", BillStatusEnum.AUDIT.getValue());
            uses.add(use);
            srcBillIds.add(bean.getSrcBillId());
        }
        deleteGuaranteeUse(srcBillIds);
        SaveServiceHelper.save(uses.toArray(new DynamicObject[0]));
    }

    /** Deletes the use records of the source bills. */
    public static void deleteGuaranteeUse(List<Long> bizBillIds) {
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(USE, new QFilter[]{new QFilter("gsrcbillid", "in", bizBillIds)});
    }

    /** Rebuilds the bill's contract entry (entry_gcontract) from its stored use records. */
    public static void genContractUseInfo(DynamicObject bill) {
        QFilter filter = new QFilter("gsrcbillid", "=", bill.getPkValue())
                .and(new QFilter("gsrcbilltype", "=", bill.getDataEntityType().getName()));
        DynamicObjectCollection uses = QueryServiceHelper.query(USE,
                "gcontract,gamount,gratio,gexchrate,gcomment", new QFilter[]{filter});
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_gcontract");
        rows.clear();
        for (DynamicObject use : uses) {
            DynamicObject row = rows.addNew();
            row.set("gcontract", BusinessDataServiceHelper.loadSingle(use.getLong("gcontract"),
                    "gm_guaranteecontract", "id,billno,currency,amount"));
            row.set("gamount", use.getBigDecimal("gamount"));
            row.set("gratio", use.getBigDecimal("gratio"));
            row.set("gexchrate", use.getBigDecimal("gexchrate"));
            row.set("gcomment", use.getString("gcomment"));
        }
    }

    /** The property of the entity that plays the business role (e.g. "debtor"), or null. */
    public static String getBizPropName(String entityName, String bizKey) {
        // The entity's metadata names the property of each business role under "bizProps".
        JsonObject roles = EntityMetadataCache.readMetadata(entityName).getAsJsonObject("bizProps");
        JsonElement propName = roles == null ? null : roles.get(bizKey);
        return propName == null || propName.isJsonNull() ? null : propName.getAsString();
    }

    /** The use records still in force: those without a debt end date or ending today or later. */
    public static DynamicObject[] removeExpireData(DynamicObject[] useBills) {
        Date today = DateUtils.getCurrentDate();
        return Arrays.stream(useBills)
                .filter(use -> use.getDate("gdebtenddate") == null || !use.getDate("gdebtenddate").before(today))
                .toArray(DynamicObject[]::new);
    }
}
