/*
 * Adapts the tax item list to the app that rights are checked under, read from the form show
 * parameter each time. Under "sitbs" it drops the currency, tax calculation type, income item and
 * split algorithm columns and filters. Under any other app it drops the country type column and
 * filter instead. Under "itc" it also renames this page's tab in the app's main view, and before
 * fourteen listed operations it refuses to act when any selected item has country type "0".
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 个税项目列表插件
 */
public class TaxAppItemList extends HRDataBaseList {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        String serviceAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        if ("itc".equals(serviceAppId)) {
            changeTabName();
        }
    }

    /**
     * 修改tab名称
     */
    private void changeTabName() {
        if (null == this.getView().getMainView()) {
            // 列表设置tab名时无mainview
            return;
        }
        // 获取应用主页面，修改页签名称
        IFormView appView = SessionManager.getCurrent().getViewNoPlugin(this.getView().getFormShowParameter()
                .getCheckRightAppId() + this.getView().getMainView().getPageId());
        // The app view is looked up under the app id joined with the main view's page id, and its
        // sub tab control is renamed for the tab keyed by this list's page id.
        Tab tab = appView.getControl("_submaintab_");
        tab.updateTabName(this.getView().getPageId(),
                ResManager.loadKDString("中国个税项目列表","TaxAppItemList_1","sit-sitbs-formplugin",new Object[0]));
        // The rename is made on another view, so that view's actions are sent through this view
        // for the change to reach the client.
        this.getView().sendFormAction(appView);
    }

    /***
     * 个税基础应用中移除币种、计税类型、所得项目、分摊算法列；
     * 其他应用中移除国家/地区类型列，并显示币种、计税类型、所得项目、分摊算法列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        String appKey = this.getView().getFormShowParameter().getCheckRightAppId();

        IListColumn currencyListColumn = args.getListColumn("currency.name");// 币种
        IListColumn caltaxtypeListColumn = args.getListColumn("caltaxtype.name");// 计税类型
        IListColumn incomeitemListColumn = args.getListColumn("incomeitem");// 所得项目
        IListColumn splitalgoNameListColumn = args.getListColumn("splitalgo.name");// 分摊算法
        IListColumn countryTypeListColumn = args.getListColumn("countrytype");// 国家/地区类型
        // Only the exact key "sitbs" takes this branch; every other app, including a null key,
        // takes the else branch.
        if (HRStringUtils.equals("sitbs",appKey)){
            // 个税基础应用
            List<IListColumn> columns = args.getListColumns();
            // Removing from the args' column list keeps these columns out of the list being
            // created, unlike the setVisible calls in the other branch.
            columns.remove(currencyListColumn);// 币种、计税类型、所得项目、分摊算法 隐藏
            columns.remove(caltaxtypeListColumn);
            columns.remove(incomeitemListColumn);
            columns.remove(splitalgoNameListColumn);
        } else {
            // 其他应用
            List<IListColumn> columns = args.getListColumns();
            columns.remove(countryTypeListColumn);
            // The same value 11 is passed to all four columns, so they share one visibility
            // setting.
            currencyListColumn.setVisible(11);// 币种、计税类型、所得项目、分摊算法 显示
            caltaxtypeListColumn.setVisible(11);
            incomeitemListColumn.setVisible(11);
            splitalgoNameListColumn.setVisible(11);
        }
    }

    /**
     * 为防误操作，操作前校验所选数据
     */
    public void beforeItemClick(final BeforeItemClickEvent evt){
        String operKey = evt.getOperationKey();

        // Operation keys outside the fourteen listed cases reach the default branch and run
        // without any check.
        switch (operKey){
            case "delete":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
            case "assign":
            case "individuation":
            case "bdctrlchange":
            case "orgpermchange":
            case "assigndatasearch":
            case "assignorgsearch":
            case "unassignsearch":
                {
                    String appId = this.getView().getFormShowParameter().getCheckRightAppId();
                    // 校验数据，对于“通用的个税项目”在“国家/地区的应用”中，进行任何操作时：系统报错
                    validateField(evt, appId);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * 验证字段
     * @param appId 应用id
     */
    private void validateField(BeforeItemClickEvent evt, String appId) {
        // Checking only runs when rows are selected and the app is "itc"; with no selection or
        // under any other app the click goes ahead.
        ListSelectedRowCollection selectedDatas = this.getSelectedRows();
        Object[] pkIds = null; 
        if(!CollectionUtils.isEmpty(selectedDatas) && HRStringUtils.equals("itc", appId)){
            pkIds = selectedDatas.getPrimaryKeyValues();
            // 查询类型为“通用”的个税项目，在“国家/地区的应用”中
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxitem");
            // The country type is read fresh from the sitbs_taxitem entity for the selected
            // primary keys rather than from the list row data.
            QFilter qFilter = new QFilter("id", "in", pkIds);
            DynamicObject[] taxItemDyObjs = serviceHelper.query("countrytype", new QFilter[]{qFilter});

            List<String> countryTypeList = Arrays.stream(taxItemDyObjs).map(dynamicObject -> dynamicObject.getString("countrytype"))
                    .collect(Collectors.toList());

            // One item with country type "0" is enough to block the whole operation: selected
            // types ["1","0","1"] contain "0", so the error shows and setCancel stops the click
            // for all three rows.
            if (countryTypeList.contains("0")){
                this.getView().showErrorNotification(ResManager.loadKDString("通用的个税项目在国家/地区的应用中不允许任何操作。",
                        "TaxAppItemList_0","sit-sitbs-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 个税基础应用中移除币种、计税类型、所得项目、分摊算法过滤列；
     * 其他应用中移除国家/地区类型过滤列
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();

        List<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();

        if (HRStringUtils.equals("sitbs", appId)){
            // Each call removes a newly built column for the field name; whether it matches an
            // existing entry depends on how the column classes define equality.
            schemeFilterColumns.remove(getSchemeFilterColumnByFieldName("caltaxtype.name"));
            schemeFilterColumns.remove(getSchemeFilterColumnByFieldName("currency.name"));
            schemeFilterColumns.remove(getSchemeFilterColumnByFieldName("incomeitem"));
            schemeFilterColumns.remove(getSchemeFilterColumnByFieldName("splitalgo.name"));
        } else {
            // Any app other than "sitbs", null included, hides only the country type filter and
            // keeps the other four.
            schemeFilterColumns.remove(getSchemeFilterColumnByFieldName("countrytype"));
        }
    }

    /**
     * 根据字段名构造过滤列
     * @param fieldName 字段名称
     */
    private SchemeFilterColumn getSchemeFilterColumnByFieldName(String fieldName) {
        return new SchemeFilterColumn(fieldName);
    }
}
