/*
 * Hides the country type, country and parent fields on the tax item group form whenever the app
 * that rights are checked under is anything but "sitbs", null included; under "sitbs" the form
 * shows them as configured.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 *个税项目分组表单插件
 */
public class TaxAppItemTypeEdit extends HRDataBaseEdit {
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        IFormView view = this.getView();
        // 非个税基础应用中：隐藏国家或地区、国家类型、上级的字段
        String appKey = this.getView().getFormShowParameter().getCheckRightAppId();
        if (!HRStringUtils.equals("sitbs", appKey)){
            view.setVisible(Boolean.FALSE, new String[]{"countrytype"});
            view.setVisible(Boolean.FALSE, new String[]{"country"});
            view.setVisible(Boolean.FALSE, new String[]{"parent"});
        }
    }
}
