/*
 * Checks the credit setting bill as it is created from its list. A new bill's creating
 * organization follows the list's use-org filter and, without that filter, is the login
 * organization. Its control strategy is "5". Save and submit both refuse an entry that repeats a
 * credit level.
 */
package kd.fi.fircm.formplugin.operationmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.fi.fircm.Seed;

class CreditSettingPluginTest {
    private long org;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Seed.org("C01", null);
        Host.login(7L, "admin", org);
    }

    @Test
    void newFromTheListGetsTheFilteredOrgAndTheGlobalSharedStrategy() {
        long other = Seed.org("C02", null);
        Host.View list = Host.open("fircm_creditsetting_list");
        Host.invoke(list, "new");
        Host.View bill = list.child();
        assertEquals(org, ((DynamicObject) bill.getModel().getValue("createorg")).getLong("id"));
        assertEquals("5", bill.getModel().getValue("ctrlstrategy"));

        // Filtering the list to the other organization's id makes the next new bill take that
        // organization.
        list.getControlFilters().setFilter("useorg.id", Collections.singletonList(other));
        Host.invoke(list, "new");
        assertEquals(other, ((DynamicObject) list.child().getModel().getValue("createorg")).getLong("id"));
    }

    @Test
    void saveAndSubmitRefuseARepeatedLevel() {
        long a = Seed.level("A", "优", 50, 100, true, 80);
        long b = Seed.level("B", "良", 0, 50, false, 30);
        Host.View list = Host.open("fircm_creditsetting_list");
        Host.invoke(list, "new");
        Host.View bill = list.child();
        // addRow is an argument, so it runs before setValue, and each pass fills the row it has
        // just added; rows 0 and 1 both get A.
        for (long level : new long[]{a, a}) {
            Host.setValue(bill, "creditlevel", level, Host.addRow(bill, "entryentity"));
        }
        // Both operations are expected to return null while A repeats, and changing row 1 to B
        // lets submit return a result.
        assertNull(Host.invoke(bill, "save"));
        assertNull(Host.invoke(bill, "submit"));
        assertEquals("tip: 权益设置中信用等级项不可重复。", bill.last());
        Host.setValue(bill, "creditlevel", b, 1);
        assertNotNull(Host.invoke(bill, "submit"));
    }
}
