// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files the user uploaded through a control, by their urls in the file service. */
public class UploadEvent extends EventObject {
    private final Object[] urls;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
