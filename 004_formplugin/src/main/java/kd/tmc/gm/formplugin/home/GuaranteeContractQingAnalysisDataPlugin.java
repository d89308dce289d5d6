/*
 * Supplies data to a Qing analysis: one row per guaranteed company with its total guarantee duty
 * amount in the base currency of the current org. getMeta declares the two columns, and getData
 * builds the rows. It takes audited guarantee contracts in orgs the user is authorized for, joins
 * each to its summed usage duty, converts by today's exchange rate and groups by company. Linkage
 * opens the guarantee contract form with the selected ids.
 */
package kd.tmc.gm.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.ai.util.JsonUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeContractQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {
	private static final Log logger = LogFactory.getLog(GuaranteeContractQingAnalysisDataPlugin.class);
	private static final String GUARANTEE_CONTRACT_PROPS = "id,guaranteedorg,guaranteedorgtext,currency";
	/**
	 * The duty of a usage row is its debt balance times its exchange rate, computed in the query
	 * as "dutyamount".
	 */
	private static final String GUARANTEE_CONTRACT_DUTY_PROPS = "gcontract.id as contractId,gdebtbalance,gexchrate,gdebtbalance*gexchrate as dutyamount";

	@Override
	public QingMeta getMeta(String key) {
		QingMeta qingMeta = new QingMeta();
		EntryEntity entity = new EntryEntity();
		entity.setKey(getModel().getDataEntityType().getName());
		entity.setName(new LocaleString(getModel().getDataEntityType().getName()));
		entity.setPkFieldName("id");
		qingMeta.addEntryEntity(entity);
		qingMeta.addColumn(createField("guaranteedorgtext",ResManager.loadKDString("被担保公司", "GuaranteeContractQingAnalysisDataPlugin_0", "tmc-gm-formplugin", new Object[0])
				,QingFieldType.String.toNumber(),false));
		qingMeta.addColumn(createField("dutyamount",ResManager.loadKDString("担保责任金额", "GuaranteeContractQingAnalysisDataPlugin_1", "tmc-gm-formplugin", new Object[0])
				,QingFieldType.Number.toNumber(),false));
		return qingMeta;
	}

	@Override
	public QingData getData(String key, int start, int limit) {
		// Only the call with start 1 gets data, and limit is not used; every later page gets null,
		// so all rows come back in one call.
		if(start!=1) {
			return null;
		}
		QingData qingData = new QingData();
		// Maps each column key to its position in the Object[] rows built below: company text
		// first, amount second.
		Map<String, Integer> dataIndex = new HashMap<>(5);
		dataIndex.put("guaranteedorgtext",0);
		dataIndex.put("dutyamount",1);
		qingData.setDataindex(dataIndex);
		long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
		long baseCurrencyId = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId).getLong("id");
		DataSet guaranteeContractDs = this.selectGuaranteeContractBillList();
		DataSet contractDutyDs = selectContractDutyAmt();
		// Left join, so a contract with no matching usage row keeps a null dutyamount.
		guaranteeContractDs = guaranteeContractDs.copy().leftJoin(contractDutyDs).on("id", "contractId")
				.select(GUARANTEE_CONTRACT_PROPS.split(","),new String[]{"dutyamount"})
				.finish();
		List<Object[]> data = new LinkedList<>();
		try {
			List<Long> currencyIdList = new ArrayList<>(10);
			// Collects the currency of every contract, repeats included, to fetch the rates
			// needed.
			guaranteeContractDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
			// 获取汇率转换的汇率数据集(币种id，汇率)
			DataSet exchRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate(), true);
			// Copies the rate column into "exchrate" so the join below can select it by that name.
			exchRateDS = exchRateDS.addField("rate", "exchrate");
			String columnStr = String.join(",", GUARANTEE_CONTRACT_PROPS,"dutyamount, exchrate");
			// Matches each contract currency to the rate row's target currency; a currency with no
			// rate row leaves exchrate null.
			DataSet resultDS = guaranteeContractDs.leftJoin(exchRateDS).on("currency", "tarcurrency")
					.select(columnStr.split(",")).finish();
			// Converts to base currency; for example, a duty of 1000 at a rate of 7 becomes 7000.
			resultDS = resultDS.updateField("dutyamount", "dutyamount*exchrate");
			// 按被担保公司汇总担保责任金额
			resultDS = resultDS.copy().groupBy(new String[]{"guaranteedorgtext"}).sum("dutyamount").finish();
			for (Row contractDatum : resultDS.copy()) {
				BigDecimal dutyAmount = contractDatum.getBigDecimal("dutyamount");
				data.add(new Object[]{contractDatum.getString("guaranteedorgtext")
						,EmptyUtil.isEmpty(dutyAmount)?BigDecimal.ZERO:dutyAmount.setScale(5, BigDecimal.ROUND_HALF_UP)});
			}
		} catch (Exception e) {
			// Any failure is only logged, and the rows added so far, possibly none, are still
			// returned.
			logger.info("获取汇率转换异常:",e);
		}
		qingData.setRows(data);
		return qingData;
	}

	public DataSet selectContractDutyAmt(){
		QFilter gcFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// Keeps audited usages except those whose source bill type is "cfm_creditlimit".
		gcFilter.and(new QFilter("gsrcbilltype","!=","cfm_creditlimit"));
		DataSet guaranteeUseDs = QueryServiceHelper.queryDataSet("guaranteeUse",
				"gm_guaranteeuse",GUARANTEE_CONTRACT_DUTY_PROPS, gcFilter.toArray(), null);
		// One row per contract with its total duty amount, ready for the join on "id".
		return guaranteeUseDs.copy().groupBy(new String[]{"contractId"}).sum("dutyamount").finish();
	}

	private DataSet selectGuaranteeContractBillList() {
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		qFilter.and(new QFilter("bizstatus", "!=", "closed"));
		// 取担保机构在有权组织范围内的担保合同数据
		String appId = getView().getFormShowParameter().getAppId();
		// Org ids the user is authorized for in this app and entity; a contract matches when a
		// guarantee org on its entry is among them.
		List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
				getModel().getDataEntityType().getName(), "47150e89000000ac");
		qFilter.and(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", orgIds));
		return QueryServiceHelper.queryDataSet("guaranteeContract", "gm_guaranteecontract",
				GUARANTEE_CONTRACT_PROPS, qFilter.toArray(), null);
	}

	@Override
	public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
		// One linkage entry per form in linkReport, which here holds only the guarantee contract
		// form.
		List<QingLinkageInfo> result = new ArrayList<>(4);
		List<String> linkReport = Collections.singletonList("gm_guaranteecontract");
		for (String reportId : linkReport) {
			QingLinkageInfo info = new QingLinkageInfo();
			Map<String, String> formKey = new LinkedHashMap<>(16);
			formKey.put("AppId", TmcAppEnum.TMC.getValue());
			formKey.put("FormId", reportId);
			formKey.put("CtrKey", ctrKey);
			// 页面标识，联动时用于获取视图
			formKey.put("PageId", pageId);
			info.setFormKey(JsonUtil.encodeToString(formKey));
			info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
			info.setFormPrimaryKey("id");
			result.add(info);
		}
		return result;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// Uses the view of the given page to open the form in a new main tab, passing the selected
		// ids as custom parameter "id".
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(formId);
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("id", ids);
		parameter.setCustomParams(customParams);
		view.showForm(parameter);
	}
	/**
	 * Binds the column to the model's entity name, the same key getMeta gives its one entry
	 * entity.
	 */
	private Field createField(String key,String name,int fieldType,boolean hide) {
		Field field = new Field();
		field.setKey(key);
		field.setEntity(getModel().getDataEntityType().getName());
		field.setName(new LocaleString(name));
		field.setFieldType(fieldType);
		field.setHide(hide);
		return field;
	}
}
