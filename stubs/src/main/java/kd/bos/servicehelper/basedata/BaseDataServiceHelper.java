// Stand-in for the host platform: base data lookups on the store.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    // Account type of an org's main book (bd_bookstype.accounttype).
    private static final String MAIN_BOOK = "1";

    private BaseDataServiceHelper() {
    }

    /** Accounting info of an org from its main account book: key "baseCurrencyID". Empty when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>(4);
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency.id",
                new QFilter[]{new QFilter("org.id", "=", orgId), new QFilter("bookstype.accounttype", "=", MAIN_BOOK)});
        if (book != null && book.getLong("basecurrency.id") != 0L) {
            info.put("baseCurrencyID", book.getLong("basecurrency.id"));
        }
        return info;
    }
}
