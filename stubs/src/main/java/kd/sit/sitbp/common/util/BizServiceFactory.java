// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.TaxItemService;
import kd.sit.sitbp.common.entity.TaxItemEntity;

/** The business services of the module by name ("TaxItemService"), working on the store. */
public final class BizServiceFactory {
    private BizServiceFactory() {
    }

    public static Object lookup(String serviceName) {
        return "TaxItemService".equals(serviceName) ? new StoreTaxItemService() : null;
    }

    private static class StoreTaxItemService implements TaxItemService {
        @Override
        public Map<Long, TaxItemEntity> loadTaxItems(long countryId, long taxCategoryId, long orgId, boolean onlyValid,
                QFilter[] filters) {
            List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
            all.add(new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId));
            all.add(new QFilter("countrytype", "=", "0").or(new QFilter("country.id", "=", countryId)));
            if (orgId != 0L) {
                all.add(new QFilter("createorg.id", "=", orgId));
            }
            if (onlyValid) {
                all.add(new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1")));
            }
            Map<Long, TaxItemEntity> items = new LinkedHashMap<>();
            for (DynamicObject row : Store.query("sitbs_taxitem", all.toArray(new QFilter[0]))) {
                TaxItemEntity item = new TaxItemEntity();
                item.setId(row.getLong("id"));
                item.setName(row.getLocaleString("name"));
                item.setDatatypeId(row.getLong("datatype.id"));
                item.setDataPrecisionScale(row.getInt("dataprecision.scale"));
                item.setDataLength(row.getInt("datalength"));
                items.put(item.getId(), item);
            }
            return items;
        }
    }
}
