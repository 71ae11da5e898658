// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.helper.qfilter;

import java.util.List;

import kd.bos.orm.query.QFilter;

public final class UpdateQFilterHelper {
    private UpdateQFilterHelper() {
    }

    /** Puts "field = value" in the list in place of the filters already on that field (or its id). */
    public static void updateQFilter(List<QFilter> filters, String field, Object value) {
        filters.removeIf(f -> field.equals(f.getProperty()) || (field + ".id").equals(f.getProperty()));
        filters.add(new QFilter(field, "=", value));
    }
}
