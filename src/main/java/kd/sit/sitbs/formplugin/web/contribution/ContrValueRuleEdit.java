/*
 * Edit-page logic for a contribution base value rule that keeps the form's dependent fields in
 * step with two selectors. The value method decides whether the fixed value and overlap fields are
 * shown and required, and the payer type does the same for the payer field. Both rules live in two
 * private helpers that run on field change and again after data binding, so saved records open
 * with the matching layout. The country is copied from the selected group when a record is created
 * and after binding.
 */
package kd.sit.sitbs.formplugin.web.contribution;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 基数取值规则编辑页面插件
 */
public class ContrValueRuleEdit extends HRDataBaseEdit {

    private final static String WP_TYPE = "wptype";

    private final static String WELPAYER = "welpayer";

    private final static String VALUE_METHOD = "valuemethod";

    private final static String FIXED_VALUE = "fixedvalue";

    private final static String ISCOVERLAP = "iscoverlap";

    private final static String GROUP = "group";

    private final static String COUNTRY = "country";

    /**
     * 属性修改监听事件
     *
     * @param args 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        IDataEntityProperty property = args.getProperty();
        String controlName = property.getName();
        //wptype 字段发生变化
        if (StringUtils.equals(controlName, WP_TYPE)) {
            // Only the first change entry is read, and its value is cast to String, so the field
            // is expected to hold a string code.
            String newValue = (String) changeData[0].getNewValue();
            this.setControlByWPType(newValue);
            //基数取值方式发生变化
        } else if (StringUtils.equals(controlName, VALUE_METHOD)) {
            String newValue = (String) changeData[0].getNewValue();
            this.setControlByValueMethod(newValue);
        }
    }

    /**
     * 新建单据后事件
     *
     * @param event 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject(GROUP);
        if (!Objects.isNull(dynamicObject)) {
            // Country follows the group; when no group is chosen, the country is left as it is.
            this.getModel().setValue(COUNTRY, dynamicObject.getDynamicObject(COUNTRY));
        }
        // New records start with all three dependent fields hidden until a value method or payer
        // type selects them.
        this.getView().setVisible(Boolean.FALSE, new String[]{FIXED_VALUE, ISCOVERLAP, WELPAYER});
    }

    /**
     * 绑定数据后事件
     *
     * @param event 事件对象
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        String valueMethod = this.getModel().getDataEntity().getString(VALUE_METHOD);
        String wpType = this.getModel().getDataEntity().getString(WP_TYPE);
        // Reapplying both rules here makes a loaded record show the same fields it would after the
        // user picked its codes; null codes leave the layout untouched.
        this.setControlByValueMethod(valueMethod);
        this.setControlByWPType(wpType);
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject(GROUP);
        if (!Objects.isNull(dynamicObject)) {
            this.getModel().setValue(COUNTRY, dynamicObject.getDynamicObject(COUNTRY));
        }
    }

    private void setControlByValueMethod(String value) {

        if (Objects.isNull(value)) {
            return;
        }
        FieldEdit fixedControl = this.getView().getControl(FIXED_VALUE);
        FieldEdit coverControl = this.getView().getControl(ISCOVERLAP);

        // Code "A" hides the fixed value and overlap fields and drops their required flag, "C"
        // shows and requires both, and any other code leaves the controls as they are.
        switch (value) {
            case "A":
                fixedControl.setMustInput(false);
                coverControl.setMustInput(false);
                this.getView().setVisible(false, new String[]{FIXED_VALUE, ISCOVERLAP});
                break;
            case "C":
                fixedControl.setMustInput(true);
                coverControl.setMustInput(true);
                this.getView().setVisible(true, new String[]{FIXED_VALUE, ISCOVERLAP});
                break;
            default:
        }
    }

    private void setControlByWPType(String value) {
        if (Objects.isNull(value)) {
            return;
        }

        BasedataEdit welpayerControl = this.getView().getControl(WELPAYER);
        // Code "A" hides the payer and makes it optional, "B" shows and requires it, and other
        // codes change nothing.
        switch (value) {
            case "A":
                welpayerControl.setMustInput(false);
                this.getView().setVisible(false, new String[]{WELPAYER});
                break;
            case "B":
                welpayerControl.setMustInput(true);
                this.getView().setVisible(true, new String[]{WELPAYER});
                break;
            default:
        }
    }
}
