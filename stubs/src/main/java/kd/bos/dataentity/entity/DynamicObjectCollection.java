// Stand-in for the host platform: the rows of an entry or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    /**
     * The parent is dropped here; the platform's collection keeps it.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
