// Stand-in for the host platform: access to form metadata.
package kd.bos.form;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        throw new UnsupportedOperationException("FormMetadataCache.getFormConfig not yet");
    }
}
