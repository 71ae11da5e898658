/*
 * Customises the list page of tax calculation formulas. In the plain list it freezes the number
 * and name columns and hides the version compare button. It also defaults the create-org common
 * filter to an empty value and points the result filter lookup at tax items, adding a
 * data-permission filter when the user lacks permission for all orgs.
 */
package kd.sit.sitbs.formplugin.web.formula;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 *
 * @Description 个税计算公式列表
 */
@SuppressWarnings("all")
public class TaxCalFormulaList extends HRDataBaseList {

    // 冻结列字段
    private static final String FIXED_FIELDS = "number,name";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 列表展示时，冻结列
        String formId = this.getView().getFormShowParameter().getFormId();
        // Columns are frozen only when the form is bos_list. The match is a substring test against
        // "number,name", so the keys number and name both qualify.
        if ("bos_list".equals(formId)) {
            List<IListColumn> columns = args.getListColumns();
            columns.forEach(column -> {
                if (FIXED_FIELDS.contains(column.getListFieldKey())) {
                    column.setFixed(true);
                }
            });
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 去掉版本对比功能
        this.getView().setVisible(Boolean.FALSE, "versionchangecomparebtn");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        CommonFilterColumn commFilter;
        String fieldName;
        if (commonFilterColumnList != null) {
            for (FilterColumn listFilter : commonFilterColumnList) {
                commFilter = (CommonFilterColumn) listFilter;
                fieldName = commFilter.getFieldName();
                if (fieldName.equals("createorg.name")) {
                    // The create-org name filter starts with a single empty string as its default
                    // value.
                    commFilter.setDefaultValues(new Object[] {""});
                }
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Lookups on sitbs_taxcalresult are redirected to sitbs_taxitem, so the filter picks from
        // tax items.
        if (StringUtils.isNotBlank(args.getRefEntityId()) && args.getRefEntityId().equals("sitbs_taxcalresult")) {
            args.setRefEntityId("sitbs_taxitem");
            HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("30",
                "17/+CT1QBPNP",
                "sitbs_taxcalformula",
                "47150e89000000ac");
            // No filter is added when the permission result is null or grants all orgs; otherwise
            // the list is limited to tax items of the permitted orgs, if such a filter can be
            // built.
            if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                QFilter baseDataFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_taxitem", permOrgs.getHasPermOrgs(), true);
                if (baseDataFilter != null) {
                    args.getCustomQFilters().add(baseDataFilter);
                }
            }
        }
    }
}
