/*
 * Feeds a Qing analysis with the total of audited letters of guarantee per cooperating financial
 * institution, converted into the current organization's base currency. getMeta declares a text
 * institution column and a numeric amount column. getData builds rows in that column order from
 * audited gm_letterofguarantee bills joined to exchange rates. getLinkageInfo and fireLinkageInfo
 * let a user drill through to the gm_letterofguarantee form, which opens in a new main tab.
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
public class LetterOfGuaranteeQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log logger = LogFactory.getLog(LetterOfGuaranteeQingAnalysisDataPlugin.class);

    /** 保函字段属性列表*/
    private static final String LETTER_OF_GUARANTEE_PROPS = "case when finorginfo.bank_cate.name is not null " +
            "and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,amount,currency";

    /**
     * Columns kept after the join: the three queried ones plus exchrate from the rate data set,
     * which together feed the gamount expression.
     */
    private static final String LETTER_OF_GUARANTEE_COLUMNS = "finorginfomain,amount,currency,exchrate";

    /**
     * The column keys finorginfo and amount declared here must match the keys that getData puts in
     * dataIndex, or row values cannot be mapped to columns.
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
                ResManager.loadKDString("合作金融机构", "LetterOfGuaranteeQingAnalysisDataPlugin_0", "tmc-gm-formplugin", new Object[0]),
                QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("amount",
                ResManager.loadKDString("保函金额", "LetterOfGuaranteeQingAnalysisDataPlugin_1", "tmc-gm-formplugin", new Object[0]),
                QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    @Override
    public QingData getData(String key, int start, int limit) {
        // Only the call with start 1 yields data and limit is ignored, so every aggregated row
        // comes back at once; any other start gets null.
        if (start != 1){
            return null;
        }
        QingData qingData = new QingData();
        // Positions 0 and 1 must match the order of values in each Object[] row built below.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("finorginfo", 0);
        dataIndex.put("amount", 1);
        qingData.setDataindex(dataIndex);
        long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        long baseCurrencyId = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId).getLong("id");
        DataSet letterOfGuaranteeDs = selectLetterOfGuaranteeBillList();
        List<Object[]> data = new LinkedList<>();
        try {
            List<Long> currencyIdList = new ArrayList<>(10);
            // Iterating a copy leaves the queried data set usable for the join below; one currency
            // id is collected per bill, duplicates included.
            letterOfGuaranteeDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
            DataSet exchRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate(), true);
            exchRateDS = exchRateDS.addField("rate", "exchrate");
            // The left join keeps every audited letter even when no rate row's tarcurrency matches
            // its currency.
            DataSet resultDS = letterOfGuaranteeDs.leftJoin(exchRateDS).on("currency", "tarcurrency").select(LETTER_OF_GUARANTEE_COLUMNS.split(",")).finish();
            resultDS = resultDS.addField("amount*exchrate", "gamount");
            // Sums converted amounts per institution label; for example, letters of 100 and 50 in
            // a currency with rate 7 at the same bank give 1050.
            resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"}).sum("gamount").finish();
            for (Row letterDatum : resultDS.copy()) {
                BigDecimal gAmount = letterDatum.getBigDecimal("gamount");
                // An empty sum becomes zero; otherwise it is rounded half up to five decimals, so
                // 1050.123456 becomes 1050.12346.
                data.add(new Object[]{letterDatum.getString("finorginfomain"),
                        EmptyUtil.isEmpty(gAmount) ? BigDecimal.ZERO : gAmount.setScale(5, BigDecimal.ROUND_HALF_UP)});
            }
        } catch (Exception e){
            // A failure is only logged, and rows added before it are still returned, so the result
            // can be partial or empty instead of an error.
            logger.info("获取汇率转换异常:", e);
        }
        qingData.setRows(data);
        return qingData;  
    }

    /**
     * 查询已审核的保函列表
     */
    private DataSet selectLetterOfGuaranteeBillList() {
        // Keeps audited bills only; the selected case expression labels an institution by its bank
        // category name when that name exists and its type number is FI-014, otherwise by its own
        // name.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.queryDataSet("letterOfGuarantee", "gm_letterofguarantee",
                LETTER_OF_GUARANTEE_PROPS, qFilter.toArray(), null);
    }

    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        // Builds one entry for the single target gm_letterofguarantee, with a JSON form key of
        // app, form, control and page ids and a display name read from entity metadata.
        List<QingLinkageInfo> result = new ArrayList<>(4);
        List<String> linkReport = Collections.singletonList("gm_letterofguarantee");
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
        // Finds the calling page's view by pageId and opens formId in a new main tab, passing the
        // clicked ids as the id custom parameter.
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
     * Each field is bound to the model's entity name, which is also the key of the EntryEntity
     * built in getMeta.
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
