/*
 * Backs the list view of social insurance base fetch items. For each page of rows,
 * beforePackageData looks up the linked fetch configuration of all the page's rows in one service
 * call and parks the resulting map in GlobalParam. packageData runs per cell after that and reads
 * the map back to show the configuration name in the linked column, so the two steps must run in
 * that order for each page. Clicking that column's hyperlink repeats the lookup for the focused
 * row alone and opens the configuration read-only on a new main tab. A delete operation first gets
 * the option variable set by ignoreRefEntityIds.
 */
package kd.sit.sitbs.formplugin.web.sinsurbasefetchitem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbs.business.socinsurance.basefetchitem.service.BaseFetchItemService;

/**
 * <p>社保基数提取项管理-单据列表</p>
 *
 */
public class SocInsuranceBaseFetchItemList extends HRDataBaseList {

    /**
     * Logger written to when the hyperlink handler is about to open a configuration form.
     */
    private Log log = LogFactory.getLog(SocInsuranceBaseFetchItemList.class);
    private static final String SINSUR_BS_FETCH_CFG_NAME = "sinsurbsfetchcfgname";//[关联]提取配置 字段名
    /**
     * GlobalParam key under which beforePackageData stores the per-page map of item id to
     * configuration info; packageData must read with the same key.
     */
    private static final String SINSUR_BS_FETCH_ITEM_AND_CFG_REF = "SINSUR_BS_FETCH_ITEM_AND_CFG_REF";

    @Override
    public void setFilter(SetFilterEvent event) {
        // Newest created rows come first, and rows with equal creation time are ordered by number
        // ascending.
        event.setOrderBy("createtime desc,number asc"); //缺省排序
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.getListDataProvider();
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection rows = event.getPageData();
        // A page with no rows skips the lookup, so no new map is stored for it.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Collects the ids of the page's rows so the configurations come back in one service call
        // instead of one call per cell.
        List<Long> billIds =rows.stream().map(object ->
                object.getLong("id")).collect(Collectors.toList());
        //提取项相关的提取配置信息
        Map<Long,Map<String,String> > resultMap =
                BaseFetchItemService.getBaseFetchCfgInfoByStatus(billIds,1);//提前查询提取配置信息
        GlobalParam.set(SINSUR_BS_FETCH_ITEM_AND_CFG_REF,resultMap);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // The event source is the column being rendered; only its key decides whether this cell is
        // handled.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        Map<Long,Map<String,String> > baseFetchCfgInfoMap =
                (Map<Long,Map<String,String> > )GlobalParam.get(SINSUR_BS_FETCH_ITEM_AND_CFG_REF);
        // With no stored map, or an empty one, every cell keeps the value set by
        // super.packageData.
        if (baseFetchCfgInfoMap == null || baseFetchCfgInfoMap.isEmpty()) {
            return;
        }
        switch (columnDesc.getKey()) {
            case SINSUR_BS_FETCH_CFG_NAME: {
                //[关联]提取配置
                Long billId = evt.getRowData().getLong("id");
                // A row with no linked configuration, or one whose info has no name, keeps its
                // default text. Example: if the map holds 1001 -> {name=A}, the row with id 1001
                // shows A in this column.
                Map<String, String> baseFetchCfgInfo = baseFetchCfgInfoMap.get(billId);
                if (baseFetchCfgInfo != null && baseFetchCfgInfo.get("name") != null) {
                    evt.setFormatValue(baseFetchCfgInfo.get("name"));
                }
            }
            break;
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        event.getParameter();
    }

    /**
     * Puts the joiner's comma-joined text on the operation as the ignorerefentityids variable; no
     * entity names are added to the joiner here.
     */
    public static void ignoreRefEntityIds(FormOperate formOperate) {
        StringJoiner ignoreEntityNames = new StringJoiner(",");
        formOperate.getOption().setVariableValue("ignorerefentityids", ignoreEntityNames.toString());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SINSUR_BS_FETCH_CFG_NAME.equals(fieldName)) {
            // Cancels the default hyperlink action so that only the configuration form opened
            // below is shown.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The focused row's primary key goes through its string form and is then parsed, so it
            // must be numeric.
            Long baseFetchItemId =Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
            Map<String, String> baseFetchCfgInfo =
                    BaseFetchItemService.getBaseFetchCfgInfoByStatus(
                            Collections.singletonList(baseFetchItemId),1)
                    .get(baseFetchItemId);
            // No configuration info, or info without an id, leaves nothing to open, so the click
            // does nothing more.
            if(baseFetchCfgInfo ==null ||baseFetchCfgInfo.get("id") == null) {
                return;
            }
            Long baseFetchCfgId = Long.parseLong(baseFetchCfgInfo.get("id"));
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(baseFetchCfgId);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.setCustomParam("boid", baseFetchCfgId);
            baseShowParameter.setBillStatus(BillOperationStatus.AUDIT);
            baseShowParameter.setCustomParam(
                    "fromPage", "fromHisAction");
            baseShowParameter.setCustomParam(
                    "fromHisPageToEdit", "fromHisAction");
            baseShowParameter.setCustomParam("hideHisversion", Boolean.TRUE.toString());
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            // The page id joins the list's page id, the app id and the configuration id, so the
            // same list and configuration give the same page id.
            String pageId = this.getView().getPageId() + appId + baseFetchCfgId;
            baseShowParameter.setPageId(pageId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setFormId("hsbs_sinsbsfetchcfg");
            log.info("SocInsuranceBaseFetchItemList.billListHyperLinkClick: begin to open baseFetchCfg.");
            this.getView().showForm(baseShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the delete operation gets the option variable; every other operation passes through
        // unchanged.
        switch (operateKey) {
            case "delete": {
                ignoreRefEntityIds(formOperate);
            }
            break;
            default:
                break;
        }
    }

}
