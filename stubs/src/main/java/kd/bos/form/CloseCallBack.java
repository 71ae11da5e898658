// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Names the plugin (or its class) and the action id that hear a child form close. */
public class CloseCallBack {
    private Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return plugin != null ? plugin.getClass().getName() : className;
    }

    public String getActionId() {
        return actionId;
    }
}
