// Replacement for the framework layer: base currencies and exchange rates.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public final class TmcBusinessBaseHelper {

    private TmcBusinessBaseHelper() {
    }

    public static DynamicObject getBaseCurrency(Long orgId) {
        throw new UnsupportedOperationException("TmcBusinessBaseHelper.getBaseCurrency not yet");
    }

    /** The rate from the source to the target currency on the date, or null when none is found. */
    public static BigDecimal getExchangeRate(Long srcCurrencyId, Long tarCurrencyId, Long orgId, Date date) {
        throw new UnsupportedOperationException("TmcBusinessBaseHelper.getExchangeRate not yet");
    }

    /** Rows (tarcurrency, rate): tarcurrency holds the source currency id of each rate. */
    public static DataSet getExChangeDataSet(List<Long> srcCurrencyIds, Long tarCurrencyId, Long orgId, Date date,
            boolean byOrg) {
        throw new UnsupportedOperationException("TmcBusinessBaseHelper.getExChangeDataSet not yet");
    }
}
