// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.operate.result;

/** One error or validation message of an operation. */
public interface IOperateInfo {
    String getMessage();

    /** The pk of the record the message is about, if any. */
    default Object getPkValue() {
        return null;
    }
}
