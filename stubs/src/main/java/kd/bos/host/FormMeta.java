// Stand-in for the host platform: the form side of metadata/<formId>.json (field kinds, plug-ins, controls).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.entity.EntityMetadataCache;

/**
 * Keys read: "fields" and "entries" (for the kind of control a field gets), "plugins" (form
 * plug-in classes, in order), "controls" (keys of controls that are not fields: tab, toolbar,
 * control), "entryRows" (rows a new form starts with) and, under "operations", the operations
 * the form runs itself, which carry a "type": newentry, deleteentry and copyentryrow with
 * "entryId"; viewbill with "field" (opens the bill that base-data field refers to, read-only);
 * "listOf" (a list form: the entity its "billlist" control lists). A base-data field given as
 * {"type": "ref:...", "typeField": f} takes its records from the entity the text field f names
 * (the platform's multi-type base data); "ref:..." is then only where the store looks.
 */
final class FormMeta {

    /** An operation the form runs itself: entry rows (entryId) or opening the bill a field refers to (field). */
    record FormOperation(String type, String entryId, String field) {
    }

    private final String formId;
    private final Map<String, String> fieldKinds = new LinkedHashMap<>();
    private final Map<String, String> typeFields = new LinkedHashMap<>();
    private final List<String> entries = new ArrayList<>();
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, Integer> entryRows = new LinkedHashMap<>();
    private final Map<String, FormOperation> formOperations = new LinkedHashMap<>();
    private String listOf;

    private FormMeta(String formId) {
        this.formId = formId;
    }

    static FormMeta load(String formId) {
        JsonObject json = EntityMetadataCache.readMetadata(formId);
        FormMeta meta = new FormMeta(formId);
        for (Map.Entry<String, JsonElement> field : object(json, "fields").entrySet()) {
            meta.addField(field.getKey(), field.getValue());
        }
        for (Map.Entry<String, JsonElement> entry : object(json, "entries").entrySet()) {
            meta.entries.add(entry.getKey());
            for (Map.Entry<String, JsonElement> field : entry.getValue().getAsJsonObject().entrySet()) {
                meta.addField(field.getKey(), field.getValue());
            }
        }
        meta.listOf = text(json, "listOf");
        if (json.has("plugins")) {
            json.getAsJsonArray("plugins").forEach(p -> meta.plugins.add(p.getAsString()));
        }
        for (Map.Entry<String, JsonElement> control : object(json, "controls").entrySet()) {
            meta.controls.put(control.getKey(), control.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> rows : object(json, "entryRows").entrySet()) {
            meta.entryRows.put(rows.getKey(), rows.getValue().getAsInt());
        }
        for (Map.Entry<String, JsonElement> op : object(json, "operations").entrySet()) {
            JsonObject body = op.getValue().getAsJsonObject();
            if (body.has("type")) {
                meta.formOperations.put(op.getKey(), new FormOperation(body.get("type").getAsString(),
                        text(body, "entryId"), text(body, "field")));
            }
        }
        return meta;
    }

    // A field is given as its type, or as {"type": ..., "displayName": ..., "typeField": ...}.
    private void addField(String key, JsonElement field) {
        if (field.isJsonObject()) {
            fieldKinds.put(key, field.getAsJsonObject().get("type").getAsString());
            String typeField = text(field.getAsJsonObject(), "typeField");
            if (typeField != null) {
                typeFields.put(key, typeField);
            }
        } else {
            fieldKinds.put(key, field.getAsString());
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : null;
    }

    private static JsonObject object(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonObject(key) : new JsonObject();
    }

    String formId() {
        return formId;
    }

    /** The field's kind as written in the metadata (text, combo, decimal, ref:bos_org, ...), or null. */
    String fieldKind(String key) {
        return fieldKinds.get(key);
    }

    /** The field naming the entity a multi-type base-data field refers to, or null. */
    String typeField(String key) {
        return typeFields.get(key);
    }

    boolean isEntry(String key) {
        return entries.contains(key);
    }

    List<String> plugins() {
        return Collections.unmodifiableList(plugins);
    }

    String controlKind(String key) {
        return controls.get(key);
    }

    Map<String, Integer> entryRows() {
        return Collections.unmodifiableMap(entryRows);
    }

    FormOperation formOperation(String opKey) {
        return formOperations.get(opKey);
    }

    /** The entity a list form lists (key "listOf"), or null for other forms. */
    String listOf() {
        return listOf;
    }

    /** The key of the list control (a "billlist" under "controls"), or null. */
    String billListKey() {
        return controls.entrySet().stream().filter(c -> "billlist".equals(c.getValue()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
