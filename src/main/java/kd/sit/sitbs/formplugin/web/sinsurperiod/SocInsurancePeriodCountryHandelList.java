/*
 * Returns a single-entry map pairing periodtype.country.name with periodtype.country, which is
 * handed to the country handling inherited from SInsurCountryHandelList.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import java.util.HashMap;
import java.util.Map;

import kd.sit.sitbs.formplugin.web.sinsur.SInsurCountryHandelList;

/**
 * 服务于薪酬期间长字段国家处理
 */
public class SocInsurancePeriodCountryHandelList extends SInsurCountryHandelList {
    @Override
    protected Map<String, String> getCustomCountryName() {
        Map<String, String> resultMap = new HashMap<>(1);
        resultMap.put("periodtype.country.name", "periodtype.country");
        return resultMap;
    }
}
