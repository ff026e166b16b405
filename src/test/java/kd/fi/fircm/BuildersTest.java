/*
 * Tests two builders against a fircm form opened fresh before each test. The first test covers
 * LogBuildUtil's two log-info forms and the fields they fill from the login, the view's app and
 * the arguments. The second covers MetadataUtil.getBillRule: the modal property-tree form it
 * opens, the custom parameters it passes, and the close callback it chooses for each field key.
 */
package kd.fi.fircm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.fi.fircm.common.util.LogBuildUtil;
import kd.fi.fircm.formplugin.util.MetadataUtil;

class BuildersTest {
    private Host.View view;

    @BeforeEach
    void setUp() {
        Host.reset();
        // User id 7 is the user the log infos must report.
        Host.login(7L, "admin", 3L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fircm_taskcredit");
        parameter.setAppId("fircm");
        view = Host.open(parameter);
    }

    @Test
    void logInfosNameTheUserAppObjectOrgClientAndOperation() {
        AppLogInfo info = LogBuildUtil.buildLogInfo(view, "删除信用等级", 3L, "task_creditlevel", "删除");
        assertEquals(Long.valueOf(7L), info.getUserID());
        assertEquals("1FIRCM00APP0", info.getBizAppID());
        assertEquals("task_creditlevel", info.getBizObjID());
        assertEquals(Long.valueOf(3L), info.getOrgID());
        assertNotNull(info.getOpTime());
        assertEquals("127.0.0.1", info.getClientIP());
        assertEquals("删除", info.getOpName());
        assertEquals("删除信用等级", info.getOpDescription());

        // Switching to an app id the host does not know makes the app field a single space, not
        // null or empty.
        view.parameter.setAppId("nosuchapp");
        // The multilingual name and description come back as their plain text, and the client type
        // comes back as web.
        OpLogAppInfo opInfo = LogBuildUtil.buildLogInfo(view, 3L, "task_creditlevel", "delete",
                new MultiLangEnumBridge("删除", "op_0", "fi-fircm"), new MultiLangEnumBridge("删除信用等级", "op_1", "fi-fircm"));
        assertEquals(" ", opInfo.getBizAppID());
        assertEquals("delete", opInfo.getOpKey());
        assertEquals("删除", opInfo.getOpName());
        assertEquals("删除信用等级", opInfo.getOpDescription());
        assertEquals("web", opInfo.getClientType());
    }

    @Test
    void theBillRuleTreeOpensModalWithACallBackPerKey() {
        // A bare anonymous plugin is enough to own the close callbacks.
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        // Each call opens a new child, which is read through view.child() right after the call.
        // The entity key and the field configuration travel to it as custom parameters.
        MetadataUtil.getBillRule("bos_samplebill", "报销单", "sourcefieldname", plugin, view, "cfg");
        FormShowParameter shown = view.child().parameter;
        assertEquals("task_proptree", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("bos_samplebill", shown.getCustomParam("entityKey"));
        assertEquals("cfg", shown.getCustomParam("fieldconfiguration"));
        assertEquals("sourcefieldnametree", shown.getCloseCallBack().getActionId());
        // The action id depends only on the key: sourcefieldname gets its own name plus tree,
        // fieldname gets propertyTree, and any other key gets no callback at all.
        MetadataUtil.getBillRule("bos_samplebill", "报销单", "fieldname", plugin, view, "cfg");
        assertEquals("propertyTree", view.child().parameter.getCloseCallBack().getActionId());
        MetadataUtil.getBillRule("bos_samplebill", "报销单", "other", plugin, view, "cfg");
        assertNull(view.child().parameter.getCloseCallBack());
    }
}
