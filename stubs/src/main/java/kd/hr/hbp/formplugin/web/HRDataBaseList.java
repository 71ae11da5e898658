// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** Base of HR base-data list plugins; passes every event through. */
public class HRDataBaseList extends AbstractListPlugin {
}
