/*
 * Hides the toolbar "tbmain" after data binding whenever the bound record has issyspreset set, so
 * preset records lose its edit actions.
 */
package kd.sit.sitbs.formplugin;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class SITBSSysPresetDataLockEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        if (getModel().getDataEntity().getBoolean("issyspreset")) {
            // 预置数据不支持修改
            getView().setVisible(Boolean.FALSE, new String[]{"tbmain"});
        }
    }
}
