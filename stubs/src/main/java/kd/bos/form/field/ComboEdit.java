// Stand-in for the host platform: a combo field whose options may be set at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }
}
