// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/** The user's session: its open pages by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open form of the page id, without running its plugins; null if none is open. */
    public IFormView getViewNoPlugin(String pageId) {
        return FormView.page(pageId);
    }
}
