// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.fieldtip;

import java.util.List;

/** When a field tip goes away: on the action (such as "isChange") of the fields. */
public class DeleteRule {
    private String action;
    private List<String> fields;

    public void setAction(String action) {
        this.action = action;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
