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

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
