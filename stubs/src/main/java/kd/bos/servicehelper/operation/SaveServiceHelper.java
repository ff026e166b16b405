// Stand-in for the host platform: stores objects. save inserts or updates by id (a given id is
// kept, a missing one is made) with its entries; update writes only the properties that were set.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ids.add(write(obj, null));
        }
        return ids.toArray();
    }

    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DynamicObjectType type = obj.getDynamicObjectType();
            StringJoiner sets = new StringJoiner(", ");
            List<Object> params = new ArrayList<>();
            for (String name : obj.getChangedNames()) {
                Property p = type.getProperty(name);
                if (p != null && !"id".equals(name) && !"entry".equals(p.type)) {
                    sets.add(p.column() + " = ?");
                    params.add(value(obj, p));
                }
            }
            if (params.isEmpty()) {
                continue;
            }
            params.add(obj.getPkValue());
            DB.update("UPDATE " + type.table + " SET " + sets + " WHERE fid = ?", params.toArray());
        }
    }

    private static Object write(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Object id = obj.getPkValue();
        if (id == null || "0".equals(id.toString())) {
            id = DB.newId();
            obj.putStored("id", id);
        }
        boolean exists = parentId == null && !DB.query("SELECT 1 FROM " + type.table + " WHERE fid = ?", new Object[]{id}).isEmpty();
        StringJoiner cols = new StringJoiner(", ");
        List<Object> params = new ArrayList<>();
        for (Property p : type.props.values()) {
            if (!"id".equals(p.name) && !"entry".equals(p.type)) {
                cols.add(p.column() + (exists ? " = ?" : ""));
                params.add(value(obj, p));
            }
        }
        if (exists) {
            params.add(id);
            DB.update("UPDATE " + type.table + " SET " + cols + " WHERE fid = ?", params.toArray());
        } else {
            StringJoiner marks = new StringJoiner(", ");
            for (int i = 0; i <= params.size(); i++) {
                marks.add("?");
            }
            String parent = parentId == null ? "" : "fparentid, ";
            if (parentId != null) {
                params.add(0, parentId);
                marks.add("?");
            }
            params.add(0, id);
            DB.update("INSERT INTO " + type.table + " (fid, " + parent + cols + ") VALUES (" + marks + ")", params.toArray());
        }
        for (Property p : type.props.values()) {
            if ("entry".equals(p.type)) {
                DB.update("DELETE FROM " + p.entryType.table + " WHERE fparentid = ?", new Object[]{id});
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.name)) {
                    row.putStored("seq", ++seq);
                    row.putStored("id", 0L);
                    write(row, id);
                }
            }
        }
        return id;
    }

    private static Object value(DynamicObject obj, Property p) {
        return p.isRef() ? obj.getRefPk(p.name) : "multilang".equals(p.type) ? obj.getString(p.name) : obj.get(p.name);
    }
}
