/*
 * Limits the dates on a guarantee contract application when the apply type or `bizdate` changes.
 * For an add application it applies the inherited `controlDateRange`. Any other type only floors
 * the begin date at `MIN_DATE_STR`.
 */
package kd.tmc.gm.formplugin.guaranteeapply;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.formplugin.common.AbstracGuarnateeEdit;

/**
 * 担保合同申请单-编辑页控件
 */
public class GuaranteeApplyEdit extends AbstracGuarnateeEdit implements BeforeF7SelectListener {

    /**
     * Parsed with the pattern "yyyy-MM-dd" to set the earliest selectable begin date.
     */
    public static final String MIN_DATE_STR = "1900-01-01";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "applytype":
            case "bizdate":
                String applyType = (String)this.getModel().getValue("applytype");
                if(GuaContractApplTypeEnum.isAddApply(applyType)){
                    this.controlDateRange();
                }else {
                    //非新增申请时，开始日期不限制可选范围，只设最小日期
                    DateEdit date = (DateEdit) this.getView().getControl("begindate");
                    // The minimum is set again on every change to `applytype` or `bizdate`.
                    date.setMinDate(DateUtils.stringToDate(MIN_DATE_STR,"yyyy-MM-dd"));
                }
            default:
                break;
        }
    }

}
