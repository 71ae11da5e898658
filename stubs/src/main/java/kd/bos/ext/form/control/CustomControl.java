// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom client control; the data last sent to it is kept. */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
