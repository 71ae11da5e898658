// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import kd.bos.form.plugin.ImportStartPlugin;

/** The import start form of history-model data. */
public class HisImportStartPlugin extends ImportStartPlugin {
}
