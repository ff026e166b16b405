// Stand-in for the host platform: an entity type (or an entry's row type) read from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    /** Table of the rows, null for a query's flat rows. */
    public final String table;
    /** Type of the primary key: "long" or "text". */
    public final String pkType;
    public final Map<String, Property> props = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pkType) {
        this.name = name;
        this.table = table;
        this.pkType = pkType;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        result.addAll(props.values());
        return result;
    }

    public Property getProperty(String name) {
        return props.get(name);
    }

    /** A field: its type (text, int, decimal, boolean, date, long, multilang, combo, basedata, user, entry). */
    public static class Property implements IDataEntityProperty {
        public final String name;
        public final String type;
        /** The referenced entity of a basedata or user field. */
        public final String ref;
        /** The row type of an entry. */
        public final DynamicObjectType entryType;
        private final String caption;

        public Property(String name, String type, String ref, String caption, DynamicObjectType entryType) {
            this.name = name;
            this.type = type;
            this.ref = ref;
            this.caption = caption;
            this.entryType = entryType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public LocaleString getDisplayName() {
            return new LocaleString(caption == null ? name : caption);
        }

        public boolean isRef() {
            return "basedata".equals(type) || "user".equals(type);
        }

        public String column() {
            return "f" + name;
        }

        public String sqlType(String refPkType) {
            switch (type) {
                case "int": return "INT";
                case "decimal": return "DECIMAL(23,2)";
                case "boolean": return "BOOLEAN";
                case "date": return "TIMESTAMP";
                case "long": return "BIGINT";
                case "basedata": case "user": return "text".equals(refPkType) ? "VARCHAR(255)" : "BIGINT";
                default: return "VARCHAR(4000)";
            }
        }

        /** The value an unset field reads as. */
        public Object defaultValue() {
            switch (type) {
                case "int": return 0;
                case "decimal": return BigDecimal.ZERO;
                case "boolean": return false;
                case "long": return 0L;
                case "multilang": return new OrmLocaleValue();
                default: return null;
            }
        }

        /** Converts a value to this field's type; references and entries are left to the caller. */
        public Object convert(Object v) {
            if (v == null || (v instanceof String && ((String) v).isEmpty() && !isText())) {
                return defaultValue();
            }
            switch (type) {
                case "int": return v instanceof Number ? ((Number) v).intValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : Integer.parseInt(v.toString().trim());
                case "long": return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                case "decimal": return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
                case "boolean": return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
                case "date": return v instanceof Date ? new Date(((Date) v).getTime()) : v;
                case "multilang": return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
                case "entry": return v instanceof DynamicObjectCollection ? v : new DynamicObjectCollection(entryType, null);
                default: return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
            }
        }

        private boolean isText() {
            return "text".equals(type) || "combo".equals(type) || "multilang".equals(type);
        }
    }
}
