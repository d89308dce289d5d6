/*
 * Turns a short service name into a service object. A static block fills a map from lookup names
 * to fully qualified class names once, at class load. getService looks up the name there and
 * passes the class name to TypesContainer.getOrRegisterSingletonInstance.
 */
package kd.tmc.gm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Keys are the exact, case-sensitive names callers pass to getService, so adding a service
     * needs only one more put in the static block.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        //开证申请单服务
        serviceMap.put("BeneficiaryUpgradeService", "kd.tmc.gm.business.opservice.letterofguaapply.BeneficiaryUpgradeService");
        //保函协议单服务
        serviceMap.put("GuaranteeUpgradeService", "kd.tmc.gm.business.opservice.contract.GuaranteeUpgradeService");
        //保函出账回写服务
        serviceMap.put("letterGuaPayService", "kd.tmc.gm.service.LetterGuaranteeWriteBackPayService");
        //保函额度单
        serviceMap.put("GuaranteeQuotaUpgradeService", "kd.tmc.gm.business.opservice.quota.GuaranteeQuotaUpgradeService");
        //保函协议占用单
        serviceMap.put("GuaranteeUseUpgradeService", "kd.tmc.gm.business.opservice.contract.GuaranteeUseUpgradeService");



    }

    public static Object getService(String serviceName){
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // A null or unmapped name ends here, since no null key is ever stored; the localized
            // pattern gets the requested name through its %s.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "tmc-gm-servicehelper",new Object[0]), serviceName));
        }
        // The result is typed Object, so callers must cast it to the type they expect.
        return TypesContainer.getOrRegisterSingletonInstance(className);

    }
}
