// Stand-in for the host platform: deletes the rows that match, with their entries.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = QueryServiceHelper.ids(entity, filters, null);
        for (Object id : ids) {
            for (Property p : type.props.values()) {
                if ("entry".equals(p.type)) {
                    DB.update("DELETE FROM " + p.entryType.table + " WHERE fparentid = ?", new Object[]{id});
                }
            }
            DB.update("DELETE FROM " + type.table + " WHERE fid = ?", new Object[]{id});
        }
        return ids.size();
    }
}
