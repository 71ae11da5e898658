// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Names the plugin and the action id that hear a child form close. */
public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return plugin != null ? plugin.getClass().getName() : null;
    }

    public String getActionId() {
        return actionId;
    }
}
