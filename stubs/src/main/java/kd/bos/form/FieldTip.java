// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

/** A tip shown at a field. */
public class FieldTip {
    private String fieldKey;
    private String tip;
    private boolean success;
    private FieldTipsLevel level;
    private kd.bos.form.fieldtip.DeleteRule deleteRule;

    public FieldTip() {
    }

    /**
     * The type argument is not stored in this stub, while the platform's FieldTip keeps the tip's
     * type.
     */
    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setDeleteRule(kd.bos.form.fieldtip.DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public enum FieldTipsLevel {
        Error
    }

    public enum FieldTipsTypes {
        scope, notNull
    }
}
