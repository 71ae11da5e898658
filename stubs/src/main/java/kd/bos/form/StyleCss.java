// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

/** The inline size of a form opened as a dialog. */
public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
