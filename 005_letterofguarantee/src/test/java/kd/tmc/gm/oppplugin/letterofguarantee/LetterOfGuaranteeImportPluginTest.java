/*
 * Tests the guarantee letter import plugin. Rows whose bill number already exists, either in the
 * store or earlier in the same batch, are refused and logged against their row. Imported rows get
 * a business status derived from their bill status.
 */
package kd.tmc.gm.oppplugin.letterofguarantee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.gm.common.enums.BizStatusEnum;

class LetterOfGuaranteeImportPluginTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void importRefusesKnownBillNosAndSetsBizStatus() {
        // Stores a currency to reference and a letter LG-1, so the first import row clashes with
        // the store.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("name", "CNY");
        Object currencyId = SaveServiceHelper.save(new DynamicObject[]{currency})[0].getPkValue();
        DynamicObject existing = BusinessDataServiceHelper.newDynamicObject("gm_letterofguarantee");
        existing.set("billno", "LG-1");
        SaveServiceHelper.save(new DynamicObject[]{existing});

        ImportLogger logger = new ImportLogger();
        // Four rows: LG-1 already exists, LG-2 is audited with currency and amount, LG-3 is only
        // saved, and the second LG-2 repeats a number from this same batch.
        List<Object> ids = new LetterOfGuaranteeImportPlugin().importData("gm_letterofguarantee", List.of(
                Map.of("billno", "LG-1", "billstatus", "C"),
                Map.of("billno", "LG-2", "billstatus", "C", "currency", currencyId, "amount", new BigDecimal("100")),
                Map.of("billno", "LG-3", "billstatus", "A"),
                Map.of("billno", "LG-2", "billstatus", "A")), logger);

        // Two rows import, and the log uses zero-based row indexes: 0 for LG-1 and 3 for the
        // repeated LG-2.
        assertEquals(2, ids.size());
        assertEquals(2, logger.getLogs().size());
        assertEquals(0, logger.getLogs().get(0).getRowIndex());
        assertEquals("单据编号LG-1已存在，请检查", logger.getLogs().get(0).getMessage());
        assertEquals(3, logger.getLogs().get(1).getRowIndex());
        Map<String, DynamicObject> letters = new HashMap<>();
        // Reads the imported letters back by id and keys them by bill number.
        for (DynamicObject letter : QueryServiceHelper.query("gm_letterofguarantee", "billno,bizstatus,currency,amount",
                new QFilter("id", "in", ids).toArray())) {
            letters.put(letter.getString("billno"), letter);
        }
        // Audited status C gives registered, while status A gives registering; the currency id
        // survives the import.
        assertEquals(BizStatusEnum.REGISTERED.getValue(), letters.get("LG-2").getString("bizstatus"));
        assertEquals(currencyId, letters.get("LG-2").getLong("currency"));
        assertEquals(BizStatusEnum.REGISTERING.getValue(), letters.get("LG-3").getString("bizstatus"));
    }
}
