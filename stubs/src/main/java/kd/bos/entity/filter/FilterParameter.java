// Stand-in for the host platform: filters (and an order) for a list.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    /**
     * This stub drops the order; the platform's keeps it.
     */
    public FilterParameter(QFilter filter, String orderBy) {
        qFilters.add(filter);
    }

    public FilterParameter(List<QFilter> filters, String orderBy) {
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
