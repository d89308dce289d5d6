/*
 * Edits guarantee debt registrations as entry rows and saves each row as its own gm_debt_register
 * record. The custom parameter operateType chooses the mode when the form opens. NEW starts occupy
 * rows that share one groupid, and RELEASE fills one release row from the stored record named by
 * debtRegisterId. Save and submit clicks pass the checks in beforeItemClick; itemClick then maps
 * rows to records by uniquecode, runs the operation, deletes stored occupy records of the group
 * whose bindid has left the form, and switches which buttons are visible. Field changes keep
 * creditor text, the conversion rate and the occupy amount in step without firing further change
 * events.
 */
package kd.tmc.gm.formplugin.debt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.helper.BaseDebtRegisterHelper;

/**
 * Serves both as the form plugin and as the F7 listener for the org and gmbillno fields. Several
 * handlers branch on the operateType custom parameter, so their behaviour depends on the form
 * being opened with it.
 */
public class DebtRegisterDynamicPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used only by the two-argument execOperate, to log a failed batch before the exception is
	 * rethrown.
	 */
	private static Log logger = LogFactory.getLog(DebtRegisterDynamicPlugin.class);

	// 操作
	public static final String SAVE = "save";
	/**
	 * These keys are compared against toolbar item keys in beforeItemClick and itemClick and
	 * passed as control keys to setVisible; AUDIT, UN_AUDIT and UN_SUBMIT also go straight to
	 * execOperate as operation keys.
	 */
	public static final String DELETE = "delete";
	public static final String SUBMIT = "submit";
	public static final String UN_SUBMIT = "unsubmit";
	public static final String AUDIT = "audit";
	public static final String UN_AUDIT = "unaudit";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both F7 fields are routed to beforeF7Select so their lists can be filtered, and
		// toolbarap clicks reach beforeItemClick and itemClick.
		BasedataEdit gmOrg = this.getView().getControl("org");
		gmOrg.addBeforeF7SelectListener(this);
		BasedataEdit gmBillNo = this.getView().getControl("gmbillno");
		gmBillNo.addBeforeF7SelectListener(this);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Any operateType other than NEW or RELEASE leaves the new data untouched. In every case
		// the buttons for later workflow steps start hidden, and itemClick shows them as the
		// records move on.
		if (Objects.equals("NEW", formShowParameter.getCustomParam("operateType"))) {
			initDebtRegister();
		} else if (Objects.equals("RELEASE", formShowParameter.getCustomParam("operateType"))) {
			releaseDebtRegister();
		}
		this.getView().setVisible(false, UN_SUBMIT, AUDIT, UN_AUDIT);
	}

	private void hideFields(String[] fields) {
		TmcViewInputHelper.registerVisibleStatus(this.getView(), fields, false);
	}

	/**
	 * Fills the entry's current row from the stored register whose id is debtRegisterId, then
	 * locks the copied fields so that mainly the release amount is left to enter. The parameter
	 * must hold a Long, as the cast requires.
	 */
	private void releaseDebtRegister() {
		IDataModel model = this.getModel();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long debtRegisterId = (Long) formShowParameter.getCustomParam("debtRegisterId");
		DynamicObject dynamicObject = BaseDebtRegisterHelper.loadSingleDebtRegisterById(debtRegisterId);
		int entryCurrentRowIndex = model.getEntryCurrentRowIndex("debtregisterdetails");
		this.setEntryRow(dynamicObject, entryCurrentRowIndex);
		this.setStyle(entryCurrentRowIndex);
	}

	/**
	 * Copies a stored register into the given row as a release of it. rootid becomes the stored
	 * record's primary key, which calLeftReleaseAmount later uses to sum that record's releases,
	 * while bindid is carried over unchanged. The current row is moved to rowIndex first so that
	 * the setValue calls without an index target that same row.
	 */
	private void setEntryRow(DynamicObject dynamicObject, int rowIndex) {
		IDataModel model = this.getView().getModel();
		model.setEntryCurrentRowIndex("debtregisterdetails", rowIndex);
		model.setValue("bindid", dynamicObject.get("bindid"));
		model.setValue("rootid", dynamicObject.getPkValue());
		model.setValue("org", dynamicObject.get("org"));
		model.setValue("registerpeople", dynamicObject.get("registerpeople"));
		model.setValue("gmbillno", dynamicObject.getDynamicObject("gmbillno"), rowIndex);
		model.setValue("changetype", DebtChangeTypeEnum.DEBT_RELEASE.getValue(), rowIndex);
		model.setValue("guaranteedorg", dynamicObject.get("guaranteedorg"), rowIndex);
		model.setValue("guaranteedorgtext", dynamicObject.get("guaranteedorgtext"), rowIndex);
		model.setValue("creditortext", dynamicObject.get("creditortext"), rowIndex);
		model.setValue("begindate", dynamicObject.get("begindate"), rowIndex);
		model.setValue("enddate", dynamicObject.get("enddate"), rowIndex);
		model.setValue("businesscode", dynamicObject.get("businesscode"), rowIndex);
		model.setValue("currency", dynamicObject.getDynamicObject("currency"), rowIndex);
		model.setValue("convertrate", dynamicObject.get("convertrate"), rowIndex);
		model.setValue("amount", dynamicObject.get("amount"), rowIndex);
		model.setValue("guaranteerate", dynamicObject.get("guaranteerate"), rowIndex);
		model.setValue("leftreleaseamount", this.calLeftReleaseAmount(dynamicObject.getPkValue()), rowIndex);
		model.setValue("remark", dynamicObject.get("remark"), rowIndex);
		// A fresh uniquecode means fillDynamicObjectArr finds no stored record for this row and
		// creates a new one.
		model.setValue("uniquecode", UUID.randomUUID().toString(), rowIndex);
	}

	/**
	 * Returns the root record's occupyamount minus the releaseamount of every stored release
	 * record whose rootid points at it. Example: 1000 occupied with stored releases of 200 and 300
	 * leaves 500, and with no releases the full 1000 comes back. A saved release that is being
	 * edited is counted as well, which is why updateValidate compares only its increase.
	 */
	private BigDecimal calLeftReleaseAmount(Object id) {
		DynamicObject occupyDebtBill = TmcDataServiceHelper.loadSingle(id, "gm_debt_register", "occupyamount");
		BigDecimal occupyAmount = occupyDebtBill.getBigDecimal("occupyamount");
		QFilter debtFilter = new QFilter("changetype", "=", DebtChangeTypeEnum.DEBT_RELEASE.getValue())
				.and(new QFilter("rootid", "=", id.toString()));
		DynamicObjectCollection releaseDebtBills =
				QueryServiceHelper.query("gm_debt_register", "releaseamount", new QFilter[]{debtFilter});
		if (EmptyUtil.isEmpty(releaseDebtBills)) {
			return occupyAmount;
		}
		BigDecimal releaseAmountTotal = BigDecimal.ZERO;
		for (DynamicObject debtBill : releaseDebtBills) {
			releaseAmountTotal = releaseAmountTotal.add(debtBill.getBigDecimal("releaseamount"));
		}
		return occupyAmount.subtract(releaseAmountTotal);
	}

	/**
	 * Locks the copied fields on the release row, hides occupyamount, and hides the
	 * advcontoolbarap control for this mode.
	 */
	private void setStyle(int rowIndex) {
		this.lockField(Arrays.asList("org", "registerpeople", "gmbillno", "changetype", "guaranteedorgtext", "creditortext",
				"businesscode", "begindate", "enddate", "businesscode", "currency", "convertrate", "amount",
				"guaranteerate", "leftreleaseamount", "remark"), rowIndex);
		this.hideFields(new String[]{"occupyamount"});
		this.getView().setVisible(false, "advcontoolbarap");
	}

	/**
	 * Disables each named field on a single row. Keys that have no control on the view are skipped
	 * instead of causing a failure.
	 */
	private void lockField(List<String> lockFields, int rowIndex) {
		IFormView view = this.getView();
		for (String lockField : lockFields) {
			FieldEdit lockFieldEdit = view.getControl(lockField);
			if (Objects.nonNull(lockFieldEdit)) {
				lockFieldEdit.setEnable("", false, rowIndex);
			}
		}
	}

	/**
	 * Prepares a new occupy registration: the current org and user name fill the header, and a new
	 * groupid ties together every row saved from this form. execDelete later relies on that
	 * groupid to find rows that were removed. The rows already present get ids from one genLongIds
	 * batch, so three rows receive three ids, one per row index.
	 */
	private void initDebtRegister() {
		DynamicObject currentOrg = TmcOrgDataHelper.getCurrentOrg();
		this.getModel().setValue("org", currentOrg);
		this.getModel().setValue("registerpeople", RequestContext.get().getUserName());
		this.getModel().setValue("groupid", UUID.randomUUID().toString());
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("debtregisterdetails");
		long[] bindIds = DB.genLongIds("t_gm_debtregister", entryEntity.size());
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			// Each row's bindid identifies it within the group for execDelete. Its uniquecode
			// links it to its stored record in fillDynamicObjectArr.
			dynamicObject.set("changetype", DebtChangeTypeEnum.DEBT_OCCUPY.getValue());
			dynamicObject.set("bindid", bindIds[i]);
			dynamicObject.set("uniquecode", UUID.randomUUID().toString());
		}
		// 主页面界面隐藏字段：释放金额、剩余可释放金额
		this.hideFields(new String[]{"releaseamount", "leftreleaseamount"});
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Object customParam = formShowParameter.getCustomParam("operateType");
		// Only new registrations give added rows defaults. Each added row gets the occupy change
		// type, which is then locked, plus its own bindid and a uniquecode, matching the starting
		// rows from initDebtRegister. The index is taken from the first added row only.
		if (Objects.equals(customParam, "NEW")) {
			int rowIndex = e.getRowDataEntities()[0].getRowIndex();
			FieldEdit changeTypeField = view.getControl("changetype");
			// 新增行变动类型默认为占用
			model.setValue("changetype", DebtChangeTypeEnum.DEBT_OCCUPY.getValue(), rowIndex);
			model.setValue("bindid", DB.genLongId("t_gm_debtregister"), rowIndex);
			changeTypeField.setEnable("", false, e.getInsertRow());
			model.setValue("uniquecode", UUID.randomUUID().toString(), rowIndex);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Dispatches on the control key; any other field opens its list without filtering from
		// this plugin.
		switch (key) {
			case "org":
				this.orgF7Evt(evt);
				break;
			case "gmbillno":
				this.gmContractF7Evt(evt);
				break;
			default:
				break;
		}
	}

	/**
	 * Narrows the contract list before it opens. If the registering org is empty, a tip is shown
	 * and the list is cancelled. Otherwise the list shows only contracts that name that org as a
	 * guarantor, have a guaranteed party of type ORG or TMCORG, and belong to an org the user is
	 * authorized for in this app. The close callback with action id gmbillno sends the chosen
	 * contract to closedCallBack.
	 */
	private void gmContractF7Evt(BeforeF7SelectEvent evt) {
		Object org = this.getModel().getValue("org");
		if (EmptyUtil.isEmpty(org)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("“登记组织”不能为空", "DebtRegisterDynamicPlugin_1",
							"tmc-gm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter listFilterParameter =
				((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		qFilters.add(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", ((DynamicObject) org).getPkValue()));
		qFilters.add(new QFilter("entry_guaranteedorg.b_reguaranteetype", "in",
				Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue())));

		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
				"gm_debt_register", "47150e89000000ac");
		qFilters.add(new QFilter("org.id", "in", orgIdList));
		evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "gmbillno"));
	}

	/**
	 * Limits the org list to the org ids that TmcOrgDataHelper reports as authorized for the
	 * current user on gm_debt_register in this app. It uses the same call as the contract list, so
	 * the two lists agree.
	 */
	public void orgF7Evt(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
				"gm_debt_register", "47150e89000000ac");
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIdList));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String key = event.getActionId();
		// Handles the contract pick. If no row comes back it does nothing; otherwise only the
		// first selected row is used. It sets the contract on the current row, resets
		// guaranteedorg to 0 and its text to empty, and copies the contract's creditor text, all
		// without firing propertyChanged.
		if ("gmbillno".equals(key)) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
			if (!EmptyUtil.isNoEmpty(selectedRows) || selectedRows.size() <= 0) {
				return;
			}
			ListSelectedRow listSelectedRow = selectedRows.get(0);
			Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
			DynamicObject contract = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteecontract",
					"billno,entry_guaranteedorg,entry_guaranteedorg.b_guaranteedorg,entry_guaranteedorg.b_guaranteedorgtext,creditortext,currency");
			this.setCardEntryValue("gmbillno", primaryKeyValue);
			this.setCardEntryValue("guaranteedorg", 0L);
			this.setCardEntryValue("guaranteedorgtext", "");
			this.setCardEntryValue("creditortext", contract.getString("creditortext"));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the set is read, so rowIdx and newValue describe that one row.
		int rowIdx = e.getChangeSet()[0].getRowIndex();
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (name) {
			case "gmbillno":
				// A new contract resets the guaranteed org and its text on that row. Writing
				// without change events keeps these writes from re-entering this method.
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorg", 0L, rowIdx);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorgtext", "", rowIdx);
				if (EmptyUtil.isNoEmpty(newValue)) {
					DynamicObject gmContract = (DynamicObject) newValue;
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditortext",
							gmContract.getString("creditortext"), rowIdx);
					// Rows from rowIdx to the end that still have no contract receive the same
					// creditor text.
					int rowCount = this.getModel().getEntryRowCount("debtregisterdetails");
					for (int i = rowIdx; i < rowCount; i++) {
						if (EmptyUtil.isEmpty(this.getModel().getValue("gmbillno", i))) {
							TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditortext",
									gmContract.getString("creditortext"), i);
						}
					}
				}
				// 合同变化后继续重算汇率
			case "currency":
				// Reached for a currency change and, through fall-through, after a contract
				// change. If the row's currency equals the contract's currency, the rate is fixed
				// at 1 and locked. Otherwise today's rate between the two currencies is fetched
				// for the current org and left editable.
				DynamicObject contract = (DynamicObject) this.getModel().getValue("gmbillno", rowIdx);
				DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", rowIdx);
				Long currentOrgId = TmcOrgDataHelper.getCurrentOrg().getLong("id");
				if (EmptyUtil.isNoEmpty(contract) && EmptyUtil.isNoEmpty(currency)) {
					if (Long.valueOf(currency.getLong("id"))
							.equals(contract.getDynamicObject("currency").getLong("id"))) {
						// This first write goes to the entry's current row through
						// setCardEntryValue. The loop below then applies the same rule to every
						// row from rowIdx to the end that has both a contract and a currency.
						setCardEntryValue("convertrate", BigDecimal.ONE);
						this.setCardEnable(false, "convertrate");
					} else {
						Long currencyId = currency.getLong("id");
						Long baseCurrencyId = contract.getDynamicObject("currency").getLong("id");
						BigDecimal exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId, baseCurrencyId,
								currentOrgId, DateUtils.getCurrentDate());
						this.setCardEntryValue("convertrate", exchangeRate);
						this.setCardEnable(true, "convertrate");
					}
					int rowCount = this.getModel().getEntryRowCount("debtregisterdetails");
					for (int i = rowIdx; i < rowCount; i++) {
						DynamicObject curContract = (DynamicObject) this.getModel().getValue("gmbillno", i);
						DynamicObject curCurrency = (DynamicObject) this.getModel().getValue("currency", i);
						if (EmptyUtil.isNoEmpty(curContract) && EmptyUtil.isNoEmpty(curCurrency)) {
							if (Long.valueOf(curCurrency.getLong("id"))
									.equals(curContract.getDynamicObject("currency").getLong("id"))) {
								TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
										"convertrate", BigDecimal.ONE, i);
								this.getView().setEnable(false, i, "convertrate");
							} else {
								Long currencyId = curCurrency.getLong("id");
								Long baseCurrencyId = curContract.getDynamicObject("currency").getLong("id");
								BigDecimal exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId,
										baseCurrencyId, currentOrgId, DateUtils.getCurrentDate());
								TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
										"convertrate", exchangeRate, i);
								this.getView().setEnable(true, i, "convertrate");
							}
						}
					}
				}
				break;
			case "amount":
			case "guaranteerate":
				// Recomputes occupyamount on the current row from amount and guaranteerate read as
				// a percentage. For example, with ONE_HUNDRED at 100, an amount of 1000 and a rate
				// of 50 give 1000 × 0.5 = 500. Nothing is written until both values are present.
				BigDecimal amount = (BigDecimal) this.getCardEntryValue("amount");
				BigDecimal guaranteeRate = (BigDecimal) this.getCardEntryValue("guaranteerate");
				if (EmptyUtil.isNoEmpty(amount) && EmptyUtil.isNoEmpty(guaranteeRate)) {
					this.setCardEntryValue("occupyamount",
							amount.multiply(guaranteeRate.divide(Constants.ONE_HUNDRED)));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads a field from the entry's current row, which is the row all three of these card helpers
	 * act on.
	 */
	private Object getCardEntryValue(String propName) {
		Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
		return this.getModel().getValue(propName, rowIndex, 0);
	}

	/**
	 * Writes to the current row without firing propertyChanged, so calls made from inside
	 * propertyChanged cannot trigger it again.
	 */
	private void setCardEntryValue(String propName, Object value) {
		Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, value, rowIndex, 0);
	}

	private void setCardEnable(Boolean value, String... propName) {
		Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
		this.getView().setEnable(value, parentRowIndex, propName);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Only save and submit are checked here. Rows must exist, a release needs releaseamount on
		// its first row, and a save must carry changes. A failing check cancels the click;
		// otherwise it goes on to itemClick.
		if (Objects.equals(itemKey, SAVE) || Objects.equals(itemKey, SUBMIT)) {
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("debtregisterdetails");
			if (dynamicObjectCollection.isEmpty()) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请先录入分录数据。", "DebtRegisterDynamicPlugin_2",
								"tmc-gm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			if (Objects.equals("RELEASE", formShowParameter.getCustomParam("operateType"))
					&& EmptyUtil.isEmpty(dynamicObjectCollection.get(0).getBigDecimal("releaseamount"))) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请填写“释放担保金额”。", "DebtRegisterDynamicPlugin_4",
								"tmc-gm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// The click goes ahead only when the data changed and the release limit holds. An
			// unchanged save, or an amount over the limit, drops through to the cancel below. For
			// submit, isDataChanged always returns true, so the limit alone decides.
			if (isDataChanged(itemKey) && !updateValidate(itemKey)) {
				return;
			}
			evt.setCancel(true);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		IDataModel model = this.getModel();
		// Save and submit write each row as its own record: rows are mapped to records, the
		// operation runs, and stored occupy rows no longer on the form are then deleted. The write
		// must come first so that newly saved rows are already part of the group when execDelete
		// reads it. Submit then switches the toolbar to unsubmit and audit and disables dataflex.
		if (Objects.equals(itemKey, SUBMIT)) {
			DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("debtregisterdetails");
			DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];
			fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
			execOperate("submit", dynamicObjectArr);
			execDelete(dynamicObjectCollection);
			this.getView().setVisible(false, SUBMIT, SAVE, UN_AUDIT, "advcontoolbarap");
			this.getView().setVisible(true, UN_SUBMIT, AUDIT);
			this.getView().setEnable(false, new String[]{"dataflex"});
			// Recomputed after the write so the remaining amount includes the release just stored.
			refreshLeftReleaseAmount();
		} else if (Objects.equals(itemKey, SAVE)) {
			DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("debtregisterdetails");
			DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];
			fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
			execOperate("save", dynamicObjectArr);
			execDelete(dynamicObjectCollection);
			refreshLeftReleaseAmount();
		} else if (Objects.equals(itemKey, AUDIT)) {
			// Audit and the undo steps act on the ids of records already stored under each row's
			// uniquecode, so they only work after a save or submit.
			execOperate(AUDIT);
			this.getView().setVisible(true, UN_AUDIT);
			this.getView().setVisible(false, AUDIT, UN_SUBMIT);
		} else if (Objects.equals(itemKey, UN_AUDIT)) {
			execOperate(UN_AUDIT);
			this.getView().setVisible(true, SAVE, SUBMIT, "advcontoolbarap");
			this.getView().setVisible(false, UN_AUDIT);
			this.getView().setEnable(true, new String[]{"dataflex"});
		} else if (Objects.equals(itemKey, UN_SUBMIT)) {
			execOperate(UN_SUBMIT);
			this.getView().setVisible(true, SAVE, SUBMIT, "advcontoolbarap");
			this.getView().setVisible(false, UN_SUBMIT, AUDIT);
			this.getView().setEnable(true, new String[]{"dataflex"});
		}
	}

	/**
	 * Returns true when the release amount breaks the limit. A brand-new release record (none
	 * stored yet under this uniquecode) is checked directly: releaseamount must not exceed
	 * leftreleaseamount. On save or submit of a stored record, leftreleaseamount already subtracts
	 * that record's stored releaseamount, so only the increase is checked. Example: stored 200,
	 * left 300, new value 450 gives 250 and passes; 600 gives 400 and fails.
	 */
	private boolean updateValidate(String itemKey) {
		String uniqueCode = (String) this.getModel().getValue("uniquecode", 0);
		DynamicObject debtRegisterDb = BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode(uniqueCode);
		BigDecimal releaseAmount = (BigDecimal) this.getCardEntryValue("releaseamount");
		BigDecimal leftReleaseAmount = (BigDecimal) this.getCardEntryValue("leftreleaseamount");
		if (EmptyUtil.isNoEmpty(releaseAmount) &&
				(EmptyUtil.isEmpty(debtRegisterDb) && releaseAmount.compareTo(leftReleaseAmount) > 0 ||
						EmptyUtil.isNoEmpty(debtRegisterDb) &&
								releaseAmount.subtract(debtRegisterDb.getBigDecimal("releaseamount")).compareTo(leftReleaseAmount) > 0)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("本次释放金额必须小于等于剩余可释放金额。", "DebtRegisterDynamicPlugin_6",
							"tmc-gm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * Only save is refused for an unchanged model, and it shows a tip; submit and other keys
	 * always return true.
	 */
	private boolean isDataChanged(String itemKey) {
		if (Objects.equals(itemKey, SAVE) && !this.getModel().getDataChanged()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("数据没有发生变化，不需要保存。",
							"DebtRegisterDynamicPlugin_5", "tmc-gm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Works on the current row. An occupy row has no remaining amount to show, while a release
	 * row's value is recomputed from its rootid.
	 */
	private void refreshLeftReleaseAmount() {
		// 如果当前操作变动类型为占用，那么不需要计算剩余可释放金额
		if (Objects.equals(getCardEntryValue("changetype"), DebtChangeTypeEnum.DEBT_OCCUPY.getValue())) {
			return;
		}
		this.setCardEntryValue("leftreleaseamount", calLeftReleaseAmount(getCardEntryValue("rootid")));
	}

	/**
	 * Builds one gm_debt_register object per entry row, in row order. A record stored under the
	 * row's uniquecode is reused and overwritten; otherwise a new object is created and given a
	 * creator and create time. Header fields such as org, groupid and registerdate are copied onto
	 * every record, and billstatus is set back to SAVE each time. The array must be sized to the
	 * collection, as itemClick does.
	 */
	private void fillDynamicObjectArr(DynamicObject[] dynamicObjectArr,
									  DynamicObjectCollection dynamicObjectCollection) {
		IDataModel model = this.getModel();
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObject dynamicObject = dynamicObjectCollection.get(i);
			DynamicObject loadByUniqueCode =
					BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode(dynamicObjectCollection.get(i).getString("uniquecode"));
			DynamicObject debtRegister = loadByUniqueCode == null ? BusinessDataServiceHelper.newDynamicObject(
					"gm_debt_register") : loadByUniqueCode;
			if (loadByUniqueCode == null) {
				debtRegister.set("creator", RequestContext.get().getCurrUserId());
				debtRegister.set("createtime", new Date());
			}
			debtRegister.set("bindid", dynamicObject.get("bindid"));
			debtRegister.set("rootid", dynamicObject.get("rootid"));
			debtRegister.set("billstatus", BillStatusEnum.SAVE.getValue());
			debtRegister.set("org", model.getValue("org"));
			debtRegister.set("groupid", model.getValue("groupid"));
			debtRegister.set("uniquecode", dynamicObject.get("uniquecode"));
			debtRegister.set("registerdate", model.getValue("registerdate"));
			debtRegister.set("registerpeople", model.getValue("registerpeople"));
			debtRegister.set("description", model.getValue("description"));
			debtRegister.set("gmbillno", dynamicObject.get("gmbillno"));
			debtRegister.set("changetype", dynamicObject.get("changetype"));
			debtRegister.set("guaranteedorg", dynamicObject.get("guaranteedorg"));
			debtRegister.set("guaranteedorgtext", dynamicObject.get("guaranteedorgtext"));
			debtRegister.set("creditortext", dynamicObject.get("creditortext"));
			debtRegister.set("begindate", dynamicObject.get("begindate"));
			debtRegister.set("enddate", dynamicObject.get("enddate"));
			debtRegister.set("businesscode", dynamicObject.get("businesscode"));
			debtRegister.set("currency", dynamicObject.get("currency"));
			debtRegister.set("convertrate", dynamicObject.get("convertrate"));
			debtRegister.set("amount", dynamicObject.get("amount"));
			debtRegister.set("guaranteerate", dynamicObject.get("guaranteerate"));
			// An occupy row writes only occupyamount and any other change type writes only
			// releaseamount. The field that is not written keeps whatever value a reused record
			// already had.
			if (DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dynamicObject.getString("changetype"))) {
				debtRegister.set("occupyamount", dynamicObject.get("occupyamount"));
			} else {
				debtRegister.set("releaseamount", dynamicObject.get("releaseamount"));
			}
			debtRegister.set("remark", dynamicObject.get("remark"));
			dynamicObjectArr[i] = debtRegister;
		}
	}

	/**
	 * 分别执行保存/更新操作
	 */
	private void execOperate(String operationKey, DynamicObject[] dynamicObjectArr) {
		List<DynamicObject> saveDynamicObjectArr = new ArrayList<>();
		List<DynamicObject> updateDynamicObjectArr = new ArrayList<>();
		// Objects with primary key 0 go into the first batch and all others into the second. Both
		// batches run the same operation key in separate calls, the first batch first.
		for (int i = 0; i < dynamicObjectArr.length; i++) {
			if (((Long) dynamicObjectArr[i].getPkValue()) == 0) {
				saveDynamicObjectArr.add(dynamicObjectArr[i]);
			} else {
				updateDynamicObjectArr.add(dynamicObjectArr[i]);
			}
		}
		try {
			TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register",
					saveDynamicObjectArr.toArray(new DynamicObject[0]), this.getOperateOption());
			TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register",
					updateDynamicObjectArr.toArray(new DynamicObject[0]), this.getOperateOption());
		} catch (Exception e) {
			// Rethrowing after logging stops the caller, so steps such as execDelete and the
			// toolbar changes do not run after a failure.
			logger.error(operationKey + "异常", e);
			throw e;
		}
	}

	/**
	 * Runs an operation by id on each row's stored record. The lookup result is used directly, so
	 * every row must already have been saved under its uniquecode.
	 */
	private void execOperate(String operationKey) {
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("debtregisterdetails");
		Object[] ids = new Object[dynamicObjectCollection.size()];
		for (int i = 0; i < ids.length; i++) {
			DynamicObject dynamicObject = dynamicObjectCollection.get(i);
			ids[i] = BaseDebtRegisterHelper.loadSingleDebtRegisterByUniqueCode(dynamicObject.getString("uniquecode")).getPkValue();
		}
		TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register",
				ids, this.getOperateOption());
	}

	/**
	 * Builds a fresh option on each call, with strictvalidation and isDynamicBillOp both set to
	 * the text true.
	 */
	private OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("strictvalidation", String.valueOf(true));
		option.setVariableValue("isDynamicBillOp", String.valueOf(true));
		return option;
	}

	/**
	 * 删除同组中已不在当前分录里的登记记录
	 */
	private void execDelete(DynamicObjectCollection dynamicObjectCollection) {
		// Release forms are skipped, judged by the first row's change type, so only occupy groups
		// ever lose records. Because the first row is read, the collection must hold at least one
		// row, which beforeItemClick enforces for save and submit.
		if (dynamicObjectCollection == null ||
				Objects.equals(dynamicObjectCollection.get(0).getString("changetype"),
						DebtChangeTypeEnum.DEBT_RELEASE.getValue())) {
			return;
		}
		String groupId = (String) this.getModel().getValue("groupid");
		DynamicObject[] dynamicObjects = BaseDebtRegisterHelper.loadDebtRegisterByGroupId(groupId);
		Set<Object> currentSubmitBindIdSet =
				dynamicObjectCollection.stream().map(d -> d.get("bindid")).collect(Collectors.toSet());
		Set<Object> fromDbDynamicObjectSet = Arrays.stream(dynamicObjects).collect(Collectors.toSet());
		// Drops every stored record whose bindid is still on the form, and whatever remains is
		// deleted. Example: stored bindids 1, 2 and 3 with rows holding 1 and 3 deletes the record
		// with bindid 2.
		fromDbDynamicObjectSet.removeIf(r -> currentSubmitBindIdSet.contains(((DynamicObject) r).get("bindid")));
		if (!fromDbDynamicObjectSet.isEmpty()) {
			TmcOperateServiceHelper.execOperate("delete", "gm_debt_register",
					fromDbDynamicObjectSet.stream().map(f -> ((DynamicObject) f).getPkValue())
							.distinct().toArray(Object[]::new),
					this.getOperateOption());
		}
	}

}
