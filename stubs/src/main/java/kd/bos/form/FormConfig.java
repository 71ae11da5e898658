// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

/** The configuration of a form: the app it belongs to. */
public class FormConfig {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
