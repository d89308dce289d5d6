// Replacement for the framework layer: base of the plug-ins that import bills from rows of data.
package kd.tmc.fbp.opplugin.sysimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractTmcImportPlugin {

    /**
     * Host entry: each row in turn is validated (validate throws to refuse it) and stored as a new
     * bill of the entity; a refused row is logged and not stored. afterImportData then gets the
     * ids of the stored bills. Row keys are field names; a base-data field takes the id.
     */
    public List<Object> importData(String entityName, List<Map<String, Object>> rows, ImportLogger logger) {
        List<Object> pkIds = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            try {
                validate(rows.get(i));
                DynamicObject[] saved = SaveServiceHelper.save(new DynamicObject[]{newBill(entityName, rows.get(i))});
                pkIds.add(saved[0].getPkValue());
            } catch (KDBizException e) {
                logger.log(i, e.getMessage());
            }
        }
        if (!pkIds.isEmpty()) {
            afterImportData(pkIds, logger.getLogs());
        }
        return pkIds;
    }

    private static DynamicObject newBill(String entityName, Map<String, Object> row) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (Map.Entry<String, Object> field : row.entrySet()) {
            IDataEntityProperty property = bill.getDataEntityType().getProperties().get(field.getKey());
            if (property == null) {
                throw new KDBizException(entityName + " has no field " + field.getKey());
            }
            Object value = field.getValue();
            if (value != null && DynamicObject.class.equals(property.getPropertyType())) {
                DynamicObject[] refs = BusinessDataServiceHelper.load(new Object[]{value},
                        ((DynamicProperty) property).getItemType());
                if (refs.length == 0) {
                    throw new KDBizException(field.getKey() + ": no " + ((DynamicProperty) property).getItemType().getName()
                            + " with id " + value);
                }
                value = refs[0];
            }
            bill.set(field.getKey(), value);
        }
        return bill;
    }

    public abstract void validate(Map<String, Object> data);

    public abstract void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importLogs);
}
