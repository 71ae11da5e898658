// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        ((FormView) getView()).getState(getKey() + "." + direction).put("hidden", hide);
    }
}
