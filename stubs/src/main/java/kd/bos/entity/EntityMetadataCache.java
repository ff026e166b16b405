// Stand-in for the host platform: entity and form metadata, read as plain JSON from the classpath
// (metadata/host.json holds the host's own entities and forms, metadata/app.json the app's).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.property.UserProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static JSONObject entities;
    private static JSONObject forms;
    private static JSONObject apps;

    public static synchronized MainEntityType getDataEntityType(String name) {
        load();
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject meta = entities.getJSONObject(name);
            if (meta == null) {
                throw new IllegalArgumentException("no metadata for entity " + name);
            }
            type = buildType(name, meta.getString("table"), meta);
            TYPES.put(name, type);
        }
        return type;
    }

    /** A type from its metadata: fields, and entries as child tables of the given table. */
    public static MainEntityType buildType(String name, String table, JSONObject meta) {
        MainEntityType type = new MainEntityType(name, table, meta.getString("pk") == null ? "long" : meta.getString("pk"));
        addFields(type, meta.getJSONObject("fields") == null ? new JSONObject() : meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entry, table + "_" + entry, "long");
                addFields(rowType, entries.getJSONObject(entry));
                rowType.props.put("seq", new Property("seq", "int", null, null, null));
                type.props.put(entry, new Property(entry, "entry", null, null, rowType));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.props.put("id", new Property("id", type.pkType, null, null, null));
        for (String field : fields.keySet()) {
            // A field reads "type[:referenced entity][|caption]".
            String spec = fields.getString(field);
            String caption = spec.contains("|") ? spec.substring(spec.indexOf('|') + 1) : null;
            String[] kind = (spec.contains("|") ? spec.substring(0, spec.indexOf('|')) : spec).split(":");
            type.props.put(field, "user".equals(kind[0]) ? new UserProp(field, caption)
                    : new Property(field, kind[0], kind.length > 1 ? kind[1] : null, caption, null));
        }
    }

    /** The names of all entities. */
    public static synchronized Iterable<String> entityNames() {
        load();
        return entities.keySet();
    }

    /** A form's metadata, or null when the form has none. */
    public static synchronized JSONObject getFormMeta(String formId) {
        load();
        return formId == null ? null : forms.getJSONObject(formId);
    }

    /** An app's metadata (its id), or null. */
    public static synchronized JSONObject getAppMeta(String appNumber) {
        load();
        return apps.getJSONObject(appNumber);
    }

    private static void load() {
        if (entities != null) {
            return;
        }
        entities = new JSONObject();
        forms = new JSONObject();
        apps = new JSONObject();
        for (String file : new String[]{"metadata/host.json", "metadata/app.json"}) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) {
                    continue;
                }
                JSONObject json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
                entities.putAll(json.getJSONObject("entities"));
                forms.putAll(json.getJSONObject("forms"));
                if (json.containsKey("apps")) {
                    apps.putAll(json.getJSONObject("apps"));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
