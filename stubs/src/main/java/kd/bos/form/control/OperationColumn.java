// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

/** A grid column of operation links. */
public class OperationColumn extends Control {
    private final List<OperationColItem> operationColItems = new ArrayList<>();

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    /** The links of one row as they go to the client. */
    public List<OperationColItem> getBindingOperationColItems(List<OperationColItem> items) {
        return items;
    }
}
