// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.importutil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class ImportOperationResultHelper {
    private ImportOperationResultHelper() {
    }

    /** Adds each error of the operation to the import row of its record (by the record's pk). */
    public static void dealOperationResult(OperationResult result, Map<Long, Integer> pkIdAndRowNum,
                                           Map<Integer, List<String>> rowNumAndErrInfo) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Object pk = info.getPkValue();
            Integer rowNum = pk == null ? null : pkIdAndRowNum.get(Long.valueOf(pk.toString()));
            if (rowNum != null) {
                rowNumAndErrInfo.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(info.getMessage());
            }
        }
    }
}
