// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.entity.TaxItemEntity;

/** The tax items (sitbs_taxitem) of a tax category. */
public interface TaxItemService {
    /**
     * By id, in store order: the items of the category that are for any country or for the
     * country, of the org's base data (orgId 0: any org), only audited and enabled ones when
     * onlyValid, and under the filters.
     */
    Map<Long, TaxItemEntity> loadTaxItems(long countryId, long taxCategoryId, long orgId, boolean onlyValid,
            QFilter[] filters);
}
