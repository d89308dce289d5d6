/*
 * Checks ServiceFactory.getService by name. Registered names give instances of their classes, and
 * a repeated lookup gives the same instance. LetterGuaPayService, which differs from
 * letterGuaPayService only in the case of its first letter, fails with a message holding that
 * name. GuaranteeQuotaUpgradeService and BeneficiaryUpgradeService fail with messages naming full
 * class names in gm opservice packages.
 */
package kd.tmc.gm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.gm.business.opservice.contract.GuaranteeUpgradeService;
import kd.tmc.gm.business.opservice.contract.GuaranteeUseUpgradeService;
import kd.tmc.gm.service.LetterGuaranteeWriteBackPayService;

class ServiceFactoryTest {

    @Test
    void registeredNamesGiveOneInstanceEach() {
        Object upgrade = ServiceFactory.getService("GuaranteeUpgradeService");
        assertTrue(upgrade instanceof GuaranteeUpgradeService);
        // assertSame, not assertEquals: the second lookup must return the very object of the
        // first.
        assertSame(upgrade, ServiceFactory.getService("GuaranteeUpgradeService"));
        assertTrue(ServiceFactory.getService("GuaranteeUseUpgradeService") instanceof GuaranteeUseUpgradeService);
        assertTrue(ServiceFactory.getService("letterGuaPayService") instanceof LetterGuaranteeWriteBackPayService);
    }

    @Test
    void unknownOrUnwrittenServicesFailNamingThem() {
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("LetterGuaPayService"));
        assertTrue(unknown.getMessage().contains("LetterGuaPayService"));
        RuntimeException missing = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("GuaranteeQuotaUpgradeService"));
        assertTrue(missing.getMessage().contains("kd.tmc.gm.business.opservice.quota.GuaranteeQuotaUpgradeService"));
        missing = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("BeneficiaryUpgradeService"));
        assertTrue(missing.getMessage().contains("kd.tmc.gm.business.opservice.letterofguaapply.BeneficiaryUpgradeService"));
    }
}
