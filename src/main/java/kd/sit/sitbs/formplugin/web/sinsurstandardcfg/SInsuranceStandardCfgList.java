/*
 * Adjusts the configuration list before its columns are built. When the form is opened with custom
 * param hisinfolist="hisinfolist" or option="showhisversion", it hides and disables the
 * version-compare button and removes every operation column. Without custom params, nothing
 * changes.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandardcfg;

import java.util.Map;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListOperationColumn;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 统筹地社保政策标准配置 列表界面
 *
 */
public class SInsuranceStandardCfgList extends HRDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }
        // Either marker is enough, and both are compared as exact string values.
        if ("hisinfolist".equals(customParams.get("hisinfolist")) ||
                "showhisversion".equals(customParams.get("option"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"versionchangecomparebtn"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"versionchangecomparebtn"});
            // 清除操作列
            args.getListColumns().removeIf(iListColumn -> iListColumn instanceof ListOperationColumn);
        }
    }
}
