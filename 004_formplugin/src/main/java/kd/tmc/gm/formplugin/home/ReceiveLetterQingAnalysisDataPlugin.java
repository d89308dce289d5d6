/*
 * Feeds a Qing analysis with the total of audited received letters of guarantee per cooperating
 * financial institution, expressed in the current organization's base currency. getMeta declares
 * an institution text column and an amount number column. getData fills rows in that order after
 * joining audited gm_receiveletter bills to exchange rates and grouping by institution.
 * getLinkageInfo lets the analysis link to the gm_receiveletter form, and fireLinkageInfo opens it
 * in a new main tab with the chosen ids.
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

/**
 * @Description 保函统计的插件类 
 */
public class ReceiveLetterQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log logger = LogFactory.getLog(ReceiveLetterQingAnalysisDataPlugin.class);

    /** 保函字段属性列表*/
    private static final String RECEIVE_LETTER_PROPS = "case when finorginfo.bank_cate.name is not null " +
            "and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,amount,currency";

    /**
     * Columns selected after the join: the queried institution label, amount and currency plus
     * exchrate from the rate set; amount and exchrate produce gamount.
     */
    private static final String RECEIVE_LETTER_COLUMNS = "finorginfomain,amount,currency,exchrate";

    /**
     * The keys finorginfo and amount here must equal the keys getData stores in dataIndex so each
     * row value lands in its column.
     */
    @Override
    public QingMeta getMeta(String key) {
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);
        qingMeta.addColumn(createField("finorginfo",
                ResManager.loadKDString("合作金融机构", "ReceiveLetterQingAnalysisDataPlugin_0", "tmc-gm-formplugin", new Object[0]),
                QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("amount",
                ResManager.loadKDString("保函金额", "ReceiveLetterQingAnalysisDataPlugin_1", "tmc-gm-formplugin", new Object[0]),
                QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    @Override
    public QingData getData(String key, int start, int limit) {
        // Data is produced only when start is 1, and limit is not used, so all rows arrive in a
        // single call; other starts get null.
        if (start != 1){
            return null;
        }
        QingData qingData = new QingData();
        // Index 0 and 1 must match the value order of the Object[] rows added below.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("finorginfo", 0);
        dataIndex.put("amount", 1);
        qingData.setDataindex(dataIndex);
        long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        // Amounts are converted into this base currency of the current organization.
        long baseCurrencyId = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId).getLong("id");
        DataSet receiveLetterDs = selectReceiveLetterBillList();
        List<Object[]> data = new LinkedList<>();
        try {
            List<Long> currencyIdList = new ArrayList<>(10);
            // A copy is iterated so the queried set can still be joined; each bill adds its
            // currency id, so ids can repeat.
            receiveLetterDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
            DataSet exchRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate(), true);
            exchRateDS = exchRateDS.addField("rate", "exchrate");
            // A left join keeps every received letter even when its currency has no rate row
            // matching on tarcurrency.
            DataSet resultDS = receiveLetterDs.leftJoin(exchRateDS.copy()).on("currency", "tarcurrency").select(RECEIVE_LETTER_COLUMNS.split(",")).finish();
            resultDS = resultDS.addField("amount*exchrate", "gamount");
            // Totals gamount per institution label; for example, 200 at rate 1 plus 30 at rate 10
            // at one bank gives 500.
            resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"}).sum("gamount").finish();
            for (Row receiveDatum : resultDS.copy()) {
                BigDecimal gAmount = receiveDatum.getBigDecimal("gamount");
                // An empty total is reported as zero; otherwise it is rounded half up to five
                // decimals, so 500.000004 becomes 500.00000.
                data.add(new Object[]{receiveDatum.getString("finorginfomain"),
                        EmptyUtil.isEmpty(gAmount) ? BigDecimal.ZERO : gAmount.setScale(5, BigDecimal.ROUND_HALF_UP)});
            }
        } catch (Exception e){
            // Errors are only logged; rows added before the failure are still returned, so the
            // result may be partial or empty.
            logger.info("获取汇率转换异常:", e);
        }
        qingData.setRows(data);
        return qingData;  
    }

    /**
     * 查询已审核的保函列表
     */
    private DataSet selectReceiveLetterBillList() {
        // Only audited bills are read; the case expression uses the bank category name when it
        // exists and the institution type number is FI-014, otherwise the institution name.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.queryDataSet("receiveLetter", "gm_receiveletter",
                RECEIVE_LETTER_PROPS, qFilter.toArray(), null);
    }
    
    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        // Produces one linkage entry for gm_receiveletter, whose form key is a JSON map of app,
        // form, control and page ids and whose display name comes from entity metadata.
        List<QingLinkageInfo> result = new ArrayList<>(4);
        List<String> linkReport = Collections.singletonList("gm_receiveletter");
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.GM.getValue());
            formKey.put("FormId", reportId);
            formKey.put("CtrKey", ctrKey);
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
        // Resolves the view of the calling page from pageId and shows formId in a new main tab,
        // with the clicked ids under the id custom parameter.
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
     * Fields carry the model's entity name so they belong to the EntryEntity whose key getMeta
     * sets to that same name.
     */
    private Field createField(String key, String name, int fieldType, boolean hide){
        Field field = new Field();
        field.setKey(key);
        field.setEntity(getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }
}
