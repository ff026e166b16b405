// Stand-in for the host platform: a text field, whose button can be clicked and whose cells can be locked per row.
package kd.bos.form.field;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    private final Set<String> lockedCells = new HashSet<>();

    public TextEdit(String key) {
        super(key);
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }

    public void setEnable(String key, boolean enable, int row) {
        if (enable) {
            lockedCells.remove(key + "#" + row);
        } else {
            lockedCells.add(key + "#" + row);
        }
    }

    public boolean isEnable(String key, int row) {
        return !lockedCells.contains(key + "#" + row);
    }
}
