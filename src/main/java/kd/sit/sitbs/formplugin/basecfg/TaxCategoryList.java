/*
 * Runs the tax category list. It collapses or keeps panels depending on whether the list is a
 * lookup, and fills the tax-group filter with every tax group. It preselects a group passed in as
 * "taxgroupid" and narrows the country filter to countries that some category uses. Filters on the
 * display field "taxgroupsearch" are rewritten to the stored "group" field before querying. Enable
 * and disable run in two rounds: beforeDoOperation cancels the first request and shows a
 * confirmation, and confirmCallBack runs the operation again with a marker option that lets the
 * second round pass.
 */
package kd.sit.sitbs.formplugin.basecfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 个税种类列表插件
 */
public class TaxCategoryList extends HRDataBaseList {

    /**
     * 禁用 二次操作字段
     */
    private static final String DISABLE_AFTERCONFIRM = "notfirstdisable";
    /**
     * 启用 二次操作字段
     */
    private static final String ENABLE_AFTERCONFIRM = "notfirstenable";

    /**
     * Split container whose left panel is collapsed for normal lists and left open for lookups.
     */
    private static final String TREE_PANEL = "splitcontainerap";


    @Override
    public void afterBindData(EventObject ex) {
        super.afterBindData(ex);
        // Only list views are adjusted; with any other show parameter type nothing changes here.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            if (!listShowParameter.isLookUp()) {
                SplitContainer splitc = this.getControl(TaxCategoryList.TREE_PANEL);
                splitc.hidePanel(SplitDirection.left, true);
            } else {
                // In lookup mode the left panel stays, and the iscontainlower field is hidden
                // instead.
                FieldEdit isContainLower = this.getControl("iscontainlower");
                isContainLower.setVisible("", false);
            }
        }
    }

    /**
     * taxgroupsearch转换
     */
    @Override
    public void setFilter(SetFilterEvent ex) {
        super.setFilter(ex);
        List<QFilter> qFilters = ex.getQFilters();
        for (QFilter qFilter : qFilters) {
            // The match is by substring, so any property containing the term is rewritten, e.g.
            // "taxgroupsearch.name" becomes "group.name"; the filter is changed in place, so the
            // list query uses the new property.
            if (qFilter != null && qFilter.getProperty().contains("taxgroupsearch")) {
                //条件字段
                String property = qFilter.getProperty();
                //新条件字段
                String newProperty = property.replace("taxgroupsearch", "group");
                //使用__setProperty方法修改条件字段
                qFilter.__setProperty(newProperty);
                // Nested conditions are only checked under a top-level filter that matched, and
                // each matching nest is renamed the same way.
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (!CollectionUtils.isEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        if (nest.getFilter() != null && nest.getFilter().getProperty().contains("taxgroupsearch")) {
                            //条件字段
                            String nestProperty = nest.getFilter().getProperty();
                            //新条件字段
                            String nestNewProperty = nestProperty.replace("taxgroupsearch", "group");
                            //使用__setProperty方法修改条件字段
                            nest.getFilter().__setProperty(nestNewProperty);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置筛选面板中所属个税大类初始化数据
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 初始化所属个税大类初始化数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxgroup");
        // Loads all tax groups, enabled or not, since no filter is passed.
        DynamicObject[] dynamicObjects = helper.query("id, name", null);
        List<ComboItem> taxGroupSearchNameComboItems = new ArrayList<>(16);
        // Collectors.toMap throws on a repeated id; the combo items then follow HashMap iteration
        // order, not query order.
        Map<Long, DynamicObject> taxGroupMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        for (Map.Entry<Long, DynamicObject> entry : taxGroupMap.entrySet()) {
            ComboItem taxGroup = new ComboItem();
            taxGroup.setCaption(LocaleString.fromMap((Map) entry.getValue().get("name")));
            // The combo value is the id as a string, the same form used below when a passed
            // taxgroupid is preselected.
            taxGroup.setValue(entry.getValue().getString("id"));
            taxGroupSearchNameComboItems.add(taxGroup);
        }
        //所属个税大类初始化数据设置
        setTaxGroupSearchNameValue(args, taxGroupSearchNameComboItems);

        //进入个税大类tab后，筛选条件中选取大类名称
        Long taxgroupid = getView().getFormShowParameter().getCustomParam("taxgroupid");
        if (taxgroupid != null) {
            List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            if (commonFilterColumnList != null) {
                for (FilterColumn listFilter : commonFilterColumnList) {
                    CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                    String fieldName = commFilter.getFieldName();
                    switch (fieldName) {
                        case "taxgroupsearch.name":
                            // String.valueOf makes the default match the string values of the
                            // combo items, e.g. id 1001 preselects the item with value "1001".
                            commFilter.setDefaultValues(new Object[]{String.valueOf(taxgroupid)});
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * 所属个税大类初始化数据设置
     */
    private void setTaxGroupSearchNameValue(FilterContainerInitArgs args, List<ComboItem> taxGroupSearchNameComboItems) {
        // Expects the filter panel to have a "taxgroupsearch.name" common filter column, since the
        // result is cast and used without a null check.
        FilterColumn taxGroupSearchNameFilterColumn = args.getFilterColumn("taxgroupsearch.name");
        CommonFilterColumn taxGroupSearchNameCommonFilterColumn = (CommonFilterColumn) taxGroupSearchNameFilterColumn;
        taxGroupSearchNameCommonFilterColumn.setComboItems(taxGroupSearchNameComboItems);
    }

    /**
     * 过滤面板中的字段值过滤事件
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "country.name":
                List<QFilter> countryNameFilters = args.getQFilters();
                // 获取国家类别中所有国家id
                Set<Long> allCountryIds = this.getAllCountryIds();
                // This extra condition limits the country filter's choices to countries referenced
                // by at least one tax category.
                QFilter countryFilter = new QFilter("id", "in", allCountryIds);
                countryNameFilters.add(countryFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 获取国家类别中所有国家id
     *
     * @return Set<Long>
     */
    private Set<Long> getAllCountryIds() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcategory");
        DynamicObject[] dynamicObjects = helper.query("id,country", null);
        // Categories with no country are skipped, and the set merges categories that share a
        // country into one id.
        Set<Long> countryIds = new HashSet<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject country = dynamicObject.getDynamicObject("country");
            if (null != country) {
                Long id = country.getLong("id");
                countryIds.add(id);
            }
        }
        return countryIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Whether the marker variable is present in the operation option separates a first request
        // (no marker: ask, then cancel) from the re-run started by confirmCallBack (marker set: go
        // ahead); only its presence is checked.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "disable":
                RefObject<String> disableAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(TaxCategoryList.DISABLE_AFTERCONFIRM, disableAfterConfirm)) {
                    this.confirmDisable();
                    // Cancelling stops this first run, so the operation only takes effect after
                    // the user confirms.
                    args.setCancel(true);
                }
                break;
            case "enable":
                RefObject<String> enableAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(TaxCategoryList.ENABLE_AFTERCONFIRM, enableAfterConfirm)) {
                    this.confirmEnable();
                    args.setCancel(true);
                }
            default:
                break;
        }
    }

    private void confirmEnable() {
        String msg;
        // The selected keys decide which prompt is shown: the two-part message warns that enabling
        // also enables the parent tax group.
        boolean hasTaxGroupDisabled = hasTaxGroupDisabled(getSelectedRowsId());
        if (hasTaxGroupDisabled) {
            String msg1 = ResManager.loadKDString("启用后在新增个税项目时将可以使用该个税种类，确定要启用选中的个税种类吗？", "TaxCategoryList_2", "sit-sitbs-formplugin");
            String msg2 = ResManager.loadKDString("注意：当前个税种类所属的个税大类已被禁用，启用后将同步启用所属的个税大类。", "TaxCategoryList_3", "sit-sitbs-formplugin");

            msg = msg1 + "\\r\\n" + msg2;
        } else {
            msg = ResManager.loadKDString("启用后在新增个税项目时将可以使用该个税种类，确定要启用选中的个税种类吗？", "TaxCategoryList_1", "sit-sitbs-formplugin");
        }
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("enable"));
    }

    /**
     * Queries the selected categories together with their group's enable flag and returns true at
     * the first one whose group has enable false; returns false when none do or no rows come back.
     */
    private boolean hasTaxGroupDisabled(List<Long> selectedRowsId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcategory");
        DynamicObject[] dynamicObjects = helper.query("id,group.enable", new QFilter[]{new QFilter("id", "in", selectedRowsId)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (Boolean.FALSE.equals(dynamicObject.getBoolean("group.enable"))) {
                return true;
            }
        }
        return false;
    }

    private List<Long> getSelectedRowsId() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> pKIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Expects the list primary keys to be Long values; any other key type fails this cast.
            Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
            pKIds.add(primaryKeyValue);
        }
        return pKIds;
    }

    /**
     * 禁用提示
     */
    private void confirmDisable() {
        String msg = ResManager.loadKDString("禁用后在新增个税项目时将无法使用该个税种类，确定要禁用选中的个税种类吗？", "TaxCategoryList_0", "sit-sitbs-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent ex) {
        switch (ex.getCallBackId()) {
            case "disable":
                // Only a Yes result runs the operation again; any other result leaves it undone.
                if (MessageBoxResult.Yes.equals(ex.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    // Marker read by beforeDoOperation, so the re-run is not cancelled a second
                    // time.
                    operateOption.setVariableValue(TaxCategoryList.DISABLE_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("disable", operateOption);
                }
                break;
            case "enable":
                if (MessageBoxResult.Yes.equals(ex.getResult())) {

                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(TaxCategoryList.ENABLE_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("enable", operateOption);
                }

            default:
                break;
        }
    }

}
