// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** The design of a toolbar item: key, name and the operation it runs. */
public class BarItemAp {
    private String key;
    private LocaleString name;
    private String operationKey;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** The metadata of the control: key, name and operation key. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", key);
        meta.put("name", name);
        meta.put("operationKey", operationKey);
        return meta;
    }
}
