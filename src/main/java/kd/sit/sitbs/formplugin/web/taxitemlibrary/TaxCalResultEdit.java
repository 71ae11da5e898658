/*
 * Hides the new, modify and disable toolbar buttons once data is bound whenever the form was
 * opened in view status; other statuses leave them as configured.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class TaxCalResultEdit extends HRDataBaseEdit{

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);

        // 查看时，不允许新增，修改，禁用
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(operationStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_modify", "bar_disable"});
        }
    }
}
