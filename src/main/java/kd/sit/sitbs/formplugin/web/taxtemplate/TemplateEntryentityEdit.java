/*
 * Edits the field-mapping entry grid of a tax import template. On binding, the tab title is taken
 * from the name field. Blanking a row's taxdisplayname clears that row's fieldkey and taxitem. For
 * template type "1", delete and move operations are cancelled when they would disturb the leading
 * required rows.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;

/**
 * @description:导入模板字段编辑
 */
public class TemplateEntryentityEdit extends HRDataBaseEdit {
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The form's tab caption is refreshed from the name field before data is bound.
        UpdateTabNameHelper.updateTabName(this.getView(), "name");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first entry of the change set is examined, so a batch change is handled for its
        // first row only.
        ChangeData changeData = changeSet[0];
        if ("taxdisplayname".equals(propName)) {
            String newValue = (String) changeData.getNewValue();
            //excel 表头清空
            if (StringUtils.isBlank(newValue)) {
                // A blank display name clears the mapping of the row reported in the change set.
                clearRow(changeData.getRowIndex());
            }
        }
    }


    /**
     * 分录字段不允许删除和上调不能上调到必填项的上面
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity();
        String templateType = dataEntity.getString("templatetype");
        // For any template type other than "1", none of the row protections apply and every entry
        // operation goes ahead.
        if (!"1".equals(templateType)) {
            return;
        }
        switch (key) {
            case "deleteentry":
            case "moveentrydown":
            case "moveentryup":
                checkEntry(args, key, getView());
                break;
            default:
        }

    }

    /**
     * 清空excel 表头
     */

    private void clearRow(int selectRow) {
        doClear(selectRow);
    }

    /**
     * The loop walks all rows but acts only at selectRow, so an index outside the grid changes
     * nothing. The cleared row's taxitemnumber cell is then refreshed in the view.
     */
    private void doClear(int selectRow) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
        int size = cols.size();
        for (int i = 0; i < size; i++) {
            if (i == selectRow) {
                DynamicObject col = cols.get(i);
                col.set("fieldkey", null);
                col.set("taxitem", null);
                this.getView().updateView("taxitemnumber", selectRow, 0);
            }

        }
    }

    /**
     * 检查分录
     */
    public void checkEntry(BeforeDoOperationEventArgs args, String operateKey, IFormView view) {
        // Selected rows come from the client view state. With none selected, the operation is
        // cancelled with a tip. The protected prefix is 7 rows when scene is "3", otherwise 6.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        int[] rowIndexes = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexes.length < 1) {
            args.setCancel(true);
            String content = ResManager.loadKDString("请选中一行再进行操作", "TemplateEntryentityEdit_0",
                    "sit-sitbs-formplugin");
            view.showTipNotification(content);
            return;
        }
        for (int index : rowIndexes) {
            String scene = getModel().getDataEntity().getString("scene");
            int templateMustInputSize = StringUtils.equals("3", scene) ? 7 : 6;
            // Example with scene "3": selecting row 6 cancels any of the three operations. Row 7
            // cancels moveentryup, since it would land inside the prefix, but still allows
            // moveentrydown and delete.
            if (index < templateMustInputSize) {
                args.setCancel(true);
                if (StringUtils.equals("deleteentry", operateKey)) {
                    String errMsg = ResManager.loadKDString("不允许删除数据导入的必须字段。",
                            "TemplateEntryentityEdit_2", "sit-sitbs-formplugin");
                    view.showErrorNotification(errMsg);
                } else {
                    String tipMsg = ResManager.loadKDString("导入数据匹配必须字段，请勿调整",
                            "TemplateEntryentityEdit_1", "sit-sitbs-formplugin");
                    view.showTipNotification(tipMsg);
                }
                // The loop stops at the first offending row, so only one message is shown even
                // when several selected rows break the rule.
                break;
            } else if (index == templateMustInputSize && StringUtils.equals("moveentryup", operateKey)) {
                String tipMsg = ResManager.loadKDString("导入数据匹配必须字段，请勿调整",
                        "TemplateEntryentityEdit_1", "sit-sitbs-formplugin");
                args.setCancel(true);
                view.showTipNotification(tipMsg);
                break;
            }
        }
    }

}
