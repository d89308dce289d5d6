// Replacement for the framework layer: base of the plug-ins that import bills from rows of data.
package kd.tmc.fbp.opplugin.sysimport;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

public abstract class AbstractTmcImportPlugin {

    /**
     * Host entry: validates each row (validate throws to reject it), stores the accepted rows as
     * bills of the entity, then calls afterImportData with their ids. Returns the stored ids.
     */
    public List<Object> importData(String entityName, List<Map<String, Object>> rows) {
        throw new UnsupportedOperationException("AbstractTmcImportPlugin.importData not yet");
    }

    public abstract void validate(Map<String, Object> data);

    public abstract void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importLogs);
}
