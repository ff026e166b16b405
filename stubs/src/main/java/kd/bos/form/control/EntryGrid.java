// Stand-in for the host platform: an entry grid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }
}
