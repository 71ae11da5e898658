// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.basedataref;

/** The outcome of a reference check for one referenced pk: the entity that refers to it. */
public class BaseDataCheckRefrenceResult {
    private final String refEntityNumber;

    public BaseDataCheckRefrenceResult(String refEntityNumber) {
        this.refEntityNumber = refEntityNumber;
    }

    public String getRefEntityNumber() {
        return refEntityNumber;
    }
}
