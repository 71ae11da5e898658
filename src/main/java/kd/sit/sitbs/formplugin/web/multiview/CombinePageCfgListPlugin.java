/*
 * List plugin for combined page configuration records that swaps the platform's default row
 * opening for a configuration form shown in view status in a new main tab, reached by either a
 * hyperlink click or a row double-click. Toolbar items add a single-row preview and a full cache
 * clear. Before audit or enable, the selected ids go to CombinePageCfgHelper, and the operation is
 * cancelled when it reports a shared country or region. After a successful delete, disable or
 * unaudit, the cache service is told about the affected keys and the list is refreshed.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;
import kd.sit.sitbp.business.multiview.CombinePageCfgHelper;

public class CombinePageCfgListPlugin extends HRDataBaseList{

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the toolbar's items are routed to itemClick; other controls keep the parent's
        // handling.
        this.addItemClickListeners("toolbar");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles its own items first; keys other than preview and clearcache fall
        // through to the empty default branch.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "preview":
                showPreview();
                break;
            case "clearcache":
                clearCache();
                break;
            default:
                break;
        }
    }

    /**
     * 屏蔽默认父类编辑界面，改为打开多视图方案配置界面
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the parent from opening its standard edit page, so only openConfigPage
        // shows a form.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is cast to Long, so the entity's key must be a Long.
        Long pkId = (Long) billList.getFocusRowPkId();
        openConfigPage(pkId);
    }

    /**
     * 屏蔽掉默认点击行进入逻辑，改为打开多视图方案配置界面
     */
    public void listRowDoubleClick(ListRowClickEvent evt){
        // 取消默认打开方式
        evt.setCancel(true);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        Long pkId = (Long) currentListSelectedRow.getPrimaryKeyValue();
        openConfigPage(pkId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only audit and enable are checked, and the check runs before either executes; one cancel
        // blocks the whole selection.
        if (("audit".equals(opKey) || "enable".equals(opKey)) && hasSameBelongCountry(opKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选数据中包含相同国家/地区归属，请选择其中之一进行操作。", "CombinePageCfgListPlugin_2", "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Maps the operation key to the helper's matching mode; any key other than audit or enable
     * yields false, so nothing is blocked.
     */
    private boolean hasSameBelongCountry(String opKey) {
        List<String> selectedRowsId = getSelectedRowsId();
        boolean check = false;
        switch (opKey) {
            case "audit":
                check = CombinePageCfgHelper.checkSameBelongCountry(selectedRowsId,"audit");
                break;
            case "enable":
                check = CombinePageCfgHelper.checkSameBelongCountry(selectedRowsId,"enable");
                break;
            default:
                break;
        }
        return check;
    }

    /**
     * 获取选中的行id，转换为string类型
     */
    private List<String> getSelectedRowsId() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // String.valueOf turns each key into text for the helper, e.g. a key of 1001L becomes
        // "1001".
        return selectedRows.stream().map(row -> String.valueOf(row.getPrimaryKeyValue())).collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The cache is touched only when the operation result reports success, so a failed delete
        // leaves cached entries as they were.
        if (("delete".equals(operateKey) || "disable".equals(operateKey) || "unaudit".equals(operateKey))
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            // The keys come from the operation's own selected data rather than the list's current
            // selection.
            CombinePageCfgCacheService.getInstance().updateCfg(primaryKeyValues);
            // 刷新界面
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * 预览页面
     */
    private void showPreview() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Preview needs exactly one row: zero gives a tip, more than one an error, and both return
        // without opening anything.
        if (selectedRows.size() == 0) {
            listView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CombinePageCfgListPlugin_4",
                "sit-sitbs-formplugin", new Object[0]));
            return;
        } else if (selectedRows.size() > 1) {
            listView.showErrorNotification(ResManager.loadKDString("只能选取一个视图方案进行预览。",
                "CombinePageCfgListPlugin_0", "sit-sitbs-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("sitbs_pagepreview");
        // The single selected key is sent as a string under the custom parameter "id".
        formShowParameter.setCustomParam("id", String.valueOf(selectedRows.getPrimaryKeyValues()[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listView.showForm(formShowParameter);

    }

    /**
     * 自定义打开多视图方案配置界面
     */
    private void openConfigPage(Long pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_combinepagecfg");
        // Only the name field is loaded, since it is used just for the tab caption.
        DynamicObject dy = helper.queryOne("name", pkId);

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("sitbs_combinepagecfg");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // MessageFormat puts the record name into the {0} slot of the localized caption pattern.
        baseShowParameter.setCaption(MessageFormat
            .format(ResManager.loadKDString("多视图方案 - {0}", "CombinePageCfgListPlugin_1", "sit-sitbs-formplugin", new Object[0]),
                dy.getString("name")));
        baseShowParameter.setPkId(pkId);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(baseShowParameter);
    }

    private void clearCache() {
        // Clears the whole cache, unlike afterDoOperation, which passes specific keys.
        CombinePageCfgCacheService.getInstance().clearCache();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "CombinePageCfgListPlugin_3", "sit-sitbs-formplugin", new Object[0]));
    }
}
