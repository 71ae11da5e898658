/*
 * Configures batch import of linked insurance-standard records on top of HisBatchImportPlugin.
 * Rows are keyed by welfarepayer, that field is the only override choice offered, and each save
 * passes the current app id.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;

/**
 * @Description 关联参保标准导入
 */
public class CoanddimRefImportPlugin extends HisBatchImportPlugin {

    /**
     * 默认的关键字段
     */
    @Override
    public String getDefaultKeyFields() {
        return "welfarepayer";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        LocaleString number = ResManager.getLocaleString("参保单位", "SinsurFileImportStartPlugin_0", "");
        items.add(new ComboItem(number, "welfarepayer"));
        return items;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The appid option is added to the shared context before each batch save, so the base save
        // runs with it.
        ctx.addOption("appid", ctx.getFormShowParameterAppId());
        return super.save(rowdatas, logger);
    }
}
