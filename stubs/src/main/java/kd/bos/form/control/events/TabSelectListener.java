// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
