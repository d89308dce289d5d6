// Stand-in for the host platform: access to form metadata.
package kd.bos.form;

import com.google.gson.JsonElement;

import kd.bos.entity.EntityMetadataCache;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** From metadata/<formId>.json: "appId" (null when absent). */
    public static FormConfig getFormConfig(String formId) {
        JsonElement appId = EntityMetadataCache.readMetadata(formId).get("appId");
        return new FormConfig(appId == null ? null : appId.getAsString());
    }
}
