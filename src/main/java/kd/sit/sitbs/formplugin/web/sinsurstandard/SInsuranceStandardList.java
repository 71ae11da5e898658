/*
 * A list plugin for the social insurance standard list. When a referencing form opens the list as
 * a lookup, setFilter limits the rows to those that match the insurance area, first effective date
 * and organisation. The referencing form writes those values beforehand with the static
 * beforeSinSurStdF7Select helper. In history views the plugin also hides the description column.
 * Two operations open other forms: the all-company reference list and a modal import dialog.
 * Closing the import dialog returns the callback id sitbs_sinsurstdmd, and closedCallBack then
 * refreshes the bill list.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbs.business.coandDimRef.CoandDimRefHelper;
import kd.sit.sitbs.formplugin.web.sinsurstandard.imported.SInsuranceStandardBatchImportPlugin;
import kd.sit.sitbs.formplugin.web.welfare.CoanddimRefEdit;

public class SInsuranceStandardList extends HRDataBaseList {
    private final static Log LOGGER = LogFactory.getLog(CoanddimRefEdit.class);
    /**
     * Operation key that opens the company reference list in its current version.
     */
    private static final String SHOW_ALL_COMPANY_REFERENCED = "showallcoref";
    /**
     * 自定义参数: 标识由其他业务组件引用打开
     */
    public static final String COANDDIM_REF = "CoanddimRef";
    /**
     * 参保地主档ID
     */
    public static final String PLACE_OF_WELFAREID = "placeOfWelfareId";

    /**
     * 导入社保标准数据操作
     */
    public static final String IMPORT_STANDARD_DATA_OP = "donothing_importdata";

    /**
     * 社保标准标识
     */
    public static final String SIN_SUR_STD = "sinsurstd";

    /**
     * 列表过滤事件
     *
     * @param event 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 获取列表界面打开参数
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 通过自定义参数 CoanddimRef 区分业务组件引用社保福利基础资料界面
        String coanddimRef = listShowParameter.getCustomParam(COANDDIM_REF);
        // 引用时按参保地、首次参保执行日期和所属组织过滤数据
        if (listShowParameter.isLookUp() && HRStringUtils.isNotEmpty(coanddimRef)) {
            // The date arrives as a yyyy-MM-dd string, the same pattern beforeSinSurStdF7Select
            // uses to write it.
            String bsed = listShowParameter.getCustomParam("bsed");
            // Stays null when the caller had no welfare payer, because beforeSinSurStdF7Select
            // sets this param only for a non-null payer.
            Long placeOfWelfareId = listShowParameter.getCustomParam(PLACE_OF_WELFAREID);
            String orgId = listShowParameter.getCustomParam("orgId");
            QFilter insurAreaFilter = new QFilter("insurarea", "=", placeOfWelfareId);
            // 首次参保执行日期不晚于业务执行日期
            try {
                // The date condition is added only if parsing succeeds; on a ParseException the
                // row set is narrowed by area and organisation alone.
                QFilter firstBsedFilter = new QFilter("firstbsed", "<=", HRDateTimeUtils.parseDate(bsed, "yyyy-MM-dd"));
                insurAreaFilter.and(firstBsedFilter);
            } catch (ParseException parseException) {
                LOGGER.error("日期转换异常");
            }

            // The platform base data service builds the organisation-scoped visibility filter for
            // the standard entity; a null result adds no organisation condition.
            IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
            QFilter orgFilter = baseDataService.getBaseDataFilter("sitbs_sinsurstd", Long.valueOf(orgId));
            if (orgFilter != null) {
                insurAreaFilter.and(orgFilter);
            }
            // All conditions are joined with AND into one filter and appended to the event, so
            // they narrow whatever filters the list already has.
            event.getQFilters().add(insurAreaFilter);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The insert-data button is hidden for every list view, not only history views.
        getView().setVisible(Boolean.FALSE, "insertdatabtn");

        boolean hisList = isHisList(this.getView());
        // 历史数据 隐藏描述字段
        if (hisList) {
            // The iterator removes the description column while walking the list, which avoids a
            // ConcurrentModificationException from removing during a for-each loop.
            List<IListColumn> columnList = args.getListColumns();
            Iterator<IListColumn> iterator = columnList.iterator();
            while (iterator.hasNext()) {
                IListColumn next = iterator.next();
                String listFieldKey = next.getListFieldKey();
                if ("description".equals(listFieldKey)) {
                    iterator.remove();
                }
            }
        }
    }

    private boolean isHisList(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // A view counts as history when the hisinfolist param equals its own key or the option
        // param is showhisversion; any other values give a normal list.
        return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case SHOW_ALL_COMPANY_REFERENCED: {
                Map<String, Object> customParamMap = new HashMap<>(16);
                customParamMap.put("currentversion", "1");
                // The page id combines this view's page id, the reference entity key and the local
                // session id, which ties the opened page to this view and session.
                FormShowParameter showParameter = CoandDimRefHelper.showCurrentList(customParamMap, this.getView().getPageId() + "sitbs_coanddimref" + RequestContext.get().getLocalSessionId());
                this.getView().showForm(showParameter);
                break;
            }
            case IMPORT_STANDARD_DATA_OP:
                showInsuranceStandardDataImpView();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BillList billlist = this.getView().getControl("billlistap");
        switch (closedCallBackEvent.getActionId()) {
            // Only the import dialog opened by showInsuranceStandardDataImpView uses this callback
            // id, so only closing that dialog refreshes the list.
            case "sitbs_sinsurstdmd":
                billlist.refresh();
                break;
            default:
        }
    }

    private void showInsuranceStandardDataImpView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        // The import form gets the service and permission app ids of this view. It is pointed at
        // the detail entity sitbs_sinsurstdmd for both bill form and permission checks, and it
        // names the batch import plugin class that handles the rows.
        showParameter.setFormId("sitbs_sinsurstdhisimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
        showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
        showParameter.setCustomParam("BillFormId", "sitbs_sinsurstdmd");
        showParameter.setCustomParam("RealPermissionEntityId", "sitbs_sinsurstdmd");
        showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
        showParameter.setCustomParam("ImportPlugin", SInsuranceStandardBatchImportPlugin.class.getName());
        showParameter.setCloseCallBack(new CloseCallBack(this, "sitbs_sinsurstdmd"));
        this.getView().showForm(showParameter);
    }

    /**
     * F7选择社保福利基础资料前设置过滤参数
     *
     * @param welfarePayer 发放组织参保关系
     * @param bsed 业务执行日期
     * @param orgId 薪资福利组织id。
     * @param listShowParameter 列表界面参数
     */
    public static void beforeSinSurStdF7Select(DynamicObject welfarePayer, Date bsed, String orgId, FormShowParameter listShowParameter) {
        // Referencing forms call this before opening the F7 list. The CoanddimRef marker, together
        // with the lookup flag, is what makes setFilter apply its conditions.
        listShowParameter.setCustomParam(COANDDIM_REF, "CoanddimRefEdit");
        listShowParameter.setCustomParam("bsed", HRDateTimeUtils.format(bsed, "yyyy-MM-dd"));
        listShowParameter.setCustomParam("orgId", orgId);
        if (welfarePayer != null) {
            // The id is read from the placeofwelfare reference on the payer record.
            listShowParameter.setCustomParam(PLACE_OF_WELFAREID, welfarePayer.getLong("placeofwelfare.id"));
        }
    }

}
