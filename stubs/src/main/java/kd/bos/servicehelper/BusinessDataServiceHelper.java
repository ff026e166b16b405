// Stand-in for the host platform: loads full objects (references load when read) and makes new ones.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    /**
     * select is ignored in this stub, which loads every property and every entry, whereas the
     * platform loads only the properties listed in select.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : QueryServiceHelper.ids(entity, filters, orderBy)) {
            result.add(QueryServiceHelper.loadById(type, id));
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return pk == null ? null : QueryServiceHelper.loadById(type, "text".equals(type.pkType) ? pk.toString() : (Object) Long.valueOf(pk.toString()));
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] objs = load(entity, select, filters, null);
        return objs.length == 0 ? null : objs[0];
    }
}
