// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Says which callback id a message box answers to, and optionally which plugin. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** With a plugin named by class (empty: none); the answer goes to the form's plugins by callback id. */
    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
