package kd.sit.sitbs.business.multiview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * Which app works for which country: reads the enabled and audited app-country relations.
 */
public final class GetAppInfoService {
    private static final GetAppInfoService INSTANCE = new GetAppInfoService();

    private GetAppInfoService() {
    }

    public static GetAppInfoService getInstance() {
        return INSTANCE;
    }

    /** The first enabled and audited sitbs_appcountryrel row of the country (with app.number), or null. */
    public DynamicObject queryAppInfoByCountryId(long countryId) {
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter().and(new QFilter("country.id", "=", countryId));
        DynamicObject[] rows = new HRBaseServiceHelper("sitbs_appcountryrel").query("id,app,country", new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }

    /** The country id of the app (by id or number) in the relation entity, as AppCountryCacheService keeps it, or null. */
    public String getCountryId(String appId, String relEntityName) {
        Long countryId = appId == null ? null
                : AppCountryCacheService.getInstance().getCountryId(AppHelper.getAppNumberById(appId), relEntityName);
        return countryId == null ? null : countryId.toString();
    }
}
