// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * The import of history-model data: a row overrides the record its key fields find (the default
 * key fields unless the start form chose others, from the override choices).
 */
public class HisBatchImportPlugin extends BatchImportPlugin {
    public String getDefaultKeyFields() {
        return "number";
    }

    /** The fields the user may choose as key fields. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString("number"), "number"));
        return items;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ctx.getOption().putIfAbsent("KeyFields", getDefaultKeyFields());
        return super.save(rowdatas, logger);
    }
}
