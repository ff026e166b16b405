// Stand-in for the host platform: ORM queries on the H2 database. Filters become SQL with
// parameters; a dotted path joins the referenced entity's table or the entry's table.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy);
    }

    /** Flat rows keyed by the selected path, or by its alias ("user.id userid"). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entity));
        DynamicObjectType flat = new DynamicObjectType(entity, null, "long");
        StringJoiner cols = new StringJoiner(", ");
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String key = parts[parts.length - 1];
            cols.add(sql.column(parts[0]));
            Property p = sql.last;
            String kind = p.isRef() ? EntityMetadataCache.getDataEntityType(p.ref).pkType : "multilang".equals(p.type) ? "text" : p.type;
            flat.props.put(key, new Property(key, kind, null, null, null));
        }
        List<Object> params = new ArrayList<>();
        String rest = sql.rest(filters, orderBy, params);
        DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
        for (Object[] row : DB.query("SELECT " + cols + rest, params.toArray())) {
            DynamicObject obj = new DynamicObject(flat);
            int i = 0;
            for (String key : flat.props.keySet()) {
                obj.putStored(key, row[i++]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ids(entity, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        Iterator<DynamicObject> rows = query(entity, select, filters, orderBy).iterator();
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return this;
            }

            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject obj = rows.next();
                return new Row() {
                    @Override
                    public Object get(String name) {
                        return obj.get(name);
                    }

                    @Override
                    public Long getLong(String name) {
                        return obj.getLong(name);
                    }

                    @Override
                    public BigDecimal getBigDecimal(String name) {
                        return obj.getBigDecimal(name);
                    }
                };
            }

            // close does nothing here, because all rows were already read into memory by query;
            // the platform's DataSet holds an open result that close releases.
            @Override
            public void close() {
            }
        };
    }

    /** The primary keys of the matching rows, in order, each once. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entity));
        List<Object> params = new ArrayList<>();
        String rest = sql.rest(filters, orderBy, params);
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Object[] row : DB.query("SELECT t0.fid" + sql.orderColumns + rest, params.toArray())) {
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    /** A full object with its entries, or null. */
    public static DynamicObject loadById(MainEntityType type, Object pk) {
        List<DynamicObject> rows = loadRows(type, "fid", pk);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject obj = rows.get(0);
        for (Property p : type.props.values()) {
            if ("entry".equals(p.type)) {
                obj.getDynamicObjectCollection(p.name).addAll(loadRows(p.entryType, "fparentid", obj.getPkValue()));
            }
        }
        return obj;
    }

    private static List<DynamicObject> loadRows(DynamicObjectType type, String keyColumn, Object key) {
        StringJoiner cols = new StringJoiner(", ");
        List<Property> props = new ArrayList<>();
        for (Property p : type.props.values()) {
            if (!"entry".equals(p.type)) {
                cols.add("id".equals(p.name) ? "fid" : p.column());
                props.add(p);
            }
        }
        String order = "fparentid".equals(keyColumn) ? " ORDER BY fseq" : "";
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] row : DB.query("SELECT " + cols + " FROM " + type.table + " WHERE " + keyColumn + " = ?" + order, new Object[]{key})) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.putStored(props.get(i).name, row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    /** Builds the FROM, joins, WHERE and ORDER BY of one query. */
    private static final class Sql {
        private final MainEntityType type;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();
        private String orderColumns = "";
        private Property last;

        Sql(MainEntityType type) {
            this.type = type;
        }

        String column(String path) {
            DynamicObjectType t = type;
            String alias = "t0";
            String prefix = "";
            String[] segs = path.trim().split("\\.");
            for (int i = 0; ; i++) {
                Property p = t.getProperty(segs[i]);
                if (p == null) {
                    throw new IllegalArgumentException("no property " + segs[i] + " in " + path + " of " + type.getName());
                }
                if (i == segs.length - 1) {
                    last = p;
                    return alias + "." + ("id".equals(p.name) ? "fid" : p.column());
                }
                prefix += segs[i] + ".";
                String next = aliases.get(prefix);
                if (next == null) {
                    next = "j" + aliases.size();
                    aliases.put(prefix, next);
                    if ("entry".equals(p.type)) {
                        joins.append(" LEFT JOIN ").append(p.entryType.table).append(' ').append(next)
                                .append(" ON ").append(next).append(".fparentid = ").append(alias).append(".fid");
                    } else {
                        joins.append(" LEFT JOIN ").append(EntityMetadataCache.getDataEntityType(p.ref).table).append(' ').append(next)
                                .append(" ON ").append(next).append(".fid = ").append(alias).append('.').append(p.column());
                    }
                }
                t = "entry".equals(p.type) ? p.entryType : EntityMetadataCache.getDataEntityType(p.ref);
                alias = next;
            }
        }

        String rest(QFilter[] filters, String orderBy, List<Object> params) {
            StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        where.add(filter.toSql(this::column, params));
                    }
                }
            }
            StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
            if (orderBy != null) {
                for (String item : orderBy.split(",")) {
                    String[] parts = item.trim().split("\\s+");
                    String col = column(parts[0]);
                    orderColumns += ", " + col;
                    order.add(col + (parts.length > 1 ? " " + parts[1] : ""));
                }
            }
            return " FROM " + type.table + " t0" + joins + where + order;
        }
    }
}
