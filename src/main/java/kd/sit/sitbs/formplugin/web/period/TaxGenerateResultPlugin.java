/*
 * Fills the result form for tax-period generation from custom parameters the opener passes. Row
 * count, start date, success count and fail count go into model fields. Panel "flexpanelap5" is
 * hidden when the operation succeeded. The "msg" text becomes the HTML content of "fcontent".
 */
package kd.sit.sitbs.formplugin.web.period;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 计税期间生成结果显示插件
 */
public class TaxGenerateResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        this.getModel().setValue("rowcount", parameter.getCustomParam("rowCount"));
        this.getModel().setValue("startdate", parameter.getCustomParam("startDate"));
        this.getModel().setValue("successcount", parameter.getCustomParam("successCount"));
        this.getModel().setValue("failcount", parameter.getCustomParam("failCount"));

        // The opener must pass operationResult, because a missing value fails when it is unboxed
        // to boolean; when it is true, the panel is hidden.
        boolean operationResult = (Boolean) parameter.getCustomParam("operationResult");
        if(operationResult){
            this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
        }

        Html content = this.getControl("fcontent");
        String msg = parameter.getCustomParam("msg");
        // 内容
        content.setConent(msg);
    }

}
