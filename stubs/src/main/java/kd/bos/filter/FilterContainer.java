// Stand-in for the host platform: a filter panel with scheme, common and fast filter columns.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Control {
    private String billFormId;
    private String entityId;
    private boolean needShareScheme = true;
    private Tips ctlTips = new Tips();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        this.needShareScheme = needShareScheme;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getInitListeners() {
        return initListeners;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public List<SearchClickListener> getSearchListeners() {
        return searchListeners;
    }
}
