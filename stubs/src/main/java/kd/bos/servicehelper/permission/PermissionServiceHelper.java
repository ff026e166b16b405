// Stand-in for the host platform: permission grants held by the stand-in; none means refused.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {
    private static final Set<String> GRANTS = new HashSet<>();

    /** The host's administrator grants a user a permission item on an entity (any app). */
    public static void grant(long userId, String entity, String permItemId) {
        GRANTS.add(userId + "/" + entity + "/" + permItemId);
    }

    public static void revokeAll() {
        GRANTS.clear();
    }

    public static boolean checkPermission(Long userId, String appId, String entity, String permItemId) {
        return GRANTS.contains(userId + "/" + entity + "/" + permItemId);
    }
}
