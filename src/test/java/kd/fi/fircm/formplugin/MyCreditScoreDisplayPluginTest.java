/*
 * Exercises the "my credit score" page. It shows the points missing to the next level, fills a
 * gauge with the current level and score, opens the equities of the shown level, and handles the
 * cases of top level, no equities and no credit file. It also checks that the attention-point form
 * fills its rich-text editor from a custom parameter. setUp logs in U1 and seeds level A (80 to
 * 100) and level B (50 to 80).
 */
package kd.fi.fircm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.GaugeChart;
import kd.bos.form.chart.GaugeSeries;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.fi.fircm.Seed;

class MyCreditScoreDisplayPluginTest {
    private long org;
    private long user;
    private long top;
    private long middle;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Seed.org("C01", null);
        user = Seed.user("U1", true, org, null);
        Host.login(user, "U1", org);
        top = Seed.level("A", "优", 80, 100, false, 90);
        // B is the default level; C01 serves as both department and company for the files seeded
        // below.
        middle = Seed.level("B", "良", 50, 80, true, 60);
    }

    /**
     * Reads the text of a label control on the view.
     */
    private static String label(Host.View view, String key) {
        return view.<Label>getControl(key).getText();
    }

    @Test
    void theScorePageShowsTheNextLevelAndItsEquities() {
        // A score of 62 falls in B (50 to 80). The next level starts at 80, and 80 - 62 = 18,
        // hence "还差18分可升级为" (18 points short of upgrading to) followed by A's name.
        Seed.creditFile(user, org, org, middle, 62);
        // An enabled setting in status C for the org, with two equity rows for level A, entered in
        // the order the popup keeps.
        DynamicObject setting = Seed.object("my_creditsetting", "number", "S1", "createorg", org, "enable", "1", "status", "C");
        for (String remark : new String[]{"免审", "优先处理"}) {
            DynamicObject row = new DynamicObject(setting.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            row.set("equitylevel", top);
            row.set("equityremark", remark);
            setting.getDynamicObjectCollection("entryentity").add(row);
        }
        Seed.save(setting);

        Host.View view = Host.open("fircm_mycreditscore");
        assertEquals("还差18分可升级为", label(view, "labelap_score"));
        assertEquals("优", label(view, "labelap_level"));
        GaugeSeries gauge = view.<GaugeChart>getControl("gaugechartap").getSeries("gauge");
        // The gauge runs from B's lower bound, 50, to 100, which is A's upper bound. It shows B's
        // name and the score 62.
        assertEquals(50, gauge.getPropValue("min"));
        assertEquals(100, gauge.getPropValue("max"));
        assertEquals("良", gauge.getData()[0].getName());
        assertEquals(0, new BigDecimal(62).compareTo((BigDecimal) gauge.getData()[0].getValue()));

        // Clicking the level label opens the equities of the level named on it, titled "优的权益"
        // (equities of 优).
        Host.click(view, "labelap_level");
        Host.View remarks = view.child();
        assertEquals("优的权益", remarks.parameter.getCaption());
        assertEquals(2, remarks.getModel().getEntryRowCount("entryentity"));
        assertEquals("优先处理", remarks.getModel().getValue("equityremark", 1));
    }

    @Test
    void theTopLevelIsReachedAndNoEquitiesGiveATip() {
        // A score of 95 is already in the top level, so "已达到最大信用等级" (highest level reached)
        // replaces the point gap and the label keeps A's name.
        Seed.creditFile(user, org, org, top, 95);
        Host.View view = Host.open("fircm_mycreditscore");
        assertEquals("已达到最大信用等级", label(view, "labelap_score"));
        assertEquals("优", label(view, "labelap_level"));
        Host.click(view, "labelap_level");
        // With no setting saved, clicking gives the "no equities configured" tip and opens
        // nothing.
        assertEquals("tip: 未配置信用等级权益，请联系管理员。", view.last());
        assertTrue(view.children.isEmpty());
    }

    @Test
    void withoutACreditFileThePanelIsHidden() {
        // Levels exist but U1 has no credit file, so the tip appears and the display panel is
        // hidden.
        Host.View view = Host.open("fircm_mycreditscore");
        assertEquals("tip: 未配置信用等级，请联系管理员。", view.last());
        assertTrue(view.hidden.contains("flexpanelap_display"));
    }

    @Test
    void theAttentionPointFillsTheEditor() {
        // The attention point travels as HTML in the attentionPoint custom parameter and lands
        // unchanged in the editor.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fircm_attentionpoint");
        parameter.setCustomParam("attentionPoint", "<p>按时上传影像</p>");
        Host.View view = Host.open(parameter);
        assertEquals("<p>按时上传影像</p>", view.<RichTextEditor>getControl("richtexteditorap").getText());
    }
}
