// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin;

import java.util.List;

/** The plugins of an open form; removing one stops its later events. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
