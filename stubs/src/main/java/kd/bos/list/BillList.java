// Stand-in for the host platform: a list of an entity's rows, with selection, filters and hyperlinks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final String entity;
    private final Runnable loader;
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FilterParameter clientQueryFilterParameter = new FilterParameter(new ArrayList<QFilter>(), null);
    private FilterParameter queryFilterParameter = new FilterParameter(new ArrayList<QFilter>(), null);
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    /** A list of the entity; the loader reloads its rows. */
    public BillList(String key, String entity, Runnable loader) {
        super(key);
        this.entity = entity;
        this.loader = loader;
    }

    public String getEntity() {
        return entity;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /**
     * refresh only runs the loader given to the constructor, unlike the platform's list, which
     * reloads its own rows when refreshed.
     */
    public void refresh() {
        loader.run();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter parameter) {
        this.clientQueryFilterParameter = parameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter parameter) {
        this.queryFilterParameter = parameter;
    }
}
