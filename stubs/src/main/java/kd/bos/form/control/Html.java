// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

/** A control showing html content. */
public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
