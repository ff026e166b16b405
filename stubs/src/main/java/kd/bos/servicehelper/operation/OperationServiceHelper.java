// Stand-in for the host platform: runs an entity operation; "save" stores the objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /**
     * This stub stores objects only for "save" and "submit", ignores every other key and the
     * option, and always reports success, unlike the platform, which runs the named operation and
     * can fail.
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, Object option) {
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            SaveServiceHelper.save(objs);
        }
        return new OperationResult(true, null);
    }
}
