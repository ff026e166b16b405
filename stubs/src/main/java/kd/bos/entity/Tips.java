// Stand-in for the host platform: a control's tip text.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
