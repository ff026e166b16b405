// Stand-in for the host platform: a row of an entity, an entry or a query, keyed by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        Property p = type.getProperty(name);
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v instanceof Ref) {
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(((Ref) v).pk, p.ref);
                if (loaded == null) {
                    return null;
                }
                values.put(name, loaded);
                return loaded;
            }
            return v;
        }
        if (p != null) {
            Object v = p.defaultValue();
            if ("entry".equals(p.type)) {
                v = new DynamicObjectCollection(p.entryType, this);
                values.put(name, v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            return getRefPk(name.substring(0, name.length() - 3));
        }
        // An unknown name gives null in this stub, whereas the platform's DynamicObject throws for
        // a property that its type lacks.
        return null;
    }

    /** Sets a value converted to the field's type; a reference takes an object or a primary key. */
    public void set(String name, Object value) {
        Property p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            Property base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null && base.isRef()) {
                set(base.name, value);
                return;
            }
        }
        changed.add(name);
        if (p == null) {
            // An undeclared name is simply stored here, whereas the platform would throw for the
            // missing property.
            values.put(name, value);
        } else if (p.isRef()) {
            values.put(name, toRef(p, value));
        } else {
            values.put(name, p.convert(value));
        }
    }

    private static Object toRef(Property p, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String pk = value.toString().trim();
        if (pk.isEmpty() || "0".equals(pk)) {
            return null;
        }
        boolean textPk = "text".equals(EntityMetadataCache.getDataEntityType(p.ref).pkType);
        return new Ref(textPk ? pk : (Object) Long.valueOf(pk));
    }

    /** The primary key a reference holds, without loading it. */
    public Object getRefPk(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            return ((Ref) v).pk;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : null;
    }

    /** Puts a stored value without counting it as set. */
    public void putStored(String name, Object value) {
        Property p = type.getProperty(name);
        values.put(name, p != null && p.isRef() ? toRef(p, value) : p != null ? p.convert(value) : value);
    }

    public Set<String> getChangedNames() {
        return changed;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private static final class Ref {
        final Object pk;

        Ref(Object pk) {
            this.pk = pk;
        }

        @Override
        public String toString() {
            return String.valueOf(pk);
        }
    }
}
