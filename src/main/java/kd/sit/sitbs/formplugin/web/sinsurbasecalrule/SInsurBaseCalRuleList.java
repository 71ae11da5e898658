/*
 * Rebuilds the columns of the rule list when it is opened as a history view, and leaves the normal
 * list unchanged. It removes the creator name and creation time columns. It then puts them back,
 * newly made, just before each column whose key contains "modifier". isHisList spots history views
 * from custom show parameters.
 */
package kd.sit.sitbs.formplugin.web.sinsurbasecalrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

/**
 * 社保计算基数规则-列表
 *
 */
public class SInsurBaseCalRuleList extends HRDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 查看历史页面不展示创建人、创建时间
        if (isHisList(getView())) {
            // A null or empty column list leaves nothing to rearrange.
            List<IListColumn> listColumns = args.getListColumns();
            if (listColumns == null || listColumns.size() == 0){
                return;
            }
            listColumns.removeIf(listColumn -> ("creator.name".equals(listColumn.getListFieldKey())) || ("createtime".equals(listColumn.getListFieldKey())));

            // 在更新人上面新增上创建信息
            List<IListColumn> tmpListColumns = new ArrayList<>(listColumns);
            int index = 0;
            // index counts positions in the copy, so once a pair is inserted, later positions in
            // the live list are off by two.
            for (IListColumn listColumn : tmpListColumns) {
                //更新人
                if (listColumn.getListFieldKey() != null && listColumn.getListFieldKey().contains("modifier")) {
                    //创建时间
                    ListColumn createTime = HisModelListCommonTool.createListColumn("createtime", SocInsuranceErrInfoEnum.COMMON_CREATE_TIME.getErrInfo());
                    // Both inserted columns get visibility flag 0.
                    createTime.setVisible(0);

                    // Both columns go in at the same index, so creator.name ends up before
                    // createtime. For example, [number, name, modifier.name] becomes [number,
                    // name, creator.name, createtime, modifier.name].
                    listColumns.add(index,createTime);

                    //创建人
                    ListColumn creatorName = HisModelListCommonTool.createListColumn("creator.name", SocInsuranceErrInfoEnum.COMMON_CREATOR_NAME.getErrInfo());
                    creatorName.setVisible(0);

                    listColumns.add(index,creatorName);
                }
                index++;
            }
        }
    }

    private boolean isHisList(IFormView view){
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // Either the "hisinfolist" parameter set to "hisinfolist" or the "option" parameter set to
        // "showhisversion" marks a history list.
        return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"));
    }
}
