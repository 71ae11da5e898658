/*
 * Edit plugin for a net tax algorithm record whose expression is edited in a modal
 * sitbp_expression form instead of typed directly. The button first requires a tax category. The
 * modal gets the category's id, the extra element "taxitem" and the current expression. When it
 * closes with action id "editExpression" and returns a String, that string becomes the record's
 * expression.
 */
package kd.sit.sitbs.formplugin.web.nettaxalgo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class NetTaxAlgoEdit extends HRDataBaseEdit {
    @Override
    public void registerListener(EventObject evt) {
        // Registers only the expression button, so click handles no other control.
        this.addClickListeners("btn_editexpression");
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if ("btn_editexpression".equals(key)) {
                DynamicObject taxCategory = getModel().getDataEntity().getDynamicObject("taxcategory");
                // Without a tax category the editor cannot receive a taxCategoryId, so a tip is
                // shown and nothing opens.
                if (ObjectUtils.isEmpty(taxCategory)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写个税种类", "NetTaxIncomeAlgoEdit_0", "sit-sitbs-formplugin",
                        new Object[0]));
                    return;
                }
                showExpressionEdit(taxCategory);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("editExpression".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a String result is written back; any other return, such as null, leaves the
            // current expression unchanged.
            if (returnData instanceof String) {
                // 表达式
                getModel().setValue("expression", returnData);
            }
        }
    }

    private void showExpressionEdit(DynamicObject taxCategory) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tax category name is passed as the message argument for the caption.
        showParameter.setCaption(ResManager.loadKDString("净税收【{0}】公式定制", "NetTaxIncomeAlgoEdit_1", "sit-sitbs-formplugin", new Object[] {
            taxCategory.getString("name")}));
        List<String> extraElements = new ArrayList<>(1);
        // "taxitem" is the single extra element offered to the editor.
        extraElements.add("taxitem");
        showParameter.setCustomParam("extraElements", extraElements);
        // 个税种类ID
        Map<String, Object> expressionParam = new HashMap<>(2);
        expressionParam.put("taxCategoryId", taxCategory.getLong("id"));
        showParameter.setCustomParam("expressionParam", expressionParam);
        // 表达式
        showParameter.setCustomParam("expression", getModel().getValue("expression"));
        showParameter.setFormId("sitbp_expression");
        // The action id must match the one closedCallBack checks, or the returned expression is
        // ignored.
        showParameter.setCloseCallBack(new CloseCallBack(this, "editExpression"));
        this.getView().showForm(showParameter);
    }

}
