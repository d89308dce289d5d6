package kd.tmc.gm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BaseDebtRegisterHelperTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void loadsRegistrationsByIdUniqueCodeAndGroup() {
        DynamicObject first = register("DR-1", "U-1", "G-1");
        register("DR-2", "U-2", "G-1");
        register("DR-3", "U-3", "G-2");

        assertEquals("DR-1", BaseDebtRegisterHelper.loadSingleDebtRegisterById((Long) first.getPkValue())
                .getString("billno"));
        assertEquals("DR-2", BaseDebtRegisterHelper.loadSingleDebtRegisterByUniqueCode("U-2").getString("billno"));
        assertEquals("DR-3", BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode("U-3").getString("billno"));
        assertNull(BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode("U-9"));
        List<String> group = Arrays.stream(BaseDebtRegisterHelper.loadDebtRegisterByGroupId("G-1"))
                .map(r -> r.getString("billno")).sorted().toList();
        assertEquals(List.of("DR-1", "DR-2"), group);
    }

    private static DynamicObject register(String billNo, String uniqueCode, String groupId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gm_debt_register");
        obj.set("billno", billNo);
        obj.set("uniquecode", uniqueCode);
        obj.set("groupid", groupId);
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
