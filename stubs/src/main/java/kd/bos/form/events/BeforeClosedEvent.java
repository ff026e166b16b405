// Stand-in for the host platform: the event before a form closes; a cancel keeps it open.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object view) {
        super(view);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
