/*
 * Before each batch save, adds the form's show-parameter app ID to the import context as the
 * "appid" option, then lets the base import plugin save the rows.
 */
package kd.sit.sitbs.formplugin.web.sinsur;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 数据导入保存时传递应用ID
 *
 * @see BatchImportPlugin
 */
public class SInsurBatchImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(final List<ImportBillData> rowdatas, final ImportLogger logger) {
        ctx.addOption("appid", ctx.getFormShowParameterAppId());
        return super.save(rowdatas, logger);
    }
}
