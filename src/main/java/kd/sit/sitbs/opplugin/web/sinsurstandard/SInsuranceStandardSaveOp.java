/*
 * Before a save's transaction, copies the insurance type details that the standard's editor keeps
 * in its page cache into the entries (stdentryentity) of each standard being saved. It does this
 * only when the operation option carries is_detail_view as "true"; any other save stores the
 * standards as they came in.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandard;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 五险一金标准保存操作插件: from the standard's editor (is_detail_view), the editor page's cache
 * (insur_type_cache_key) becomes the standard's entries before it is stored.
 */
public class SInsuranceStandardSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        OperateOption option = this.getOption();
        // A missing variable reads as "false", so saves that do not come from the editor return
        // here and keep their entries unchanged.
        if (!Boolean.parseBoolean(option.getVariableValue("is_detail_view", Boolean.FALSE.toString()))) {
            return;
        }
        // The cached DTO is read once, through the key in insur_type_cache_key, and the same DTO
        // is written into every standard in the operation.
        StandardDimDTO dto = SocInsuranceStandardService.getStandardDimDTOFromCache(option.getVariableValue("insur_type_cache_key"));
        for (DynamicObject std : args.getDataEntities()) {
            SocInsuranceStandardService.createInstance().setInsurTypeInfoToStdEntries(dto, std.getDynamicObjectCollection("stdentryentity"));
        }
    }
}
