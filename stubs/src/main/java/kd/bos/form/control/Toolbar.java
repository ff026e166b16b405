// Stand-in for the host platform: a toolbar (menu bar) with items.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
