// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

/** A code editor; its text is what the user sees. */
public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
