// Stand-in for the host platform: a field that references a user (bos_user).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class UserProp extends DynamicObjectType.Property {
    public UserProp(String name, String caption) {
        super(name, "user", "bos_user", caption, null);
    }
}
