// Stand-in for the host platform: entity metadata by entity name, read from metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * File format: {"name", "displayName", "fields": {field: type}, "entries": {entry: {field: type}}}.
 * A type is text, combo, mulcombo, long, int, decimal, boolean, date, datetime, ref:<entity> or
 * mulref:<entity>; instead of the type string a field may give {"type": ..., "displayName": ...}.
 * Every entity and entry row gets an "id" (Long). A mulref holds rows with "fbasedataid".
 */
public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * The platform's method returns a MainEntityType built from deployed metadata; this stub
     * returns a plain DynamicObjectType built from the JSON file.
     */
    public static synchronized DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = TYPES.get(entityName);
        return type != null ? type : build(entityName);
    }

    /** For the host: the entity's metadata file as JSON (also read for operations and plug-ins). */
    public static JsonObject readMetadata(String entityName) {
        String path = "metadata/" + entityName + ".json";
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("EntityMetadataCache: no metadata for entity '"
                    + entityName + "' (classpath " + path + ")");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("EntityMetadataCache: cannot read " + path, e);
        }
    }

    private static DynamicObjectType build(String entityName) {
        JsonObject json = readMetadata(entityName);
        DynamicObjectType type = new DynamicObjectType(entityName, text(json, "displayName"));
        // Registered before the fields are read, so references back to this entity find it.
        TYPES.put(entityName, type);
        try {
            type.getProperties().add(new DynamicProperty("id", null, Long.class));
            addFields(type, json.getAsJsonObject("fields"));
            JsonObject entries = json.getAsJsonObject("entries");
            if (entries != null) {
                for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                    DynamicObjectType rowType = new DynamicObjectType(entry.getKey());
                    rowType.getProperties().add(new DynamicProperty("id", null, Long.class));
                    addFields(rowType, entry.getValue().getAsJsonObject());
                    type.getProperties().add(new DynamicProperty(entry.getKey(), null,
                            DynamicObjectCollection.class, rowType));
                }
            }
        } catch (RuntimeException e) {
            TYPES.remove(entityName);
            throw e;
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JsonObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String name = field.getKey();
            String kind;
            LocaleString displayName = null;
            if (field.getValue().isJsonObject()) {
                JsonObject spec = field.getValue().getAsJsonObject();
                kind = spec.get("type").getAsString();
                displayName = text(spec, "displayName");
            } else {
                kind = field.getValue().getAsString();
            }
            type.getProperties().add(property(type.getName(), name, kind, displayName));
        }
    }

    private static DynamicProperty property(String owner, String name, String kind, LocaleString displayName) {
        if (kind.startsWith("ref:")) {
            return new DynamicProperty(name, displayName, DynamicObject.class,
                    getDataEntityType(kind.substring(4)));
        }
        if (kind.startsWith("mulref:")) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            rowType.getProperties().add(new DynamicProperty("id", null, Long.class));
            rowType.getProperties().add(new DynamicProperty("fbasedataid", null, DynamicObject.class,
                    getDataEntityType(kind.substring(7))));
            return new DynamicProperty(name, displayName, DynamicObjectCollection.class, rowType);
        }
        // Only these type strings are known here, and any other throws, although the platform's
        // entities use many more field kinds.
        Class<?> javaType = switch (kind) {
            case "text", "combo", "mulcombo" -> String.class;
            case "long" -> Long.class;
            case "int" -> Integer.class;
            case "decimal" -> BigDecimal.class;
            case "boolean" -> Boolean.class;
            case "date", "datetime" -> Date.class;
            default -> throw new IllegalArgumentException("EntityMetadataCache: field '" + name + "' of "
                    + owner + " has unknown type '" + kind + "'");
        };
        return new DynamicProperty(name, displayName, javaType);
    }

    private static LocaleString text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : new LocaleString(value.getAsString());
    }
}
