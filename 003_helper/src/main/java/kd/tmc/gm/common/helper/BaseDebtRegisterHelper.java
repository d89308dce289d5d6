/*
 * Looks up debt register records by primary key, by unique code or by group id. Each lookup asks
 * the platform for the same fixed set of fields, which getSelectProperties builds, so all four
 * loaders return records of the same shape.
 */
package kd.tmc.gm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDebtRegisterHelper {

    /**
     * @description 根据债务登记单id加载一条数据
     */
    public static DynamicObject loadSingleDebtRegisterById(Long id){
        // Loads by primary key and fetches only the fields in the shared list, so any field not
        // listed there is not present on the returned object.
        return BusinessDataServiceHelper.loadSingle(id, "gm_debt_register", getSelectProperties());
    }

    /**
     * @description 根据唯一码加载一条数据
     */
    public static DynamicObject loadSingleDebtRegisterByUniqueCode(String uniqueCode) {
        // Leaves the no-match and many-match cases to the platform's loadSingle. The next method
        // instead handles an empty result itself.
        return BusinessDataServiceHelper.loadSingle("gm_debt_register", getSelectProperties(),
                new QFilter("uniquecode", QCP.equals, uniqueCode).toArray());
    }

    /**
     * @description 根据uniquecode加载数据，无数据时返回null
     */
    public static DynamicObject loadDebtRegisterByUniqueCode(String uniqueCode) {
        // Gets the entity name from the metadata cache and loads every match. Only the first
        // element is returned, so if several records share a unique code, the others are ignored.
        DynamicObject[] objs = BusinessDataServiceHelper.load(EntityMetadataCache.getDataEntityType("gm_debt_register").getName(),
                getSelectProperties(), new QFilter("uniquecode", QCP.equals, uniqueCode).toArray());
        return objs.length > 0 ? objs[0] : null;
    }

    /**
     * @description 根据groupId加载债务登记单
     */
    public static DynamicObject[] loadDebtRegisterByGroupId(String groupId) {
        // Returns every register that carries this group id; the array may be empty.
        return BusinessDataServiceHelper.load(EntityMetadataCache.getDataEntityType("gm_debt_register").getName(),
                getSelectProperties(), new QFilter("groupid", QCP.equals, groupId).toArray());
    }

    //加载的字段
    private static String getSelectProperties(){
        // All four loaders share this list, so adding or removing a field here changes what each
        // of them returns.
        String[] debtRegisterProps = new String[]{
                "id",
                "description",
                "org", //支付组织
                "registerdate", //登记日期
                "registerpeople", //登记人
                "billno", //单据编号
                "billstatus", //单据状态
                "remark", //备注
                "gmbillno",
                "changetype", //变更类型
                "guaranteedorg", //被保企业
                "guaranteedorgtext",//被保企业的名称
                "creditortext", //债权人的名称
                "begindate", //债务起始日期
                "enddate", //债务到期日期
                "businesscode", //业务代码
                "currency", //币种
                "convertrate", //汇率
                "amount", //债务金额
                "guaranteerate", //保证金比例
                "occupyamount", //占用金额
                "releaseamount", //释放金额
                "bindid",
                "groupid",
                "uniquecode", //源单标识字段
                "rootid",
        };

        // Gives a single string such as "id,description,org,...", the comma-separated form that
        // the load calls take for selected properties.
        return String.join(",", debtRegisterProps);
    }
}
