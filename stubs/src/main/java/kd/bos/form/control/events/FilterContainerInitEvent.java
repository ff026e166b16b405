// Stand-in for the host platform: a filter panel is built; its columns may be changed.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private final List<FilterColumn> schemeFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> schemeFilterColumns, List<FilterColumn> fastFilterColumns) {
        this.schemeFilterColumns = schemeFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
