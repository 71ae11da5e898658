/*
 * Runs a modal dialog that asks for a target row number and hands it back to the opening form. The
 * row number field is cleared when the dialog opens and the OK button is listened to. A click
 * checks the number against the caller's "max" custom parameter, then stores a map with
 * clickStatus and rownumber as return data and closes. beforeClosed forwards whatever return data
 * was set to the parent.
 */
package kd.sit.sitbs.formplugin.web.calrule;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 弹出表单插件，显示移动行
 */
public class CalOrderAdjustPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    private static final String ROW_NUMBER = "rownumber";

    /**
     * 新建单据后事件
     *
     * @param event 事件
     */
    @Override
    public void afterCreateNewData(EventObject event){
        // Start with an empty row number so no default is offered to the user.
        this.getView().getModel().setValue(ROW_NUMBER,null);
    }


    /**
     * 注册监听
     *
     * @param event 事件
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(new String[]{BTN_OK});
    }

    /**
     * 单击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        Map<String, Object> returnData = new HashMap(8);
        int rownumber = this.getModel().getDataEntity().getInt(ROW_NUMBER);
        // The opener must pass "max" as an integer string; with max 5, entries 1 to 5 pass, while
        // 0 or 6 show the range error and leave the dialog open.
        int maxIndex = Integer.parseInt(this.getView().getFormShowParameter().getCustomParam("max"));
        if (rownumber < 1 || rownumber > maxIndex) {
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("数值范围[1,{0}]","CalOrderAdjustPlugin_0","sit-sitbs-formplugin"), maxIndex));
        } else {
            if (BTN_OK.equals(clkKey)) {
                returnData.put("clickStatus", "ok");
                returnData.put(ROW_NUMBER, rownumber);
                this.getView().setReturnData(returnData);

                this.getView().close();
            }

        }
    }

    /**
     * 关闭前事件
     *
     * @param event 事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event){
        Object returnData = this.getView().getReturnData();
        // In this plugin only the OK path sets return data, so closing the dialog any other way
        // sends nothing to the parent.
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }
}
