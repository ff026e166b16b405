// Stand-in for the host platform: a grid showing an entry's rows.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();

    public AbstractGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
