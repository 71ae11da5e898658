// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

/** Base of HR base-data edit plugins; passes every event through. */
public class HRDataBaseEdit extends AbstractBasePlugIn {
}
