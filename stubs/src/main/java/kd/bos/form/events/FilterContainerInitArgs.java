// Stand-in for the host platform: a list's filter panel is built; its columns may be changed.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
