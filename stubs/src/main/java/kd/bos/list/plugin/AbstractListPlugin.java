// Stand-in for the host platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ControlFilters getControlFilters() {
        return ((IListView) getView()).getControlFilters();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }
}
