/*
 * Before the edit form binds data, calls the common service's default country-and-currency setter
 * with "country" as the only field.
 */
package kd.sit.sitbs.formplugin.web.sinsur;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * 社保国别实体-单据编辑插件
 *
 */
public class SInsurCountryHandelEdit extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(final EventObject ex) {
        super.beforeBindData(ex);
        SInsuranceCommonService.createInstance().setDefaultCountryAndCurrency(this, Collections.singletonList("country"));
    }
}
