// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of HR dynamic form plugins; passes every event through. */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
