package kd.sit.sitbs.business.socinsurance.standardcfg.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/** The service of the standard configuration card (sitbs_sinsurstdcfg). */
public class SocInsuranceStandardCfgService {
    public static SocInsuranceStandardCfgService createInstance() {
        return new SocInsuranceStandardCfgService();
    }

    /**
     * The rows a configuration may pick from the entity: audited, enabled and of its country; the
     * insurance items also of its insurance type.
     */
    public QFilter getCommonQFilter(DynamicObject cfg, String entityNumber) {
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter().and("country.id", "=", cfg.getLong("country.id"));
        if ("sitbs_insuranceitem".equals(entityNumber)) {
            filter.and("group.id", "=", cfg.getLong("insurtype.id"));
        }
        return filter;
    }
}
