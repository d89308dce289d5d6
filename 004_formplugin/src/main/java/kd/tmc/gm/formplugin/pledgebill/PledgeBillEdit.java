/*
 * Drives the edit form of a pledge registration bill. It adds filters to three lookup fields,
 * reacts to field edits and keeps derived values consistent. The chosen pledge type's source
 * decides whether the pledge number is picked from a fixed-asset, deposit or investment-finance
 * bill, and picking one can fill the name, original value and initial appraised value. Pledge
 * value is kept as current appraised value minus total pledge value, and values that fall below
 * their lower limit are rolled back to the stored figure. An audited bill opened outside the
 * change flow is compared with its last change history, and any differences are listed in a tip.
 */
package kd.tmc.gm.formplugin.pledgebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.PledgeSourceEnum;
import kd.tmc.gm.common.enums.PledgeTypeEnum;
import kd.tmc.gm.common.enums.RealRightEnum;
import kd.tmc.gm.common.enums.UseRangeEnum;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * 抵质押品登记录入插件
 */
public class PledgeBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The three keys registered below are the same keys that beforeF7Select switches on; a
        // field that is not registered here never reaches that switch.
        super.registerListener(e);

        BasedataEdit pledgeTypeEdit = this.getControl("pledgetypeid");
        pledgeTypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit pledgeNoEdit = this.getControl("pledgeno");
        pledgeNoEdit.addBeforeF7SelectListener(this);
        BasedataEdit eOrgEdit = this.getControl("eorg");
        eOrgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill gets the base currency of the current request's organisation. The holder
        // fields are then set from the starting realright value.
        super.afterCreateNewData(e);

        //根据当前组织查询本位币
        Long baseCurrencyID = GuaranteeHelper.getCurrencyByOrg(RequestContext.get().getOrgId());
        this.getModel().setValue("currencyid", baseCurrencyID);

        // When realright is the user-org option, this fills and locks the holder fields from the
        // bill's org; otherwise it unlocks them.
        this.changeRightPerson();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs each time data is bound to the view. Enable, must-input and pledge value are view
        // or derived state, so they are set again here.
        super.afterBindData(e);

        // Applies the history-view locks and the audited-bill change tip first.
        checkIsFromChange();

        String realRightValue = (String) this.getModel().getValue("realright");
        // changeRightPerson runs only on new data and on realright edits, so a loaded bill with
        // the user-org holder has its holder id lookup disabled here.
        if (RealRightEnum.USER_ORG.getValue().equals(realRightValue)) {
            this.getView().setEnable(Boolean.FALSE, "realrightpersonid");
        }
        // Reapplies the must-input and enable rules that depend on the pledge type's source.
        this.showPledgeNo();
        BigDecimal totalPledgeValue = (BigDecimal) this.getModel().getValue("totalpledgevalue");
        // Pledge value is recomputed from the loaded appraised and total values instead of being
        // taken as stored.
        this.initPledgeValue(totalPledgeValue);
    }

    /**
     * Writes pledgevalue as currentappraisedvalue minus the given total without raising
     * propertyChanged. Example: appraised 1000 and total 300 give 700.
     */
    private void initPledgeValue(BigDecimal totalPledgeValue) {
        //抵（质）押金额= 评估价值 - 总抵（质）押金额
        BigDecimal currentAppraisedValue = (BigDecimal) this.getModel().getValue("currentappraisedvalue");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pledgevalue",
                currentAppraisedValue.subtract(totalPledgeValue));
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill starts with pledge value equal to the full current appraised value, not
        // the difference that initPledgeValue uses.
        this.getModel().setValue("pledgevalue",this.getModel().getValue("currentappraisedvalue"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Only these four operations reset the changed flag, and only when the operation
        // succeeded. The model then matches the saved bill and is not seen as holding unsaved
        // edits.
        if (Arrays.asList("submit", "unsubmit", "audit", "unaudit").contains(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                //操作成功后清除数据变更标记
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Reads the key of the lookup control being opened and adds filters to its list before it
        // is shown. Setting cancel with a tip stops the list from opening when a needed field is
        // empty.
        String key = ((Control) evt.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (key) {
            case "pledgetypeid":
                String attribute = (String) this.getModel().getValue("attribute");
                //只有为抵质押不是反担保时，根据抵质押品的属性进行过滤
                if (!PledgeTypeEnum.COUNTER_GUARANTEE.getValue().equals(attribute)) {
                    BasedataEdit basedataEdit = (BasedataEdit) this.getControl("pledgetypeid");
                    if (null != basedataEdit) {
                        QFilter qFilter = new QFilter("attribute", QCP.equals, attribute);
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    }
                }
                break;
            case "eorg":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写资金组织。", "PledgeBillEdit_04", "tmc-gm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Leaves the bill's own funding org out of the eorg list, so one org cannot fill
                // both fields.
                QFilter qFilter = new QFilter("id", QCP.not_equals, org.getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "pledgeno":
                // Checks the holder first, then the pledge type, so with both empty only the
                // holder tip appears.
                Long realRightPersonId = (Long) this.getModel().getValue("realrightpersonid");
                if (EmptyUtil.isEmpty(realRightPersonId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物权人。", "PledgeBillEdit_13", "tmc-gm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                DynamicObject pledgeType = (DynamicObject) this.getModel().getValue("pledgetypeid");
                if (EmptyUtil.isEmpty(pledgeType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择抵质押物种类", "PledgeBillEdit_14", "tmc-gm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                String source = pledgeType.getString("source");
                // Fixed-asset source: only audited records owned by the holder org.
                if (PledgeSourceEnum.FIXED_ASSETS.getValue().equals(source)) {
                    List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
                    qFilters.add(new QFilter("org.id", QCP.equals, realRightPersonId));
                } else if (PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(source)) {
                    // Deposit source: audited deposits of the fixed investment-type group whose
                    // business status is done or partly done. They must be owned by the holder and
                    // sit in an org the user is authorised for on cim_deposit.
                    List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("investvarieties.investtype", QCP.in, InvestTypeEnum.getFixedGroup()));
                    qFilters.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
                    qFilters.add(new QFilter("bizstatus", QCP.in, Arrays.asList("subscribe_done", "subscribe_part")));
                    // This one filter feeds two queries. Unaudited release bills give their source
                    // bill ids, and after the redeposit condition is added, unaudited
                    // redeposit-generated deposits give their own ids.
                    QFilter queryQFilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue());
                    List<Long> paramIds = new ArrayList<>();
                    DynamicObjectCollection releaseIds = QueryServiceHelper.query("cim_release", "sourcebillid", queryQFilter.toArray());
                    if (EmptyUtil.isNoEmpty(releaseIds)) {
                        for (DynamicObject releaseIdDo : releaseIds) {
                            paramIds.add(releaseIdDo.getLong("sourcebillid"));
                        }
                    }
                    queryQFilter.and(new QFilter("isredepositgenerate", QCP.equals, true));
                    DynamicObjectCollection depositIds = QueryServiceHelper.query("cim_deposit", "id", queryQFilter.toArray());
                    if (EmptyUtil.isNoEmpty(depositIds)) {
                        for (DynamicObject depositIdDo : depositIds) {
                            paramIds.add(depositIdDo.getLong("id"));
                        }
                    }
                    // Every id gathered from both queries is left out of the list, so a deposit
                    // named in either set cannot be chosen.
                    qFilters.add(new QFilter("id", QCP.not_in, paramIds));
                    qFilters.add(new QFilter("org.id", QCP.equals, realRightPersonId));
                    String appId = this.getView().getFormShowParameter().getAppId();
                    List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cim_deposit", "47150e89000000ac");
                    // Both org.id filters stay on the list. A holder org that is not in the
                    // authorised list therefore leaves no rows to pick.
                    qFilters.add(new QFilter("org.id", QCP.in, orgIdList));
                } else if (PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(source)) {
                    // Investment-finance source: audited subscriptions whose service status is
                    // done or partly done. Subscriptions named as the source of an unaudited
                    // redeem bill are left out, and the holder and authorised-org filters on
                    // cim_finsubscribe still apply.
                    List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
                    qFilters.add(new QFilter("finservicestatus", QCP.in, Arrays.asList("subscribe_done", "subscribe_part")));
                    QFilter queryQFilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue());
                    List<Long> paramIds = new ArrayList<>();
                    DynamicObjectCollection redeemIds = QueryServiceHelper.query("cim_redeem", "sourcebillid", queryQFilter.toArray());
                    if (EmptyUtil.isNoEmpty(redeemIds)) {
                        for (DynamicObject redeemIdDo : redeemIds) {
                            paramIds.add(redeemIdDo.getLong("sourcebillid"));
                        }
                    }
                    qFilters.add(new QFilter("id", QCP.not_in, paramIds));
                    qFilters.add(new QFilter("org.id", QCP.equals, realRightPersonId));
                    String appId = this.getView().getFormShowParameter().getAppId();
                    List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cim_finsubscribe", "47150e89000000ac");
                    qFilters.add(new QFilter("org.id", QCP.in, orgIdList));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Switches on the name of the field that changed. Several cases call setValue, and that
        // raises this method again for the target field, so changes run on from one case to the
        // next.
        String key = e.getProperty().getName();
        switch (key) {
            case "realright":
                this.changeRightPerson();
                break;
            case "attribute":
                // 属性改变时，对应的抵质押物种类需要清空
                this.getModel().setValue("pledgetypeid", null);
                break;
            case "pledgetypeid":
                this.showPledgeNo();
                // The number and name are cleared without events, so the pledgeno case does not
                // run against a number from the old type.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pledgeno", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pledgename", null);
                break;
            case "pledgeno":
                DynamicObject pledgeType = (DynamicObject) this.getModel().getValue("pledgetypeid");
                DynamicObject pledgeNo = (DynamicObject) this.getModel().getValue("pledgeno");
                // Runs only when both type and number are set. Clearing either one leaves the name
                // and values that were filled earlier.
                if (EmptyUtil.isNoEmpty(pledgeType) && EmptyUtil.isNoEmpty(pledgeNo)) {
                    Object source = pledgeType.get("source");
                    if (PledgeSourceEnum.FIXED_ASSETS.getValue().equals(source)) {
                        this.getModel().setValue("pledgename", pledgeNo.get("assetname"));
                        // Fixed assets supply only the name. The two value fields stay open for
                        // the user to type.
                        this.getView().setEnable(Boolean.TRUE, new String[]{"originalvalue", "initialappraisedvalue"});
                    } else if (PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(source)) {
                        QFilter qFilter = new QFilter("id", QCP.equals, pledgeNo.getPkValue());
                        // Fetches the chosen deposit by id. Its surplus amount goes into both
                        // value fields, and those fields are then locked. Each setValue runs its
                        // own case here, so initialappraisedvalue can go on to update current
                        // appraised value and pledge value.
                        DynamicObject depositDo = QueryServiceHelper.queryOne("cim_deposit", "investvarieties.name,surplusamount", qFilter.toArray());
                        this.getModel().setValue("pledgename", depositDo.get("investvarieties.name"));
                        //设置原值/最初评估价值
                        this.getModel().setValue("originalvalue", depositDo.get("surplusamount"));
                        this.getModel().setValue("initialappraisedvalue", depositDo.get("surplusamount"));
                        TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"originalvalue", "initialappraisedvalue"});
                    } else if (PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(source)) {
                        QFilter qFilter = new QFilter("id", QCP.equals, pledgeNo.getPkValue());
                        DynamicObject finSubscribeDo = QueryServiceHelper.queryOne("cim_finsubscribe", "investvarieties.name,redeemway,surplusamount,surpluscopies,iopv", qFilter.toArray());
                        this.getModel().setValue("pledgename", finSubscribeDo.get("investvarieties.name"));
                        //设置原值/最初评估价值
                        if ("amount_redeem".equals(finSubscribeDo.getString("redeemway"))) {
                            this.getModel().setValue("originalvalue", finSubscribeDo.get("surplusamount"));
                            this.getModel().setValue("initialappraisedvalue", finSubscribeDo.get("surplusamount"));
                        } else {
                            this.getModel().setValue("originalvalue", finSubscribeDo.getBigDecimal("surpluscopies").multiply(finSubscribeDo.getBigDecimal("iopv")));
                            this.getModel().setValue("initialappraisedvalue", finSubscribeDo.getBigDecimal("surpluscopies").multiply(finSubscribeDo.getBigDecimal("iopv")));
                        }
                        TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"originalvalue", "initialappraisedvalue"});
                    }
                }
                break;
            case "begindate":
                Date beginDate = (Date) this.getModel().getValue("begindate");
                Date endDate = (Date) this.getModel().getValue("enddate");
                if (EmptyUtil.isNoEmpty(beginDate) && EmptyUtil.isNoEmpty(endDate)) {
                    // A begin date later than the end date is cleared after the tip. Clearing runs
                    // this case again with a null begin date, which skips the check. The same day
                    // passes because after is strict.
                    if (beginDate.after(endDate)) {
                        this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。", "PledgeBillEdit_01", "tmc-gm-formplugin", new Object[0]));
                        this.getModel().setValue("begindate", null);
                        break;
                    }
                }
                break;
            case "enddate":
                beginDate = (Date) this.getModel().getValue("begindate");
                endDate = (Date) this.getModel().getValue("enddate");
                if (EmptyUtil.isNoEmpty(beginDate) && EmptyUtil.isNoEmpty(endDate)) {
                    // Same rule from the end-date side. The end date is cleared when it falls
                    // before the begin date, and an equal date passes.
                    if (endDate.before(beginDate)) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期。", "PledgeBillEdit_02", "tmc-gm-formplugin", new Object[0]));
                        this.getModel().setValue("enddate", null);
                        break;
                    }
                }
                break;
            case "usablerange":
                String useRange = (String) this.getModel().getValue("usablerange");
                // Any range other than specify-share deletes every row of the share-org entry.
                // Switching back to specify-share starts with no rows.
                if (!UseRangeEnum.SPECIFY_SHARE.getValue().equals(useRange)) {
                    this.getModel().deleteEntryData("shareorgentry");
                }
                break;
            case "initialappraisedvalue":
                // checkIsUnderZero rolls a negative entry back to the stored value before the tip
                // is shown. Exactly 0 passes, because the check is strictly less than.
                if (this.checkIsUnderZero("initialappraisedvalue", BigDecimal.ZERO)) {
                    this.getView().showTipNotification(ResManager.loadKDString("最初评估价值要大于0", "PledgeBillEdit_11", "tmc-gm-formplugin", new Object[0]));
                } else {
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    //如果当前是保存态且非查看历史单据，更新时当前评估价值赋值为最初评估价值
                    if (BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))
                            && !customParams.containsKey("openHistoryId")) {
                        // Copies the new figure into current appraised value with setValue. That
                        // runs the currentappraisedvalue case, which checks the figure and
                        // recomputes pledge value.
                        this.getModel().setValue("currentappraisedvalue", this.getModel().getValue("initialappraisedvalue"));
                    }
                }
                break;
            case "currentappraisedvalue":
                if (this.checkIsUnderZero("currentappraisedvalue", BigDecimal.ZERO)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前评估价值要大于0", "PledgeBillEdit_12", "tmc-gm-formplugin", new Object[0]));
                } else {
                    BigDecimal totalPledgeValue = (BigDecimal) this.getModel().getValue("totalpledgevalue");
                    // A current appraised value below the total pledge value is rolled back with
                    // no tip, and pledge value is left as it was. Example: with total 300,
                    // entering 200 reverts to the stored value, while entering 500 sets pledge
                    // value to 200.
                    if (!this.checkIsUnderZero("currentappraisedvalue", totalPledgeValue)) {
                        this.initPledgeValue(totalPledgeValue);
                    }
                }
                break;
            case "originalvalue":
                // Unlike the two appraised values, a valid original value changes no other field.
                if (this.checkIsUnderZero("originalvalue", BigDecimal.ZERO)) {
                    this.getView().showTipNotification(ResManager.loadKDString("原值要大于0", "PledgeBillEdit_15", "tmc-gm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true and restores the stored value, without events, when the field's current value
     * is below compPropValue. The stored value is read from the database by bill id and entity
     * name before the comparison, so each call runs a query.
     */
    private boolean checkIsUnderZero(String propName, BigDecimal compPropValue) {
        QFilter qFilter = new QFilter("id", QCP.equals, this.getModel().getValue("id"));
        DynamicObject pledgeBill = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(), propName, qFilter.toArray());
        BigDecimal propValue = (BigDecimal) this.getModel().getValue(propName);
        // Example: with a limit of 0, an entry of -5 on a saved bill whose stored value is 80 is
        // set back to 80 and true is returned.
        if (propValue.compareTo(compPropValue) < 0) {
            // 未保存的单据查不到原值，此时回退为0
            BigDecimal oldValue = pledgeBill == null ? BigDecimal.ZERO : pledgeBill.getBigDecimal(propName);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, oldValue);
            return true;
        }
        return false;
    }

    private void showPledgeNo() {
        //先清除
        TmcViewInputHelper.registerMustInput(this.getView(), Boolean.FALSE, new String[]{"pledgeno"});
        TmcViewInputHelper.registerMustInput(this.getView(), Boolean.TRUE, new String[]{"pledgetextno"});
        DynamicObject pledgeType = (DynamicObject) this.getModel().getValue("pledgetypeid");
        if (EmptyUtil.isNoEmpty(pledgeType)) {
            // The value fields are enabled first. The deposit and investment branches then lock
            // them again, while fixed assets leave them editable.
            this.getView().setEnable(Boolean.TRUE, new String[]{"originalvalue", "initialappraisedvalue"});
            Object source = pledgeType.get("source");
            if (PledgeSourceEnum.FIXED_ASSETS.getValue().equals(source)) {
                TmcViewInputHelper.registerMustInput(this.getView(), Boolean.TRUE, new String[]{"pledgeno"});
                TmcViewInputHelper.registerMustInput(this.getView(), Boolean.FALSE, new String[]{"pledgetextno"});
                String baseEditType = (String) this.getModel().getValue("baseedittype");
                // Writes the source's form id into baseedittype without events, and only when it
                // differs. Each of the three source branches follows the same pattern.
                if (!PledgeSourceEnum.FIXED_ASSETS.getFormId().equals(baseEditType)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseedittype", PledgeSourceEnum.FIXED_ASSETS.getFormId());
                }
            } else if (PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(source)) {
                TmcViewInputHelper.registerMustInput(this.getView(), Boolean.TRUE, new String[]{"pledgeno"});
                TmcViewInputHelper.registerMustInput(this.getView(), Boolean.FALSE, new String[]{"pledgetextno"});
                String baseEditType = (String) this.getModel().getValue("baseedittype");
                if (!PledgeSourceEnum.DEPOSIT_MANAGEMENT.getFormId().equals(baseEditType)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseedittype", PledgeSourceEnum.DEPOSIT_MANAGEMENT.getFormId());
                }
                TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"originalvalue", "initialappraisedvalue"});
            } else if (PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(source)) {
                TmcViewInputHelper.registerMustInput(this.getView(), Boolean.TRUE, new String[]{"pledgeno"});
                TmcViewInputHelper.registerMustInput(this.getView(), Boolean.FALSE, new String[]{"pledgetextno"});
                String baseEditType = (String) this.getModel().getValue("baseedittype");
                if (!PledgeSourceEnum.INVESTMENT_FINANCE.getFormId().equals(baseEditType)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseedittype", PledgeSourceEnum.INVESTMENT_FINANCE.getFormId());
                }
                TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"originalvalue", "initialappraisedvalue"});
            }
        }
    }

    private void changeRightPerson() {
        // The user-org option locks both holder fields and fills them from the bill's org when an
        // org is set; with no org the fields stay locked and are not filled.
        String realRightValue = (String) this.getModel().getValue("realright");
        if (RealRightEnum.USER_ORG.getValue().equals(realRightValue)) {
            DynamicObject orgIdObject = (DynamicObject) this.getModel().getValue("org");
            this.getView().setEnable(Boolean.FALSE, new String[]{"realrightpersonid", "realrightpersontext"});
            if (EmptyUtil.isNoEmpty(orgIdObject)) {
                Long orgId = orgIdObject.getLong("id");
                // If the org passes checkOrgFunction with code "10", the org itself becomes the
                // holder. Otherwise the company returned by getCompanyByOrg is used.
                boolean hasAdminBiz = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
                if (hasAdminBiz) {
                    DynamicObject org = TmcOrgDataHelper.getOrgById(orgId);
                    this.getModel().setValue("realrightpersonid", orgId);
                    // The text field is given the name of the org set as the person, in both branches.
                    this.getModel().setValue("realrightpersontext", org.getString("name"));
                } else {
                    Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId);
                    // When no company is found, the holder fields keep whatever they held before.
                    if (EmptyUtil.isNoEmpty(companyByOrg)) {
                        DynamicObject org = TmcOrgDataHelper.getOrgById((Long) companyByOrg.get("id"));
                        this.getModel().setValue("realrightpersontext", org.getString("name"));
                        this.getModel().setValue("realrightpersonid", companyByOrg.get("id"));
                    }
                }
            }
        } else {
            // Any other realright value unlocks both holder fields but does not clear what they
            // hold.
            this.getView().setEnable(Boolean.TRUE, new String[]{"realrightpersonid", "realrightpersontext"});
        }
    }

    /**
     * 非变更进入时：查看历史单据禁用主要字段；已审核单据提示与上次变更记录相比被修改的字段
     */
    private void checkIsFromChange() {
        // Custom parameters of the form's show parameter decide the mode. Opening from the change
        // flow skips this whole method, including the change tip.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!customParams.containsKey("fromchange")) {
            if (customParams.containsKey("openHistoryId")) {
                // A history view locks the main fields and hides both status fields.
                this.getView().setEnable(Boolean.FALSE, new String[]{"bizdate", "attribute", "realright", "realrightpersontext",
                        "currencyid", "pledgetypeid", "pledgeno", "pledgename", "totalpledgevalue", "pledgevalue", "begindate", "remark"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"billstatus", "pledgestatus"});
            } else {
                // In the ordinary view only the pledge rate is locked.
                this.getView().setEnable(Boolean.FALSE, new String[]{"pledgerate"});
            }

            //是否已审核
            if (BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus"))) {
                DynamicObject historyDyn = BillChangeHistoryHelper.getLastChangeHistory((Long) this.getModel().getValue("id"),
                        this.getModel().getDataEntityType().getName());
                // An audited bill with no change history gets no tip.
                if (EmptyUtil.isEmpty(historyDyn)) return;
                //反序列化
                historyDyn = BillChangeHistoryHelper.deserializeBillInfo(historyDyn);
                BigDecimal originalValue = historyDyn.getBigDecimal("originalvalue");
                BigDecimal initialAppraisedValue = historyDyn.getBigDecimal("initialappraisedvalue");
                BigDecimal appraisedValue = historyDyn.getBigDecimal("currentappraisedvalue");
                int pledgeRate = historyDyn.getInt("pledgerate");
                String usableRange = historyDyn.getString("usablerange");
                Date endDate = historyDyn.getDate("enddate");

                //更新后的值
                BigDecimal originalValueNew = (BigDecimal) this.getModel().getValue("originalvalue");
                BigDecimal initialAppraisedValueNew = (BigDecimal) this.getModel().getValue("initialappraisedvalue");
                BigDecimal appraisedValueNew = (BigDecimal) this.getModel().getValue("currentappraisedvalue");
                int pledgeRateNew = (int) this.getModel().getValue("pledgerate");
                String usableRangeNew = (String) this.getModel().getValue("usablerange");
                Date endDateNew = (Date) this.getModel().getValue("enddate");

                String prefix = ResManager.loadKDString("以下字段有修改：\n", "PledgeBillEdit_03", "tmc-gm-formplugin", new Object[0]);
                String tips = "";
                // compareTo ignores scale, so 100.0 and 100.00 count as equal. The values shown
                // are rounded half-up to 2 places, so 1234.565 shows as 1234.57.
                if (originalValue.compareTo(originalValueNew) != 0) {
                    tips += ResManager.loadKDString(String.format("原值 从%s修改为%s\n", originalValue.setScale(2, BigDecimal.ROUND_HALF_UP), originalValueNew.setScale(2, BigDecimal.ROUND_HALF_UP)),
                            "PledgeBillEdit_05", "tmc-gm-formplugin", new Object[0]);
                }

                if (initialAppraisedValue.compareTo(initialAppraisedValueNew) != 0) {
                    tips += ResManager.loadKDString(String.format("最初评估价值 从%s修改为%s\n", initialAppraisedValue.setScale(2, BigDecimal.ROUND_HALF_UP)
                            , initialAppraisedValueNew.setScale(2, BigDecimal.ROUND_HALF_UP)), "PledgeBillEdit_06", "tmc-gm-formplugin", new Object[0]);
                }

                if (appraisedValue.compareTo(appraisedValueNew) != 0) {
                    tips += ResManager.loadKDString(String.format("评估价值 从%s修改为%s\n", appraisedValue.setScale(2, BigDecimal.ROUND_HALF_UP)
                            , appraisedValueNew.setScale(2, BigDecimal.ROUND_HALF_UP)), "PledgeBillEdit_07", "tmc-gm-formplugin", new Object[0]);
                }

                // Pledge rate is compared as an int, and the %% in the pattern prints a single
                // percent sign.
                if (pledgeRate != pledgeRateNew) {
                    tips += ResManager.loadKDString(String.format("抵质押率（%%） 从%d修改为%d\n", pledgeRate, pledgeRateNew),
                            "PledgeBillEdit_08", "tmc-gm-formplugin", new Object[0]);
                }

                if (!usableRange.equals(usableRangeNew)) {
                    // Usable range is shown by its enum display name, not its stored code.
                    tips += ResManager.loadKDString(String.format("使用范围 从%s修改为%s\n", UseRangeEnum.getName(usableRange), UseRangeEnum.getName(usableRangeNew)),
                            "PledgeBillEdit_09", "tmc-gm-formplugin", new Object[0]);
                }

                if (endDate.compareTo(endDateNew) != 0) {
                    // End dates are compared to the millisecond but shown as year-month-day only.
                    tips += ResManager.loadKDString(String.format("抵（质）押结束日 从%s修改为%s\n", DateUtils.formatString(endDate, "yyyy-MM-dd"),
                            DateUtils.formatString(endDateNew, "yyyy-MM-dd")), "PledgeBillEdit_10", "tmc-gm-formplugin", new Object[0]);
                }

                // The prefixed tip appears only when at least one of the six fields differs from
                // the last history record.
                if (EmptyUtil.isNoEmpty(tips)) {
                    this.getView().showTipNotification(prefix + tips);
                }
            }
        }
    }
}
