/*
 * Edit-form plugin for a multi-view (combined card) scheme bill that belongs to one country/region
 * and holds a header card plus main-card, sidebar-tab and sidebar-card entries. Toolbar clicks
 * open a multi-select page-registration list filtered by that country, area, enabled and audited
 * state, minus rows already present. The target entry key is stored in the page cache under
 * "entryentity" and read back in the close callback to append the chosen rows. Changing the
 * country strips the header card and entry rows tied to the old one. Save and enable/audit are
 * checked first, and successful operations refresh the cached scheme and the visible buttons.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;
import kd.sit.sitbp.business.multiview.CombinePageCfgHelper;

/**
 * <p>@Description 多视图方案即合并卡片方案单据编辑插件</p>
 */
public class CombinePageCfgEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Each toolbar gets the same item-click handler, and all three basedata fields get this plugin
     * as F7 listener, but beforeF7Select only customises "toppage"; the country and page-frame
     * fields reach its default branch and open unchanged.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"maintoolbar"});
        this.addItemClickListeners(new String[]{"tabtoolbar"});
        this.addItemClickListeners(new String[]{"sidertoolbar"});

        BasedataEdit belongCountriesBE = this.getControl("belongcountry");
        BasedataEdit topPageBE = this.getControl("toppage");
        BasedataEdit pageFrameRegBE = this.getControl("pageframereg");

        belongCountriesBE.addBeforeF7SelectListener(this);
        topPageBE.addBeforeF7SelectListener(this);
        pageFrameRegBE.addBeforeF7SelectListener(this);
    }

    /**
     * The area codes "2", "3" and "4" passed to showPageReg serve both as the list's area filter
     * value and as the selector of the target entry (main, tab, sider); "preview" opens the
     * preview page and any other item key is ignored here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            // 主页卡片新增
            case "mainnew":
                showPageReg("2");
                break;
            // 侧边栏页签新增
            case "tabnew":
                showPageReg("3");
                break;
            // 侧边栏卡片新增
            case "sidernew":
                showPageReg("4");
                break;
            // 预览
            case "preview":
                showPreview();
                break;
            default:
                break;
        }
    }

    /**
     * Runs once data is bound, so the buttons match the loaded status, and the sidebar-card panel
     * is hidden, with its entry cleared, when no sidebar tab exists.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏按钮
        hideBtn();
        // 设置侧边栏卡片折叠面板是否可见
        setSiderPagePanelVisible();
    }

    /**
     * Only the header-card field is intercepted; its list is narrowed before it opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        String key = basedataEdit.getKey();

        switch (key) {
            // 档案头部卡片
            case "toppage":
                showPageRegForTopPage(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 档案头部卡片展示的卡片注册数据
     *
     * @param evt
     */
    private void showPageRegForTopPage(BeforeF7SelectEvent evt) {
        // 获取国家/地区归属
        DynamicObject belongCountry = this.getModel().getDataEntity().getDynamicObject("belongcountry");
        // Without a country the list would have nothing to filter by, so the F7 is cancelled and
        // no list opens.
        if (null == belongCountry) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择国家/地区归属。", "CombinePageCfgEdit_0", "sit-sitbs-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 获取归属的国家/地区id
        long belongCountryId = belongCountry.getLong("id");
        // 构建档案头部查询条件
        QFilter qFilter = new QFilter("belongcountry", "=", belongCountryId);
        // 区域为档案头部
        qFilter.and(new QFilter("area", "=", "1"));
        // 启用的
        qFilter.and(new QFilter("enable", "=", "1"));
        // 已审核的
        qFilter.and(new QFilter("status", "=", "C"));
        // 页面展示名称
        String caption = ResManager.loadKDString("档案头部卡片列表", "CombinePageCfgEdit_1", "sit-sitbs-formplugin", new Object[0]);
        // 设置查询条件
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // The filter replaces the list's own filter: only header-area records (area "1") that are
        // enabled, audited (status "C") and of the same country are offered.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        listShowParameter.setCaption(caption);
    }

    /**
     * The action id matches the CloseCallBack set in showPageReg, so only page-registration list
     * closings add entry rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("sitbs_pagereg".equals(actionId)) {
            afterClosePageReg(closedCallBackEvent);
        }
    }

    /**
     * Save requires at least one main card; enable and audit are refused when the country is
     * already in use; cancelling the args stops the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case "save":
                checkDataAndSave(args);
                break;
            case "enable":
            case "audit":
                checkAlreadyUsedBelongCountry(args);
                break;
            default:
                break;
        }
    }

    /**
     * The dirty flag is read before any step below, because setSiderPagePanelVisible may delete
     * sidebar-card rows; when the form was clean beforehand the flag is reset at the end so those
     * side effects do not leave it marked as changed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        IFormView view = this.getView();
        IDataModel model = this.getModel();

        boolean isChanged = model.getDataChanged();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("submit".equals(operateKey) || "save".equals(operateKey) || "audit".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // After a successful save, submit or audit the cached scheme for this id is
                // refreshed and the form switches to view mode; the cast assumes the id property
                // holds a Long.
                Long cfgId = (Long) model.getValue("id");
                CombinePageCfgCacheService.getInstance().updateCfg(cfgId);

                view.setStatus(OperationStatus.VIEW);
                setSiderPagePanelVisible();
            }
        } else if ("tabdel".equals(operateKey)) {
            setSiderPagePanelVisible();
        } else if ("disable".equals(operateKey) || "unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // Disable, unaudit and unsubmit change only state, so the cache is refreshed
                // without touching the view status.
                Long cfgId = (Long) model.getValue("id");
                CombinePageCfgCacheService.getInstance().updateCfg(cfgId);
            }
        }
        // Buttons are re-evaluated after every operation, successful or not, since the status may
        // have changed.
        hideBtn();

        if (!isChanged) {
            this.getView().getModel().setDataChanged(false);
        }
    }

    /**
     * Only the country field is handled; no call to super is made here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        switch (fieldKey) {
            case "belongcountry":
                ChangeData[] changeData = propertyChangedArgs.getChangeSet();
                deleteTopAndEntryData(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * 检查并删除档案头部卡片、合并主页卡片、合并侧边栏卡片、合并侧边栏页签的数据
     *
     * @param changeData 已更改数据
     */
    private void deleteTopAndEntryData(ChangeData[] changeData) {
        // Only the first change is read; its old value is the country chosen before this edit.
        ChangeData data = changeData[0];

        DynamicObject oldBelongCountry = (DynamicObject) data.getOldValue();
        // On a first selection the old value is null and there is nothing tied to a previous
        // country to remove.
        if (null != oldBelongCountry) {

            // 删除之前归属的
            long oldBelongCountryId = oldBelongCountry.getLong("id");
            deleteData(oldBelongCountryId);
        }
    }

    /**
     * 检查并删除档案头部卡片、合并主页卡片、合并侧边栏卡片、合并侧边栏页签的数据
     *
     * @param oldBelongCountryId 之前国家/地区归属id
     */
    private void deleteData(Long oldBelongCountryId) {
        // 检查并删除档案头部卡片
        checkAndDelTopData(oldBelongCountryId);

        // 检查并删除合并主页卡片
        checkAndDelEntryData("main", oldBelongCountryId);

        // 检查并删除合并侧边栏页签
        checkAndDelEntryData("tab", oldBelongCountryId);

        // 检查并删除合并侧边栏卡片
        checkAndDelEntryData("sider", oldBelongCountryId);
    }

    /**
     * 检查并删除档案头部卡片数据
     *
     * @param oldBelongCountryId 之前国家/地区归属id
     */
    private void checkAndDelTopData(Long oldBelongCountryId) {
        // 获取档案头部卡片
        DynamicObject topPage = this.getModel().getDataEntity().getDynamicObject("toppage");

        // 为空，不处理
        if (HRObjectUtils.isEmpty(topPage)) {
            return;
        }

        // 国家/地区归属相同时，删除档案头部卡片。即国家/地区归属变更前的数据
        long topPageBelongCountryId = topPage.getLong("belongcountry.id");
        // For example, old country id 10 and a header card of country 10 clears the header card; a
        // header card of country 20 is kept.
        if (oldBelongCountryId.equals(topPageBelongCountryId)) {
            this.getModel().setValue("toppage", null);
        }
    }

    /**
     * 检查并删除合并主页卡片、合并侧边栏卡片、合并侧边栏页签等分录的数据
     *
     * @param entryKey 页面标识
     * @param oldBelongCountryId 之前国家/地区归属id
     */
    private void checkAndDelEntryData(String entryKey, Long oldBelongCountryId) {
        // 待删除行计数器
        List<Integer> delIndexes = new ArrayList<>(16);

        // 获取总行数
        int entryRowCount = this.getModel().getEntryRowCount(entryKey + "entry");
        // 循环判断，处理待删除行额计数器
        for (int i = 0; i < entryRowCount; i++) {
            // 获取第i行数据
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryKey + "entry", i);
            // 获取该行的国家/地区归属id
            Long rowBelongCountryId = dynamicObject.getDynamicObject(entryKey + "pagereg").getLong("belongcountry.id");
            // 区国家/地区归属id相同，添加到待删除行计数器中
            if (oldBelongCountryId.equals(rowBelongCountryId)) {
                // Indexes are gathered first and deleted in one call, so removals do not shift
                // rows while looping. With row countries 10, 20, 10, 30 and old country 10, rows 0
                // and 2 are deleted. The entry key plus "entry" and "pagereg" gives names such as
                // "mainentry" and "mainpagereg".
                delIndexes.add(i);
            }
        }
        // 调用方法删除行
        this.getModel().deleteEntryRows(entryKey + "entry", delIndexes.stream().mapToInt(Integer::valueOf).toArray());
    }

    /**
     * 设置侧边栏卡片折叠面板是否可见
     */
    private void setSiderPagePanelVisible() {
        // Sidebar cards are only allowed while at least one sidebar tab exists; otherwise the
        // sidebar-card rows are removed and the panel is hidden.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 获取侧边栏页签分录
        DynamicObjectCollection tabEntity = model.getEntryEntity("tabentry");
        // 为空，设置侧边栏卡片不可见
        if (HRObjectUtils.isEmpty(tabEntity) || tabEntity.size() == 0) {
            // 清空侧边栏卡片的分录数据
            this.getModel().deleteEntryData("siderentry");
            // 侧边栏折叠面板不可见
            view.setVisible(Boolean.FALSE, new String[]{"siderpagepanel"});
        } else {
            // 侧边栏折叠面板可见
            view.setVisible(Boolean.TRUE, new String[]{"siderpagepanel"});
        }
    }

    /**
     * 保存前，主页卡片集合不能为空
     *
     * @param args
     */
    private void checkDataAndSave(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 获取主页卡片分录
        DynamicObjectCollection mainEntryEntity = model.getEntryEntity("mainentry");
        // An empty main-card entry cancels the save with an error.
        if (mainEntryEntity.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("主页卡片数量不能为空。", "CombinePageCfgEdit_5", "sit-sitbs-formplugin", new Object[0]));

            args.setCancel(true);
        }
    }

    /**
     * 启用和审核前，不能存在启用状态且归属国家/地区相同的已审核记录
     *
     * @param args
     */
    private void checkAlreadyUsedBelongCountry(final BeforeDoOperationEventArgs args) {
        // 获取所有已处于使用中的国家/地区
        Set<Long> usedBelongCountryIds = CombinePageCfgHelper.getAlreadyUsedBelongCountries();
        // 获取国家/地区id
        long belongCountryId = this.getModel().getDataEntity().getDynamicObject("belongcountry").getLong("id");

        // 获取当前的状态
        String status = (String) this.getModel().getValue("status");
        // The two state pairs mean the operation would yield an audited, enabled scheme: audited
        // but disabled ("C"/"0") being enabled, or submitted and enabled ("B"/"1") being audited.
        // For example, status "C", enable "0", country 5 and used countries {5, 7} cancels the
        // operation; country 9 lets it run.
        String enable = (String) this.getModel().getValue("enable");

        // 已审核且未启用，或已提交且已启用，且国家/地区归属已被使用
        if (("C".equals(status) && "0".equals(enable) || ("B".equals(status) && "1".equals(enable))) &&
                usedBelongCountryIds.size() > 0 &&
                usedBelongCountryIds.contains(belongCountryId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("存在已审核，已启用且国家/地区归属相同的多视图方案。", "CombinePageCfgEdit_6", "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 页面注册表关闭弹窗回调事件
     *
     * @param closedCallBackEvent 关闭弹窗回调事件
     */
    private void afterClosePageReg(ClosedCallBackEvent closedCallBackEvent) {
        // 获取返回值
        ListSelectedRowCollection returnDataCollection = null;
        // Closing the list without a selection leaves the return data null or empty, and nothing
        // is added.
        if (!HRObjectUtils.isEmpty(closedCallBackEvent)) {
            returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        }
        // 返回值为空，直接返回
        if (null == returnDataCollection || returnDataCollection.size() == 0) {
            return;
        }

        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        HRPageCache pageCache = new HRPageCache(view);

        // 从缓存中获取到当前操作的分录
        String operateEntry = pageCache.get("entryentity", String.class);
        // The cache holds the entry chosen in showPageReg; without it the target entry is unknown
        // and nothing is added.
        if (HRStringUtils.isEmpty(operateEntry)) {
            return;
        }
        // The prefix before the last "entry" rebuilds the field names, e.g. "siderentry" gives
        // "sider", so the row field is "siderpagereg".
        String entryFlag = operateEntry.substring(0, operateEntry.lastIndexOf("entry"));

        // 分录原有数据
        DynamicObjectCollection oldEntryEntityDys = model.getEntryEntity(operateEntry);

        // 列表选中的id数组
        Object[] queryPageRegIds;
        // 若当前分录中无数据，直接使用列表选中的数据生成
        if (oldEntryEntityDys.size() == 0) {
            // With an empty entry every selected primary key is used; otherwise selections whose
            // number equals an existing row's registration number are dropped. For example,
            // existing numbers {A, B} and selections A and C yield only C's id, so duplicates are
            // skipped by number, not by id.
            queryPageRegIds = returnDataCollection.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .toArray();
        } else {
            // 若分录中已存在数据，将原分录中已存在的卡片生成为set集合
            Set<String> oldPageRegIds = oldEntryEntityDys.stream()
                    .map(oldDy -> oldDy.getDynamicObject(entryFlag + "pagereg")
                            .getString("number"))
                    .collect(Collectors.toSet());
            // 删除掉已存在的卡片的id
            queryPageRegIds = returnDataCollection.stream()
                    .filter(listSelectedRow -> !oldPageRegIds.contains(listSelectedRow.getNumber()))
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .toArray();
        }

        // 若当前查询返回的数据经处理后为空，当前无添加行，直接返回
        if (queryPageRegIds.length == 0) {
            // Every selection was already present, so no rows are created and the cached entry key
            // stays in place.
            return;
        }

        // 开始创建分录行
        model.beginInit();
        // The setter has one column, the registration field, and one row per id; the cast assumes
        // the list returns Long primary keys. Rows are created between beginInit and endInit.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 添加分录行中的字段
        vs.addField(entryFlag + "pagereg", new Object[0]);
        // 添加分录行数据
        for (Object queryPageRegId : queryPageRegIds) {
            vs.addRow(new Object[]{(Long) queryPageRegId});
        }
        // After the rows are appended, the cached entry key is removed, the entry is redrawn, and
        // panel visibility is re-evaluated because new tab rows can make the sidebar-card panel
        // visible.
        model.batchCreateNewEntryRow(operateEntry, vs);
        // 创建结束
        model.endInit();

        // 分录数据更新后，需要清除当前页面操作分录缓存的数据
        pageCache.remove("entryentity");

        // 刷新当前操作分录数据
        view.updateView(operateEntry);
        // 刷新侧边栏卡片折叠面板是否可见信息
        setSiderPagePanelVisible();
    }

    /**
     * 隐藏、展现按钮
     */
    private void hideBtn() {
        // Draft ("A") shows modify and submit, submitted ("B") shows audit and disable, and any
        // other status hides all four buttons.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String status = (String) model.getValue("status");
        // 暂存状态
        if ("A".equals(status)) {
            view.setVisible(Boolean.TRUE, new String[]{"bar_modify", "bar_submit"});
            view.setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_disable"});

        } else if ("B".equals(status)) {
            view.setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_submit"});
            view.setVisible(Boolean.TRUE, new String[]{"bar_audit", "bar_disable"});

        } else {
            view.setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_submit", "bar_audit", "bar_disable"});

        }
    }

    /**
     * Opens the preview page in a new main tab, passing the scheme id as the custom parameter
     * "id".
     */
    private void showPreview() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long cfgId = model.getDataEntity().getLong("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("sitbs_pagepreview");
        formShowParameter.setCustomParam("id", cfgId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(formShowParameter);
    }

    /**
     * A country must be chosen first; unlike the F7 path there is nothing to cancel, so it returns
     * before caching or opening anything.
     */
    private void showPageReg(String areaValue) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 获取国家/地区归属
        DynamicObject belongCountry = model.getDataEntity().getDynamicObject("belongcountry");
        if (null == belongCountry) {
            view.showErrorNotification(ResManager.loadKDString("请先选择国家/地区归属。", "CombinePageCfgEdit_0", "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        // 获取归属的国家/地区id
        long belongCountryId = belongCountry.getLong("id");

        // 构建卡片注册查询条件
        QFilter qFilter = new QFilter("belongcountry", "=", belongCountryId);
        // 只包含当前区域的
        qFilter.and(new QFilter("area", "=", areaValue));
        // 启用的
        qFilter.and(new QFilter("enable", "=", "1"));
        // 已审核的
        qFilter.and(new QFilter("status", "=", "C"));

        // 页面展示名称
        String caption = null;
        // 页面标识
        String entryEntityKey = null;
        // 卡片注册单据分录字段名
        String pageRegKey = null;
        // 缓存
        HRPageCache pageCache = new HRPageCache(view);

        // 是否允许多选
        boolean isMultiSelect = true;
        // Each area code picks the list caption, target entry and the id path of its registration
        // field; the default branch leaves them null, and only codes "2", "3" and "4" are passed
        // by itemClick.
        switch (areaValue) {
            case "2":
                caption = ResManager.loadKDString("主页卡片列表", "CombinePageCfgEdit_2", "sit-sitbs-formplugin", new Object[0]);
                entryEntityKey = "mainentry";
                pageRegKey = "mainpagereg.id";
                break;
            case "3":
                caption = ResManager.loadKDString("侧边栏页签列表", "CombinePageCfgEdit_3", "sit-sitbs-formplugin", new Object[0]);
                entryEntityKey = "tabentry";
                pageRegKey = "tabpagereg.id";
                break;
            case "4":
                caption = ResManager.loadKDString("侧边栏卡片列表", "CombinePageCfgEdit_4", "sit-sitbs-formplugin", new Object[0]);
                entryEntityKey = "siderentry";
                pageRegKey = "siderpagereg.id";
                break;
            default:
                break;
        }

        // 将页面标识放入缓存中，以便选择注册卡片后使用
        pageCache.put("entryentity", entryEntityKey);

        // 构建列表
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(
                "sitbs_pagereg",
                isMultiSelect
        );

        // 排除已存在的页面注册表中的数据
        if ("2".equals(areaValue) || "3".equals(areaValue) || "4".equals(areaValue)) {
            // 获取(主页卡片分录/侧边栏页签分录/侧边栏卡片分录)分录中的注册卡片数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityKey);
            // Registration ids already in the target entry are collected for the "not in" filter,
            // so the list offers only cards not yet added.
            List<Long> pageRegIds = new ArrayList<>(entryEntity.size());
            for (DynamicObject dynamicObject : entryEntity) {
                Long pageRegId = dynamicObject.getLong(pageRegKey);
                pageRegIds.add(pageRegId);
            }
            // 排除分录中已有的注册卡片数据
            qFilter.and(new QFilter("id", "not in", pageRegIds));
        }

        // 设置列表的查询条件
        showListForm.getListFilterParameter().setFilter(qFilter);
        // 设置列表的页面标题
        showListForm.setCaption(caption);
        // 设置关闭弹窗回调事件
        showListForm.setCloseCallBack(new CloseCallBack(this, "sitbs_pagereg"));
        // The chosen rows come back through closedCallBack with action id "sitbs_pagereg", where
        // the cached entry key decides which entry receives them.
        view.showForm(showListForm);
    }
}
