/*
 * Exercises the credit argument form and its list. Choosing a business bill fills the applicant
 * combo with that bill's user fields. Saving stores the chosen field's name and adds
 * AuditBonusStrategyPlugin to the bill's workflow plugins while enabled, or removes it when
 * disabled. Deleting from the list is refused while a distributed-score query row names the bill.
 * setUp registers the sample bill as an entity object.
 */
package kd.fi.fircm.formplugin.creditarg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.fircm.Seed;
import kd.fi.fircm.formplugin.workflow.AuditBonusStrategyPlugin;

class CreditArgPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(7L, "admin", 0L);
        DynamicObject bill = Seed.object("bos_entityobject", "number", "bos_samplebill", "name", "报销单");
        // The id is set to the form number because the tests select the bill by that string in
        // bizbill.
        bill.set("id", "bos_samplebill");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Fills and saves a new argument for the sample bill with applicant field applier and the
     * given enable flag.
     */
    private static Host.View saveArg(String number, String enable) {
        Host.View view = Host.open("fircm_creditarg");
        Host.setValue(view, "number", number);
        Host.setValue(view, "bizbill", "bos_samplebill");
        Host.setValue(view, "appobj", "applier");
        Host.setValue(view, "enable", enable);
        Host.invoke(view, "save");
        return view;
    }

    @Test
    void choosingABillOffersItsUserFieldsAndSavingSyncsTheWorkflow() {
        Host.View view = saveArg("A1", "1");
        List<String> options = view.<ComboEdit>getControl("appobj").getComboItems().stream()
                .map(item -> item.getValue() + "=" + item.getCaption().getLocaleValue()).collect(Collectors.toList());
        // The combo lists creator before applier, each with its caption, and saving stores "申请人"
        // (applicant) as appobjname.
        assertEquals(java.util.Arrays.asList("creator=创建人", "applier=申请人"), options);
        assertEquals("申请人", QueryServiceHelper.queryOne("fircm_creditarg", "appobjname", null).getString("appobjname"));
        assertEquals(Collections.singletonList(AuditBonusStrategyPlugin.class.getName()), WorkflowServiceHelper.getPlugins("bos_samplebill"));

        // Saving again with enable 0 removes the workflow plugin.
        Host.setValue(view, "enable", "0");
        Host.invoke(view, "save");
        assertTrue(WorkflowServiceHelper.getPlugins("bos_samplebill").isEmpty());
    }

    @Test
    void argsAreNotDeletedWhileADistributedRuleNamesTheirBill() {
        saveArg("A1", "1");
        saveArg("A2", "0");
        // This row references the bill through taskbillid, which blocks deleting both A1 (enabled)
        // and A2 (disabled).
        Seed.save(Seed.object("fircm_subscoredisquery", "taskbillid", "bos_samplebill", "subscoreruleid", 5L));
        Host.View list = Seed.behindGate("fircm_creditarg_list");
        Host.selectRows(list, "billlistap", 0, 1);
        // invoke returns null when the delete is refused, and the tip names the bill and the
        // referencing field.
        assertNull(Host.invoke(list, "delete"));
        assertEquals("tip: bos_samplebill：存在引用不能被删除，“关联单据查询”的字段“业务单据”引用了此资料数据。", list.last());

        kd.bos.db.DB.update("DELETE FROM t_fircm_subscoredisquery", new Object[0]);
        // Once the reference is gone, the delete succeeds and the list is empty.
        assertNotNull(Host.invoke(list, "delete"));
        assertTrue(list.rows("billlistap").isEmpty());
        // Opening the list directly is refused, which is why the tests above reach it through
        // Seed.behindGate.
        assertNotNull(Host.open("fircm_creditarg_list").refusal);
    }
}
