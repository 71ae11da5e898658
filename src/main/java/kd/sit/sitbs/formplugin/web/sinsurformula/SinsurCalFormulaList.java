/*
 * Adjusts the list view of calculation formulas: after binding it hides the version change compare
 * button. It also sets the default value of the create org name filter column. In the filter
 * panel, an F7 for sitbs_sinsurcalresult is redirected to sitbs_insuranceitem.
 */
package kd.sit.sitbs.formplugin.web.sinsurformula;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 計算公式維護-单据列表
 *
 */
public class SinsurCalFormulaList extends HRDataBaseList {
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // The button is hidden each time the list binds data.
        getView().setVisible(false,"versionchangecomparebtn");
    }

    /**
     * 初始化过滤控件
     *
     * @param args 事件参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (commonFilterColumnList != null){
            for (FilterColumn listFilter : commonFilterColumnList) {
                // Each common filter column is cast to CommonFilterColumn, so all columns in this
                // list must be of that type.
                CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
                String fieldName = commFilter.getFieldName();
                //过滤控件默认值设置
                if ("createorg.name".equals(fieldName)){
                    commFilter.setDefaultValues(new Object[]{
                            ""
                    });
                }

            }
        }
    }

    /**
     * 单据体过滤面板F7字段选择前的事件
     *
     * @param args 事件参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only this one reference entity is redirected; a blank id or any other entity keeps the
        // F7 unchanged.
        if(StringUtils.isNotBlank(args.getRefEntityId()) && args.getRefEntityId().equals("sitbs_sinsurcalresult")){
            args.setRefEntityId("sitbs_insuranceitem");
        }
    }
}
