// Stand-in for the host platform: raw SQL on the one H2 in-memory database that also holds the
// ORM's tables (one table per entity, column f + field name, entries in child tables).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Runs every statement on one shared H2 connection and ignores each DBRoute argument, whereas the
 * platform's DB sends SQL to the database that the route names.
 */
public class DB {
    private static Connection connection;

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(sql, params.get(i));
        }
        return counts;
    }

    /** The shared connection; the first call creates the tables of every entity. */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:fircm;DB_CLOSE_DELAY=-1");
                createSchema();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and creates them again, empty. */
    public static synchronized void createSchema() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            st.execute("CREATE SEQUENCE seq_id START WITH 100001");
            for (String name : EntityMetadataCache.entityNames()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(name);
                st.execute(createTable(type, null));
                for (Property p : type.props.values()) {
                    if ("entry".equals(p.type)) {
                        st.execute(createTable(p.entryType, type));
                    }
                }
            }
        }
    }

    private static String createTable(DynamicObjectType type, DynamicObjectType parent) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + type.table + " (fid "
                + ("text".equals(type.pkType) ? "VARCHAR(255)" : "BIGINT") + " PRIMARY KEY");
        if (parent != null) {
            sql.append(", fparentid ").append("text".equals(parent.pkType) ? "VARCHAR(255)" : "BIGINT");
        }
        for (Property p : type.props.values()) {
            if (!"id".equals(p.name) && !"entry".equals(p.type)) {
                String refPk = p.isRef() ? EntityMetadataCache.getDataEntityType(p.ref).pkType : null;
                sql.append(", ").append(p.column()).append(' ').append(p.sqlType(refPk));
            }
        }
        return sql.append(')').toString();
    }

    public static long newId() {
        return ((Number) query("SELECT NEXT VALUE FOR seq_id", new Object[0]).get(0)[0]).longValue();
    }

    public static int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static List<Object[]> query(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            // A char such as 'D' is stored and compared as text.
            ps.setObject(i + 1, v instanceof Character ? v.toString()
                    : v instanceof Date && !(v instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }
}
