// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/** An operation plugin of an entity: it gets the operation's option and is called before the data is stored. */
public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
