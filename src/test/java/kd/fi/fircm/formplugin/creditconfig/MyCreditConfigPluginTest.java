/*
 * Exercises the "my credit" setting form and its list. Saving stores the rich-text attention point
 * and status C. Each org may have only one enabled setting, and the list refuses new, copy and
 * enable when that rule would be broken. Save needs at least one equity row with both a level and
 * a remark. The list opened directly is refused, so list tests go through Seed.behindGate. setUp
 * logs in under org C01 and seeds one level.
 */
package kd.fi.fircm.formplugin.creditconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.Seed;

class MyCreditConfigPluginTest {
    private long org;
    private long level;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Seed.org("C01", null);
        Host.login(7L, "admin", org);
        level = Seed.level("A", "优", 0, 100, true, 80);
    }

    /**
     * Fills only the number and the org; the tests add equity rows themselves.
     */
    private Host.View newSetting(String number) {
        Host.View view = Host.open("my_creditsetting");
        Host.setValue(view, "number", number);
        Host.setValue(view, "createorg", org);
        return view;
    }

    @Test
    void aSettingIsSavedWithItsAttentionPointAndAnOrgKeepsOneEnabledSetting() {
        Host.View view = newSetting("S1");
        int row = Host.addRow(view, "entryentity");
        Host.setValue(view, "equitylevel", level, row);
        Host.setValue(view, "equityremark", "免审", row);
        Host.setValue(view, "enable", "1");
        // The attention point is set on the editor control, not the model, yet saving stores it in
        // attentionpoint.
        view.<RichTextEditor>getControl("richtexteditorap").setText("<p>注意</p>");
        assertNotNull(Host.invoke(view, "save"));
        DynamicObject saved = QueryServiceHelper.queryOne("my_creditsetting", "attentionpoint,status", null);
        assertEquals("<p>注意</p>", saved.getString("attentionpoint"));
        assertEquals("C", saved.getString("status"));

        // S2 is saved for the same org without setting enable, and the save is still refused
        // because C01 already has enabled S1.
        view = newSetting("S2");
        row = Host.addRow(view, "entryentity");
        Host.setValue(view, "equitylevel", level, row);
        Host.setValue(view, "equityremark", "优先", row);
        assertNull(Host.invoke(view, "save"));
        assertEquals("tip: C01已经创建可用状态的我的信用配置。", view.last());
    }

    @Test
    void saveNeedsRowsWithLevelAndRemark() {
        Host.View view = newSetting("S1");
        // The checks run in order: no rows, then row 1's level, then row 1's remark. Rows count
        // from 1.
        assertNull(Host.invoke(view, "save"));
        assertEquals("tip: 请填写信用等级与权益说明。", view.last());
        int row = Host.addRow(view, "entryentity");
        Host.setValue(view, "equityremark", "免审", row);
        assertNull(Host.invoke(view, "save"));
        assertEquals("tip: 请填写单据体第1行的信用等级。", view.last());
        Host.setValue(view, "equitylevel", level, row);
        Host.setValue(view, "equityremark", null, row);
        assertNull(Host.invoke(view, "save"));
        assertEquals("tip: 请填写单据体第1行的权益说明。", view.last());
    }

    @Test
    void theListRefusesNewCopyAndEnableWhileTheOrgHasAnEnabledSetting() {
        Host.View list = Seed.behindGate("my_creditsetting_list");
        // With no setting stored, new opens the setting form.
        Host.invoke(list, "new");
        assertEquals("my_creditsetting", list.child().parameter.getFormId());

        long other = Seed.org("C02", null);
        Seed.save(Seed.object("my_creditsetting", "number", "S1", "createorg", org, "enable", "1"));
        Seed.save(Seed.object("my_creditsetting", "number", "S2", "createorg", other, "enable", "0"));
        Host.invoke(list, "refresh");
        // Once C01 has enabled S1, copy is refused with the org-level tip.
        assertNull(Host.invoke(list, "copy"));
        assertEquals("tip: 该组织已存在可用的我的信用配置。", list.last());

        // Enabling two rows at once is refused because only one setting may be enabled.
        Host.selectRows(list, "billlistap", 0, 1);
        assertNull(Host.invoke(list, "enable"));
        assertEquals("tip: 只能有一条可用的我的信用配置。", list.last());

        // Filtered to C02, which has no enabled setting, enabling S2 succeeds and is stored as
        // "1".
        list.getControlFilters().setFilter("createorg.id", Collections.singletonList(other));
        Host.selectRows(list, "billlistap", 1);
        assertNotNull(Host.invoke(list, "enable"));
        assertEquals("1", QueryServiceHelper.queryOne("my_creditsetting", "enable", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", "S2")}).getString("enable"));
    }

    @Test
    void openingTheListIsRefusedByTheLicenceCheck() {
        assertNotNull(Host.open("my_creditsetting_list").refusal);
    }
}
