// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.validate;

import java.util.LinkedHashSet;
import java.util.Set;

/** The validation outcome of an operation: the indexes of the data that failed. */
public class ValidateResultCollection {
    private final Set<Integer> errorDataIndexs = new LinkedHashSet<>();

    public Set<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }
}
