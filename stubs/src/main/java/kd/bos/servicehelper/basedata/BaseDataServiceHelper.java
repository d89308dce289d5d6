// Stand-in for the host platform: base data lookups.
package kd.bos.servicehelper.basedata;

import java.util.Map;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** Accounting info of an org, e.g. key "baseCurrencyID". */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getBaseAccountingInfo not yet");
    }
}
