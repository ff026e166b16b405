// Stand-in for the host platform: apps by number, as the metadata's "apps" list them.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        JSONObject app = EntityMetadataCache.getAppMeta(appNumber);
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
