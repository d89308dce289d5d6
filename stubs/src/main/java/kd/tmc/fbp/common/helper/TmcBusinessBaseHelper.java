// Replacement for the framework layer: base currencies and exchange rates.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class TmcBusinessBaseHelper {

    private TmcBusinessBaseHelper() {
    }

    /**
     * The org's base currency (bd_currency), or null: the standard currency of its system status,
     * else the base currency of its main account book, else that of its company's main book.
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject standard = SystemStatusCtrolHelper.getStandardCurrency(orgId);
        if (standard != null) {
            return standard;
        }
        Long currencyId = BaseDataServiceHelper.getBaseAccountingInfo(orgId).get("baseCurrencyID");
        if (currencyId == null) {
            Object companyId = OrgUnitServiceHelper.getCompanyByOrg(orgId).get("id");
            currencyId = companyId == null ? null
                    : BaseDataServiceHelper.getBaseAccountingInfo((Long) companyId).get("baseCurrencyID");
        }
        return currencyId == null ? null
                : BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency", "id,name,amtprecision");
    }

    /**
     * The rate from the source to the target currency on the date, or null when none is found: the
     * stored bd_exrate row (currency = source, orgcurrency = target) with the latest effectdate on
     * or before the date. A currency converts to itself at 1. The rates are the same for every org.
     */
    public static BigDecimal getExchangeRate(Long srcCurrencyId, Long tarCurrencyId, Long orgId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(tarCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("currency.id", "=", srcCurrencyId)
                .and(new QFilter("orgcurrency.id", "=", tarCurrencyId))
                .and(new QFilter("effectdate", "<=", date));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,effectdate",
                new QFilter[]{filter}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    /**
     * Rows (tarcurrency, rate): tarcurrency holds the source currency id of each rate, as the
     * callers join it; a currency without a rate gets no row. The rates are the same for every
     * org, so orgId and byOrg change nothing.
     */
    public static DataSet getExChangeDataSet(List<Long> srcCurrencyIds, Long tarCurrencyId, Long orgId, Date date,
            boolean byOrg) {
        List<Object[]> rows = new ArrayList<>();
        for (Long srcCurrencyId : new LinkedHashSet<>(srcCurrencyIds)) {
            BigDecimal rate = getExchangeRate(srcCurrencyId, tarCurrencyId, orgId, date);
            if (rate != null) {
                rows.add(new Object[]{srcCurrencyId, rate});
            }
        }
        RowMeta meta = new RowMeta(new String[]{"tarcurrency", "rate"},
                new DataType[]{DataType.forClass(Long.class), DataType.forClass(BigDecimal.class)});
        return new MemoryDataSet(meta, rows);
    }
}
