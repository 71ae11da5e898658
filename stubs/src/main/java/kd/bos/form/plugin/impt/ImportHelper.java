// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

public final class ImportHelper {
    private ImportHelper() {
    }

    /** Drops the bills whose rows the log already marks failed (the cache is for lookups, unused here). */
    public static void invalidBill(List<ImportBillData> billDatas, ImportLogger logger, Map<String, Object> cache) {
        billDatas.removeIf(bill -> bill.getData() != null && logger.getFailedRows().contains(bill.getData().getInteger("rowNum")));
    }
}
