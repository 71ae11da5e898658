// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    /** The bill's status; add new, edit and view are the form's status too. */
    default void setBillStatus(BillOperationStatus status) {
        if (getFormShowParameter() instanceof BillShowParameter) {
            ((BillShowParameter) getFormShowParameter()).setBillStatus(status);
        }
        for (OperationStatus s : OperationStatus.values()) {
            if (s.name().equals(status.name())) {
                getFormShowParameter().setStatus(s);
            }
        }
    }
}
