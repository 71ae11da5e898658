// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens one record of a bill or base-data form, by pk (none for a new one). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
