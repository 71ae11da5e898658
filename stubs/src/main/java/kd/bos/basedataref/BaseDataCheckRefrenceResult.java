// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.basedataref;

/** The outcome of a reference check for one referenced pk. */
public class BaseDataCheckRefrenceResult {
}
