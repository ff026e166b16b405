// Stand-in for the host platform: a query condition on a property path, joined with and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{" AND ", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{" OR ", other});
        return this;
    }

    /** The condition as SQL with parameters; column gives the SQL column of a property path. */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = condition(column.apply(property), params);
        for (Object[] nest : nests) {
            sql = "(" + sql + nest[0] + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String condition(String col, List<Object> params) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            StringJoiner marks = new StringJoiner(",", col + ("in".equals(cp) ? " IN (" : " NOT IN ("), ")");
            for (Object v : values) {
                marks.add("?");
                params.add(v);
            }
            return marks.toString();
        }
        if (value == null) {
            return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value);
        switch (cp) {
            case "!=":
            case "<>":
                return col + " IS DISTINCT FROM ?";
            case "like":
                return col + " LIKE ?";
            default:
                return col + " " + cp + " ?";
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
