// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin;

import java.util.EventObject;

/** The template download form: its buttons btnok (download) and newtemplate go to the plugins' click. */
public class DownloadTemplatePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "newtemplate");
    }
}
