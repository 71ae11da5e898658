/*
 * Batch-import plugin for the social insurance type form that, before each save, stores the form's
 * app id in the import context under the "appid" option and then runs the standard save.
 */
package kd.sit.sitbs.formplugin.web.sinsurtype;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class SocInsuranceTypeBatchImportPlugin extends BatchImportPlugin {
	
	@Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// 将表单的应用标识传入导入上下文
		this.ctx.addOption("appid", this.ctx.getFormShowParameterAppId());
		return super.save(rowdatas, logger);
		
	}
}
