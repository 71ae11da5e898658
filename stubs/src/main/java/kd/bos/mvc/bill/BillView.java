// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Layout;
import kd.bos.mvc.form.FormView;

/** An open edit form of one record. */
public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter parameter, Layout layout, FormView parentView) {
        super(parameter, layout, parentView);
    }
}
