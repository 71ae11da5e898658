/*
 * Edit-form plugin that fills default country and currency when the form binds data and keeps the
 * currency field's editability tied to the chosen country. On bind, currency is locked only when
 * the country id is 1000001. When the country later changes, currency is locked and set to id 1
 * only if the new country's number is "001"; otherwise currency is unlocked and cleared.
 */
package kd.sit.sitbs.formplugin.web.sinsurtype;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

public class SocInsuranceTypeEdit extends AbstractBasePlugIn {
	   @Override
	    public void beforeBindData(EventObject event) {
	        super.beforeBindData(event);
	        
	        //设置默认参数值
	        SInsuranceCommonService.createInstance().setDefaultCountryAndCurrency(this, Arrays.asList("country","currency"));
	        // Reads the country after the default-setting call, so any country that call fills in
	        // decides whether currency starts locked.
	        boolean enable = !"1000001".equals(getModel().getDataEntity().getString("country.id"));
	        getView().setEnable(enable,"currency");
	   }
	   
	   public void propertyChanged(PropertyChangedArgs event) {
			ChangeData[] changeData = event.getChangeSet();
			IDataEntityProperty property = event.getProperty();
			// 国家改变事件处理
			String controlName = property.getName();
			if (StringUtils.equals(controlName, "country")) {
			    DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
			    // An empty new value also takes this branch, so clearing the country unlocks and
			    // blanks the currency.
			    if (HRObjectUtils.isEmpty(newDy) || !StringUtils.equals(newDy.getString("number"), "001")) {
			        //国家不是中国，币种可编辑并清空
			        getView().setEnable(Boolean.TRUE, new String[] {"currency"});
			        getModel().setValue("currency", "");
			    } else {
			        getView().setEnable(Boolean.FALSE, new String[] {"currency"});
			        getModel().setValue("currency", 1);
			    }
			}
		}}
