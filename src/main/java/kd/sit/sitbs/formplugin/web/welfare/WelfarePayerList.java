/*
 * Customizes a list of payer records. It clears the default on the org filter, limits the rule
 * picker to permitted orgs, drops linked columns based on view permission or lookup mode, and
 * fills a computed standards column. For each page, beforePackageData loads the standards for all
 * of the page's ids into a shared map, and packageData then reads that map row by row, so the two
 * calls must run in that order. Two custom operations open the coanddimref form: one edits or adds
 * the record for the focused row, the other lists current records. closedCallBack refreshes the
 * list after an edit or add.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.coandDimRef.CoandDimRefHelper;

/**
 * 保险福利缴纳方列表插件
 *
 */
public class WelfarePayerList extends HRDataBaseList implements FilterContainerInitListener {
    /**
     * 新增一个非数据库字段，参保单位-参保组-参保地有效范围
     */
    private static final String COAND_DIM_REF = "donothing_coanddimref";
    /**
     * Operation key that opens the list of current coanddimref records; COAND_DIM_REF serves both
     * as an operation key and as a list column key.
     */
    private static final String VIEW_COAND_DIM_REF = "donothing_viewcoanddimref";
    /**
     * Page cache keyed by payer id. beforePackageData replaces the whole map for every page, so it
     * holds only the current page's rows.
     */
    private Map<Long, List<DynamicObject>> sinSurStdsByPayerId = new HashMap<>(16);

