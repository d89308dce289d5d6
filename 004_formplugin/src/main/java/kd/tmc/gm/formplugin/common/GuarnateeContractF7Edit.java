/*
 * Configures the shared F7 base plugin for the guarantee contract form. getFieldMap ties each
 * clickable text field to the field that holds its party type and the field that stores the picked
 * id. getF7FormId turns a GuaranteeTypeEnum value into the list form to open. getCustomFilter
 * narrows that list by type and by parties already entered, and the overridden addCustomFilter
 * adds a filter that hides guarantors already present in the same entry.
 */
package kd.tmc.gm.formplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class GuarnateeContractF7Edit extends AbstractBaseF7Plugin {

    public static final String ID = "id";
    public static final String ORG = "org";
    public static final String FINORGTYPE_TYPE = "finorgtype.type";

    @Override
    protected Map<String, Pair<String, String>> getFieldMap() {
        Map<String, Pair<String, String>> fieldMap = new HashMap<>();
        fieldMap.put("a_guaranteeorgtext", Pair.of("a_guaranteetype", "a_guaranteeorg"));
        fieldMap.put("b_guaranteedorgtext", Pair.of("b_reguaranteetype", "b_guaranteedorg"));
        fieldMap.put("q_guaranteedorgtext", Pair.of("q_reguaranteetype", "q_guaranteedorg"));
        fieldMap.put("creditortext", Pair.of("creditortype", "creditor"));
        fieldMap.put("e_ensuretext", Pair.of("e_type", "e_ensure"));
        fieldMap.put("a_ensuretext", Pair.of("a_type", "a_ensure"));
        fieldMap.put("ce_ensuretext", Pair.of("ce_type", "ce_ensure"));
        return fieldMap;
    }

    @Override
    protected void addCustomFilter(String textField, ListShowParameter lsp) {
        super.addCustomFilter(textField, lsp);
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
        // A null filter, returned for every text field outside the three ensure fields, adds
        // nothing to the list.
        QFilter filter = getRemoveDuplicationFilter(textField);
        if (filter != null) lspQFilter.add(filter);
    }

    /**
     * 过滤重复数据
     */
    private QFilter getRemoveDuplicationFilter(String textField) {
        QFilter qFilter = null;
        // These are separate ifs, not else-ifs, but a text field matches at most one of them, so
        // at most one filter is built.
        if ("e_ensuretext".equals(textField)) {
            qFilter = createRemoveDuplicationFilter("ensureentity", "e_ensure", ID, "not in");
        }
        if ("a_ensuretext".equals(textField)) {
            qFilter = createRemoveDuplicationFilter("ensureamtentity", "a_ensure", ID, "not in");
        }
        if ("ce_ensuretext".equals(textField)) {
            qFilter = createRemoveDuplicationFilter("censureentity", "ce_ensure", ID, "not in");
        }
        return qFilter;
    }

    @Override
    protected String getF7FormId(String type) {
        for (GuaranteeTypeEnum value : GuaranteeTypeEnum.values()) {
            // Linear scan over the enum; a type with no matching value gives null.
            if (value.getValue().equals(type)) return value.getFormid();
        }
        return null;
    }

    /*
     * entityName 表单实体名
     * filedName 字段api
     * filterFieldName 添加过滤的字段名称
     * qcp 数据比较方式
     */
    private QFilter createRemoveDuplicationFilter(String entityName, String filedName, String filterFieldName, String qcp) {
        // Ids of 0 mark rows whose base-data field is still empty and are skipped; e.g. rows
        // holding 101, 0, 102 give "id not in [101, 102]".
        ArrayList<Long> ids = new ArrayList<>(10);
        DynamicObjectCollection ensureEntities = this.getModel().getEntryEntity(entityName);
        for (DynamicObject dynamicObject : ensureEntities) {
            long id = dynamicObject.getLong(filedName);
            if (id != 0) ids.add(id);
        }
        // With no filled rows null is returned, so no exclusion is applied.
        if (EmptyUtil.isNoEmpty(ids)) return new QFilter(filterFieldName, qcp, ids);
        return null;
    }

    @Override
    protected QFilter getCustomFilter(String textField, String type) {
        // The contract's own organisation is read up front but used only in the TMCORG branch.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (GuaranteeTypeEnum.TMCORG.getValue().equals(type)) {
            // 债权人排除已选的担保方组织
            if ("creditortext".equals(textField)) {
                DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
                // Rows with an empty guarantor are skipped, so only organisations actually chosen
                // as guarantor are excluded from the creditor list.
                List<Object> guaOrgIds = guaOrgEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("a_guaranteeorg"))).map(a -> a.get("a_guaranteeorg")).collect(Collectors.toList());
                return new QFilter(ID, "not in", guaOrgIds);
            } else {
                // 担保方、受保方排除本组织
                List<String> needExcludeOwnFields = Arrays.asList("a_guaranteeorgtext", "b_guaranteedorgtext");
                // Under TMCORG, any other text field, such as "q_guaranteedorgtext", falls
                // through, and the bank checks below then return null because the type is not a
                // bank type.
                if (needExcludeOwnFields.contains(textField)) {
                    return new QFilter(ID, "!=", org.getPkValue());
                }
            }
        }

        // The bank rules cover only these four fields, so receiving-side fields are never limited
        // by bank kind.
        List<String> needFilterFields = Arrays.asList("a_guaranteeorgtext", "creditortext", "e_ensuretext", "a_ensuretext");
        // 1. 类型为金融组织-银行时，只取银行类金融组织
        if (GuaranteeTypeEnum.TMCBANK.getValue().equals(type) && needFilterFields.contains(textField)) {
            return new QFilter(FINORGTYPE_TYPE, "=", FinOrgTypeEnum.BANK.getValue());
        }
        // 2. 类型为金融组织-非银行时，排除银行类金融组织
        if (GuaranteeTypeEnum.TMCNOTBANK.getValue().equals(type) && needFilterFields.contains(textField)) {
            return new QFilter(FINORGTYPE_TYPE, "!=", FinOrgTypeEnum.BANK.getValue());
        }
        return null;
    }

}
