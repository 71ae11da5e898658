// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** The caption of an enum value, loaded in the request's language. */
public class EnumText {
    private final String text;
    private final String key;
    private final String project;

    public EnumText(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
