// Stand-in for the host platform: an operation log record with localized name and description.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;

    public String getOpKey() {
        return opKey;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        setOpName(opName.loadKDString());
    }

    public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
        setOpDescription(String.format(desc.loadKDString(), (Object[]) args));
    }
}
