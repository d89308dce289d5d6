// Replacement for the framework layer: running a bill operation (save, submit, audit, ...) by key.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationRunner;

public final class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] objs,
            OperateOption option) {
        return OperationRunner.execute(operateKey, entityName, objs, option);
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] pkIds,
            OperateOption option) {
        return OperationRunner.execute(operateKey, entityName, pkIds, option);
    }
}
