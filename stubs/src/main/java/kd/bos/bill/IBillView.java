// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
