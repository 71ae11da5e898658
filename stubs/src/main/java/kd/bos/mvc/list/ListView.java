// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.list;

import kd.bos.host.Layout;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter parameter, Layout layout, FormView parentView) {
        super(parameter, layout, parentView);
    }
}
