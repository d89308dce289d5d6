/*
 * Offers shared lookups and copy routines for guarantee bills. It resolves an org's currency
 * through a chain of fallbacks and copies chosen header fields and whole entry collections between
 * bills. It fills a base-data id from its name and finds which contracts have audited
 * guarantee-use bills.
 */
package kd.tmc.gm.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

public class GuaranteeHelper {

    /**
     * Fallback order: system-status standard currency, then the main account book's base currency,
     * then the legal entity's base currency. The result can still be null when all three are
     * missing.
     */
    public static Long getCurrencyByOrg(long orgId){
        // 系统状态标准币种
        DynamicObject standardCurrency = SystemStatusCtrolHelper.getStandardCurrency(orgId);
        if (EmptyUtil.isNoEmpty(standardCurrency)){
            return standardCurrency.getLong("id");
        }
        // 账簿本位币
        Long bookCurrencyId = getBookInfoCurByOrg(orgId);
        if (EmptyUtil.isEmpty(bookCurrencyId)) {
            // 会计主体本位币
            return getAccountOrgCurrency(orgId);
        }
        return bookCurrencyId;
    }

    public static Long getBookInfoCurByOrg(long orgId) {

        QFilter orgFilter = new QFilter("ORG.id", "=", orgId);
        // Only books whose type has accounttype "1" count, and queryOne takes a single matching
        // row.
        QFilter orgBook = new QFilter("bookstype.accounttype", "=", "1");
        DynamicObject accountBooksInfo = QueryServiceHelper.queryOne("gl_accountbook", "id,basecurrency.id", new QFilter[]{orgFilter, orgBook});
        if (!EmptyUtil.isEmpty(accountBooksInfo)) {
            return accountBooksInfo.getLong("basecurrency.id");
        }
        return null;
    }

    public static Long getAccountOrgCurrency(long orgId){
        // 根据业务单元获取其所属法人
        Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId);
        if (null == companyByOrg || companyByOrg.size() == 0){
            return null;
        }
        // 获取法人的会计基本信息，取本位币
        Map<String, Long> accountOrgMap = BaseDataServiceHelper.getBaseAccountingInfo((Long) companyByOrg.get("id"));
        if (null == accountOrgMap || accountOrgMap.size() == 0){
            return null;
        }
        return accountOrgMap.get("baseCurrencyID");
    }

    /**
     * 复制头和分录信息
     * @param fromObj
     * @param toObj
     */
    public static void copyValue(DynamicObject fromObj, DynamicObject toObj, List<String> needCopyHeadField, List<String> entryNames) {
        // A header property is copied only when the target type also has it and its name is in
        // needCopyHeadField; fields outside that list are left untouched.
        DataEntityPropertyCollection fromProperties = fromObj.getDataEntityType().getProperties();
        for (IDataEntityProperty property : fromProperties) {
            String prop = property.getName();
            DataEntityPropertyCollection properties = toObj.getDataEntityType().getProperties();
            if (properties.containsKey(prop) && needCopyHeadField.contains(prop)){
                toObj.set(prop,fromObj.get(prop));
            }
        }
        if (entryNames != null) {
            for (String entryName : entryNames) {
                // 多担保信息、多被担保信息单据体id重复，复制时id重新生成
                boolean isMulGuarantee = "entry_guaranteeorg".equals(entryName) || "entry_guaranteedorg".equals(entryName);
                // The target entry is cleared before the source is checked, so an entry the source
                // lacks ends up empty rather than unchanged.
                toObj.getDynamicObjectCollection(entryName).clear();
                if (!fromObj.containsProperty(entryName)) {
                    continue;
                }
                for (DynamicObject fromEntry : fromObj.getDynamicObjectCollection(entryName)) {
                    DynamicObject toEntry = toObj.getDynamicObjectCollection(entryName).addNew();

                    for (IDataEntityProperty property : fromEntry.getDataEntityType().getProperties()) {
                        // Entry fields are copied only where the target row type has a property of
                        // the same name.
                        if (toEntry.getDataEntityType().getProperties().containsKey(property.getName())){
                            toEntry.set(property,fromEntry.get(property));
                        }

                    }
                    // The source row id is kept, except in the guarantor and guaranteed entries,
                    // where each copied row gets a fresh global id.
                    toEntry.set("id",fromEntry.get("id"));

                    if (isMulGuarantee){
                        toEntry.set("id", DBServiceHelper.genGlobalLongId());
                    }
                }
            }
        }
    }

    /*
     * 根据基础资料名称获取id
     * @param baseTypeProp 基础资料类型属性
     * @param baseNameProp 基础资料名称属性
     * @param baseIdProp 基础资料id属性
     */
    public static boolean checkBaseIdFromName(DynamicObject info, String baseTypeProp, String baseNameProp, String baseIdProp) {
        // The name must be non-null for trim. The method returns true when the id is already set,
        // the name is blank, or the type has no form id. It returns false only when no record with
        // that name is found, and on a match it writes the pk into baseIdProp.
        String baseName = info.getString(baseNameProp).trim();
        if (EmptyUtil.isNoEmpty(info.getLong(baseIdProp)) || EmptyUtil.isEmpty(baseName)) {
            return true;
        }

        String baseType = info.getString(baseTypeProp);
        String formId = GuaranteeTypeEnum.getFormId(baseType);
        if(EmptyUtil.isEmpty(formId)) {
            return true;
        }
        DynamicObject baseData = TmcDataServiceHelper.loadSingleFromCache(formId, "id", new QFilter[] {
                new QFilter("name", "=", baseName) });
        if (EmptyUtil.isNoEmpty(baseData)) {
            info.set(baseIdProp, baseData.getPkValue());
            return true;
        }
        return false;
    }

    /**
     * 获取有已审核担保使用的合同id
     */
    public static Set<Long> getContractUseIds(List<Long> contractIds) {
        Set<Long> contractUseIds = new HashSet<>(contractIds.size());
        QFilter gcUseFilter = new QFilter("gcontract.id", "in", contractIds)
            .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Grouping by gcontract yields each contract once, however many audited use bills it has.
        DataSet ds = QueryServiceHelper.queryDataSet("getContractUseIds",
            "gm_guaranteeuse", "gcontract", new QFilter[]{gcUseFilter}, null)
            .groupBy(new String[]{"gcontract"}).finish();
        ds.forEach(d -> {
            contractUseIds.add(d.getLong("gcontract"));
        });
        return contractUseIds;
    }

}
