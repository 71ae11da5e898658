// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The configuration of each form, one per form id for the process. */
public final class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, k -> new FormConfig());
    }
}
