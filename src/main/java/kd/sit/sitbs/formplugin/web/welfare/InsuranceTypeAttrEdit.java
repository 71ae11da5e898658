/*
 * Sets country and currency defaults on a form and shows the precision field only for the number
 * data type. afterBindData applies this rule on load, and propertyChanged applies it again
 * whenever datatype changes.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

public class InsuranceTypeAttrEdit extends AbstractBasePlugIn {

    private static final String DATA_TYPE = "datatype";

    private static final String DATA_PRECISION = "dataprecision";


    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        IDataEntityProperty property = args.getProperty();
        String controlName = property.getName();
        // Only the first change entry is read, so a datatype change is expected to carry a single
        // row.
        if (StringUtils.equals(controlName, DATA_TYPE)) {
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            setControlByDataType(newValue);
        }

    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        SInsuranceCommonService.createInstance().setDefaultCountryAndCurrency(this, Collections.singletonList("country"));
        // Reading datatype after the defaults are set keeps precision in step with the data
        // already on the record.
        DynamicObject dataType = this.getModel().getDataEntity().getDynamicObject(DATA_TYPE);
        setControlByDataType(dataType);
    }

    /**
     * A null type hides precision. NUMBER makes it mandatory and visible. AMOUNT makes it
     * optional, clears its value and hides it. Any other type leaves it mandatory with its
     * visibility unchanged.
     */
    public void setControlByDataType(DynamicObject dataType) {
        //未选择数据类型时隐藏精度
        if (Objects.isNull(dataType)) {
            getView().setVisible(false, DATA_PRECISION);
            return;
        }

        BasedataEdit accuracyControl = getView().getControl(DATA_PRECISION);
        accuracyControl.setMustInput(true);
        long dataTypeId = dataType.getLong("id");
        if (SitDataTypeEnum.NUMBER.getId() == dataTypeId) {
            //数值类型需要设置精度
            accuracyControl.setMustInput(true);
            getView().setVisible(true, DATA_PRECISION);
        } else if (SitDataTypeEnum.AMOUNT.getId() == dataTypeId) {
            accuracyControl.setMustInput(false);
            // Clearing the value stops a precision chosen earlier from being saved along with an
            // amount type.
            this.getModel().setValue(DATA_PRECISION, null);
            getView().setVisible(false, DATA_PRECISION);
        }
    }

}
