/*
 * Checks the deduction rule forms. The edit form's dialog sets a rule either as a score to
 * subtract or as a level to drop to. Import requires the flag and then the value that matches it.
 * Enabled rules are assigned to enabled credit arguments of a bill form once, and the assignments
 * can be queried. The list's new button depends on the selected tree node. Each test starts from a
 * reset host, a login and one level, B (良), whose range of 0 to 100 bounds the deduction.
 */
package kd.fi.fircm.formplugin.subscorerule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fircm.Seed;

class SubScoreRulePluginTest {
    private long level;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(7L, "admin", 0L);
        level = Seed.level("B", "良", 0, 100, true, 60);
    }

    @Test
    void aRuleIsSetInTheDialogByScoreOrByLevel() {
        Host.View list = Seed.behindGate("fircm_subscorerule_list");
        Host.invoke(list, "new");
        Host.View edit = list.child();
        // Clicking the subscorestr field opens the deduction dialog as a child of the edit view.
        Host.click(edit, "subscorestr");
        Host.View dialog = edit.child();
        assertEquals("信用扣分设置", dialog.title);
        // A score of 5 yields the text "减 5 分" and leaves flag false, which is the score mode.
        Host.setValue(dialog, "subscore", 5);
        Host.click(dialog, "btnok");
        assertEquals("减 5 分", edit.getModel().getValue("subscorestr"));
        assertEquals(false, edit.getModel().getValue("flag"));

        Host.click(edit, "subscorestr");
        dialog = edit.child();
        // Ticking the level option clears the score option and disables the score field. OK
        // without a level is refused, and the dialog stays open.
        Host.setValue(dialog, "checkbox_sub2", true);
        assertEquals(false, dialog.getModel().getValue("checkbox_sub"));
        assertTrue(dialog.disabled.contains("subscore"));
        Host.click(dialog, "btnok");
        assertEquals("tip: 信用等级不允许为空。", dialog.last());
        // With level B chosen, the text names the level and flag turns true.
        Host.setValue(dialog, "levelend_sub", level);
        Host.click(dialog, "btnok");
        assertEquals("减分至 良", edit.getModel().getValue("subscorestr"));
        assertEquals(true, edit.getModel().getValue("flag"));

        Host.setValue(edit, "number", "R1");
        // A successful save closes the edit view and reports success to the list; the stored rule
        // keeps B's key as its sublevel.
        Host.invoke(edit, "save");
        assertTrue(edit.closed);
        assertEquals("success: 保存成功。", list.last());
        assertEquals(level, QueryServiceHelper.queryOne("fircm_subscorerule", "sublevel", null).getLong("sublevel"));
    }

    @Test
    void theDialogRefusesADeductionAboveTheRangeMax() {
        Host.View edit = Host.open("fircm_subscorerule");
        Host.click(edit, "subscorestr");
        // 101 is one above B's upper bound of 100, which caps the deduction.
        Host.setValue(edit.child(), "subscore", 101);
        Host.click(edit.child(), "btnok");
        assertEquals("tip: 减分值的范围为[0, 100]。", edit.child().last());
    }

    @Test
    void importNeedsTheFlagAndThenALevelOrAScore() {
        Host.View edit = Host.open("fircm_subscorerule");
        Map<String, Object> row = new HashMap<>();
        row.put("number", "R1");
        // Each failed import returns false with a message. First the flag is missing; with flag
        // true, a level name alone is refused because the code is absent; with flag false, the
        // score is missing. Adding a score of 3 makes the import succeed and the score is stored.
        assertFalse(Host.importData(edit, row));
        assertEquals("error: 是：降级，否：减分不能为空", edit.last());
        row.put("flag", true);
        row.put("sublevel.name", "良");
        assertFalse(Host.importData(edit, row));
        assertEquals("error: 减分至信用等级.编码不能为空", edit.last());
        row.put("flag", false);
        assertFalse(Host.importData(edit, row));
        assertEquals("error: 减分不能为空", edit.last());
        row.put("subscore", new BigDecimal(3));
        assertTrue(Host.importData(edit, row));
        assertEquals(3, QueryServiceHelper.queryOne("fircm_subscorerule", "subscore", null).getInt("subscore"));
    }

    @Test
    void enabledRulesAreDistributedToCreditArgBillsOnceAndQueried() {
        DynamicObject bill = Seed.object("bos_entityobject", "number", "bos_samplebill", "name", "报销单");
        // The form record is keyed by its number as text, which is the value the credit arguments
        // put in bizbill.
        bill.set("id", "bos_samplebill");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // A1 is enabled and A2 disabled; R1 is enabled and R2 disabled.
        Seed.save(Seed.object("fircm_creditarg", "number", "A1", "bizbill", "bos_samplebill", "enable", "1"));
        Seed.save(Seed.object("fircm_creditarg", "number", "A2", "bizbill", "bos_samplebill", "enable", "0"));
        long rule = Seed.save(Seed.object("fircm_subscorerule", "number", "R1", "enable", "1"));
        Seed.save(Seed.object("fircm_subscorerule", "number", "R2", "enable", "0"));
        Host.View list = Seed.behindGate("fircm_subscorerule_list");

        // Selecting both rules includes the disabled R2, so the assignment is refused.
        Host.selectRows(list, "billlistap", 0, 1);
        Host.invoke(list, "distribute");
        assertEquals("tip: 所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。", list.last());
        // R1 is assigned twice. Each time the dialog lists only A1, the enabled argument, under
        // the form's name, and both rounds report success. Yet only one query row is expected
        // afterwards, so the repeat adds nothing.
        for (int i = 0; i < 2; i++) {
            Host.selectRows(list, "billlistap", 0);
            Host.invoke(list, "distribute");
            Host.View dialog = list.child();
            assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
            assertEquals("报销单", dialog.getModel().getValue("taskbillname", 0));
            Host.selectRows(dialog, "entryentity", 0);
            Host.click(dialog, "btnok");
            assertEquals("success: 关联单据成功！", list.last());
        }
        assertEquals(1, QueryServiceHelper.query("fircm_subscoredisquery", "id", null).size());

        // The query list opens as a child view on fircm_subscoredisquery, and its row points back
        // to R1 by id.
        Host.invoke(list, "disquery");
        ListShowParameter query = (ListShowParameter) list.child().parameter;
        assertEquals("fircm_subscoredisquery", query.getBillFormId());
        assertEquals(rule, list.child().rows("billlistap").get(0).getLong("subscoreruleid"));
    }

    @Test
    void theNewButtonIsOnlyForTheTreeRootAndTheListIsGated() {
        Host.View list = Seed.behindGate("fircm_subscorerule_list");
        // Node 7 disables btnnew and node 0 enables it again; the list opened without
        // Seed.behindGate carries a refusal.
        Host.clickNode(list, "7");
        assertTrue(list.disabled.contains("btnnew"));
        Host.clickNode(list, "0");
        assertFalse(list.disabled.contains("btnnew"));
        assertNotNull(Host.open("fircm_subscorerule_list").refusal);
    }
}