    /**
     * 更改过滤容器，单位去除默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // Only the common filter on org.name loses its default, so the list opens without an org
        // restriction; other filter columns keep their defaults.
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (HRStringUtils.equals(commonFilterColumn.getFieldName(), "org.name")) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The parent's F7 filters are set first; the filter added below is appended to the same
        // list.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        String appNumber = AppHelper.getAppNumberById(getView().getFormShowParameter().getAppId());
        // Permission orgs are fetched on every F7 opening, even for fields the switch ignores;
        // when the Optional is empty no org filter is added.
        Optional<List<Long>> permOrgsOpt = SITPermissionServiceHelper.getPermOrgsOpt(
                "31", appNumber,
                "sitbs_basecalrule", "47150e89000000ac");
        switch (fieldName) {
            // The id and the name search of the rule picker both get the same org-scoped base data
            // filter.
            case "basecalrule.id":
            case "basecalrule.name":
                permOrgsOpt.ifPresent(orgIds ->
                        filters.add(SITPermissionServiceHelper.getBaseDataFilter(
                                "sitbs_basecalrule", orgIds, true))
                );
                break;
            default:
                break;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The listener is registered only when the filter container exists, so filterContainerInit
        // runs only on lists that have one.
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Outside lookup mode, columns depend on the user's view permission. In lookup mode the
        // coanddimref column is always dropped and mulsinsurstd stays.
        if (!isLookup()) {
            removeColumn(args);
        } else {
            List<IListColumn> columnList = args.getListColumns();
            Iterator<IListColumn> iterator = columnList.iterator();
            while (iterator.hasNext()) {
                IListColumn next = iterator.next();
                String listFieldKey = next.getListFieldKey();
                if (COAND_DIM_REF.equals(listFieldKey)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the column list is being walked.
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void beforePackageData(final BeforePackageDataEvent ex) {
        // 获取列表查出来的数据
        DynamicObjectCollection dynamicObjectCollection = ex.getPageData();
        // Collects only the current page's ids, so one batched query replaces a query per row; an
        // empty page gives an empty id list.
        List<Object> welfarePayerIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfarePayerIds.add(dynamicObject.getLong("id"));
        }
        // The returned map is keyed by payer id and read by packageData for each row of this page.
        sinSurStdsByPayerId = CoandDimRefHelper.querySinSurStd(welfarePayerIds);
    }

    @Override
    public void packageData(final PackageDataEvent evt) {
        DynamicObject rowData = evt.getRowData();
        Object pkValue = rowData.getPkValue();
        ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case "mulsinsurstd":
                // Looks up by the row's primary key. A row with no standards gets no format value,
                // so its cell keeps its default.
                List<DynamicObject> sinSurStds = sinSurStdsByPayerId.get(pkValue);
                StringJoiner stringJoiner = new StringJoiner(";");
                if (sinSurStds != null && sinSurStds.size() > 0) {
                    for (DynamicObject sinSurStd : sinSurStds) {
                        // Names are joined with semicolons, e.g. standards named A and B render as
                        // "A;B".
                        stringJoiner.add(sinSurStd.getString("name"));
                    }
                    evt.setFormatValue(stringJoiner.toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case COAND_DIM_REF:
                // Works on the focused row; the helper returns that row's existing coanddimref
                // record, or null when none exists yet.
                ListView view = (ListView) this.getView();
                ListSelectedRow currentSelectedRowInfo = view.getCurrentSelectedRowInfo();
                DynamicObject dynamicObject = CoandDimRefHelper.getCoandDimRef(currentSelectedRowInfo);
                FormShowParameter formShowParameter;
                // An existing record opens the modify page, otherwise the add-new page opens; each
                // path checks its own permission item.
                if (dynamicObject != null) {
                    //当前已存在参保组-参保地-参保单位数据,修改当前的有效范围
                    formShowParameter = modifyCoandDimRefData(dynamicObject);
                } else {
                    formShowParameter = newCoandDimRefData(currentSelectedRowInfo);
                }
                // Null means the permission check failed and a tip was already shown, so nothing
                // opens.
                if (formShowParameter != null) {
                    this.getView().showForm(formShowParameter);
                }
                break;
            case VIEW_COAND_DIM_REF:
                showListCoandDimRef();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only pages opened with this action id trigger the refresh, which reruns
        // beforePackageData so the mulsinsurstd column shows the changes.
        if ("sitbs_coanddimref".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    private void showListCoandDimRef() {
        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("currentversion", "1");
        // The page id joins this view's page id, the form key and the local session id.
        FormShowParameter showParameter = CoandDimRefHelper.showCurrentList(customParamMap,
                this.getView().getPageId() + "sitbs_coanddimref" + RequestContext.get().getLocalSessionId());
        this.getView().showForm(showParameter);
    }

    private FormShowParameter newCoandDimRefData(ListSelectedRow currentSelectedRowInfo) {
        // Uses a different permission item for adding than modifyCoandDimRefData uses for editing;
        // both are checked against the check-right app.
        if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()), "sitbs_coanddimref", "47156aff000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户不具有参保单位-参保标准关联关系的新增权限，请联系管理员。",
                    "WelfarePayerEdit_3", "sit-sitbs-formplugin", new Object[0]));
            return null;
        }
        Map<String, Object> customParamMap = new HashMap<>(16);
        // Passes the selected row's primary key so the new record is created for that payer.
        customParamMap.put("welfarePayerId", currentSelectedRowInfo.getPrimaryKeyValue());
        FormShowParameter baseShowParameter = CoandDimRefHelper.openAddNewPage(customParamMap);
        // The callback key matches the one closedCallBack tests, so closing the page refreshes the
        // list.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "sitbs_coanddimref"));
        return baseShowParameter;
    }

    private FormShowParameter modifyCoandDimRefData(DynamicObject dynamicObject) {
        if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()), "sitbs_coanddimref", "4715a0df000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户不具有参保单位-参保标准关联关系的修改权限，请联系管理员。",
                    "WelfarePayerEdit_4", "sit-sitbs-formplugin", new Object[0]));
            return null;
        }
        Object pkId = dynamicObject.get("id");
        long boid = dynamicObject.getLong("boid");
        Map<String, Object> customParamMap = new HashMap<>(16);
        // A boid of 0 falls back to the record's own id, e.g. id 100 with boid 0 sends boid 100,
        // while boid 55 is sent unchanged.
        if (boid == 0) {
            customParamMap.put("boid", pkId);
        } else {
            customParamMap.put("boid", boid);
        }
        // currentDataId always carries the record's own id, whatever boid holds.
        customParamMap.put("currentDataId", pkId);
        FormShowParameter formShowParameter = CoandDimRefHelper.openModifyPage(customParamMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "sitbs_coanddimref"));
        return formShowParameter;
    }

    private boolean isLookup() {
        boolean isLookup = false;
        // Only a list show parameter carries the lookup flag; any other show parameter counts as
        // non-lookup.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }

    private void removeColumn(BeforeCreateListColumnsArgs args) {
        // One permission check decides both columns: without view permission on sitbs_coanddimref,
        // mulsinsurstd and the coanddimref column are both removed.
        boolean sinSurStdHasViewPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()), "sitbs_coanddimref", "47150e89000000ac");
        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> iterator = columnList.iterator();
        while (iterator.hasNext()) {
            IListColumn next = iterator.next();
            String listFieldKey = next.getListFieldKey();
            if ("mulsinsurstd".equals(listFieldKey) && !sinSurStdHasViewPerm) {
                iterator.remove();
            } else if (COAND_DIM_REF.equals(listFieldKey) && !sinSurStdHasViewPerm) {
                iterator.remove();
            }
        }
    }
}
