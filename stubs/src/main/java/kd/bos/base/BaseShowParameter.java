// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
