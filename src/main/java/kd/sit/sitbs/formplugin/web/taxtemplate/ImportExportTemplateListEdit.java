/*
 * Adds tax-template-specific behaviour to the import/export template list: which form opens a row,
 * how the scene column is filled, and how filters on that column are run. beforeDoOperation
 * records "new" or "copy" in the page cache, and beforeShowBill reads and clears it to pick the
 * form and its status. beforePackageData writes a display text into each row's scenesearch field
 * from the template's scene, tax category or tax group, and packageData shows that text in the
 * cell. setFilter rewrites conditions on scenesearch into conditions on the real fields behind
 * that text.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbs.business.taxtemplate.TaxImportExportTmpDBHelper;
import kd.sit.sitbs.common.enums.TaxTemplateSceneEnums;

public class ImportExportTemplateListEdit extends HRDataBaseList {

    /**
     * The platform calls this when the list is about to open a bill; the opType left in the page
     * cache by beforeDoOperation decides what is shown.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        initShowTemplateViewParam(e);
    }

    /**
     * 前置操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        switch (key) {
            case "copy":
                beforeCopyDo(args,selectedRows);
                break;
            case "new":
                // Marks a plain "new" so initShowTemplateViewParam keeps the platform's default
                // add form.
                IPageCache pageCache = getPageCache();
                pageCache.put("opType", "new");
                break;
            default:
                break;
        }
    }

    /**
     * 前置操作： 复制
     * @param args
     */
    private void beforeCopyDo(BeforeDoOperationEventArgs args,ListSelectedRowCollection selectedRows) {
        // Copy needs exactly one selected row: none gives a tip and more than one gives an error;
        // both cancel the operation.
        if(CollectionUtils.isEmpty(selectedRows)){
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                    "ImportExportTemplateEdit_1", "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() > 1) {
            getView().showErrorNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                    "ImportExportTemplateEdit_2", "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // opType is recorded only after the selection passes both checks, so a cancelled copy
        // leaves no marker.
        IPageCache pageCache = getPageCache();
        pageCache.put("opType", "copy");
    }

    /**
     * 设置显示参数
     * @param e
     */
    private void initShowTemplateViewParam(BeforeShowBillFormEvent e) {
        BillShowParameter showParameter = e.getParameter();
        OperationStatus operStatus = showParameter.getStatus();
        IPageCache pageCache = getPageCache();
        String opType = pageCache.get("opType");
        // Only a plain new with ADDNEW status keeps the default form; the marker is still cleared.
        if (OperationStatus.ADDNEW.equals(operStatus) && "new".equals(opType)) {
            pageCache.remove("opType");
            return;
        }
        // Every other opening, whether a copy or an existing row, is redirected to the template
        // view form.
        showParameter.setFormId("sitbs_taxtemplateview");
        OperationStatus setStatus = setStatus(showParameter.getPkId(), opType);
        showParameter.setStatus(setStatus);
        // Clearing the marker keeps a stale "new" or "copy" from changing how the next row opens.
        pageCache.remove("opType");
    }

    /**
     * A copy opens as ADDNEW without a database read; otherwise issyspreset is read for pkId, so a
     * preset template opens read-only (VIEW) and any other template opens as EDIT.
     */
    private OperationStatus setStatus(Object pkId, String opType) {
        if ("copy".equals(opType)) {
            return OperationStatus.ADDNEW;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");
        DynamicObject dy = helper.queryOne("issyspreset", pkId);
        boolean isSysPreset = dy.getBoolean("issyspreset");
        if (isSysPreset) {
            return OperationStatus.VIEW;
        } else {
            return OperationStatus.EDIT;
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        // The scenesearch cell shows the text that beforePackageData derived for the row; every
        // other cell, simplename included, keeps its own value.
        DynamicObject rowData = event.getRowData();
        super.packageData(event);
        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if ("scenesearch".equals(fieldKey)) {
            Object sceneValue = rowData.get("scenesearch");
            event.setFormatValue(sceneValue);
        }
    }

    /**
     * 列表数据打包前调用
     * @param event
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection coll = event.getPageData();
        // 隐藏关联项目
        this.getView().setVisible(Boolean.FALSE, new String[] {"taxcategory", "taxgroup"});
        if (CollectionUtils.isEmpty(coll)) {
            return;
        }
        // The ids are collected so that a single query loads the templates for the whole page
        // instead of one query per row.
        Set<Long> set = new HashSet<>(coll.size());
        // 查询表头，获取scene
        for (DynamicObject dy : coll) {
            long id = dy.getLong("id");
            set.add(id);
        }
        DynamicObject[] queryTemplates = TaxImportExportTmpDBHelper.queryTemplates(set, null);
        HashMap<Long, DynamicObject> map = new HashMap<>(queryTemplates.length);
        for (DynamicObject dy : queryTemplates) {
            map.put(dy.getLong("id"), dy);
        }
        // Example: scene "1" shows the localized EXPORT_PERSON name and "4" shows
        // IMPORT_SPECIAL_ADDITIONAL; any other scene shows the tax category name, else the tax
        // group name, and if both are null the cell keeps its value.
        for (DynamicObject dy : coll) {
            DynamicObject template = map.get(dy.getLong("id"));
            Object scene = template.get("scene");
            if ("1".equals(scene)) {
                dy.set("scenesearch", TaxTemplateSceneEnums.EXPORT_PERSON.getI18nName().loadKDString());
            } else if ("4".equals(scene)) {
                dy.set("scenesearch", TaxTemplateSceneEnums.IMPORT_SPECIAL_ADDITIONAL.getI18nName().loadKDString());
            } else {
                Object taxCategory = template.get("taxcategory.name");
                if (null != taxCategory) {
                    dy.set("scenesearch", taxCategory);
                } else {
                    Object taxGroup = template.get("taxgroup.name");
                    if (null != taxGroup) {
                        dy.set("scenesearch", taxGroup);
                    }
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        // 转换后的条件
        List<QFilter> extraFilters = new ArrayList<>(16);
        // The loop stops at the first null filter, or after the first top-level scenesearch filter
        // has been rewritten, so any filters after that are not examined.
        Iterator iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = (QFilter) iterator.next();
            if (null == qFilter) {
                break;
            }
            // 最外层过滤条件
            if (qFilter.getProperty().contains("scenesearch")) {
                setSceneFilter(qFilter, iterator, extraFilters);
                break;
            }
            // 内部嵌套过滤条件
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if (!CollectionUtils.isEmpty(nests)) {
                Iterator<QFilter.QFilterNest> nestIterator = nests.iterator();
                while (nestIterator.hasNext()) {
                    QFilter.QFilterNest next = nestIterator.next();
                    if (next != null) {
                        if (next.getFilter().getProperty().contains("scenesearch")) {
                            setSceneFilter(next.getFilter(), nestIterator, extraFilters);
                        }
                    }
                }
            }
        }
        // New filters are collected apart and appended only after iterating, because the same list
        // is being walked and its iterator is used for removals.
        if (!CollectionUtils.isEmpty(extraFilters)) {
            qFilters.addAll(extraFilters);
        }
    }

    /**
     * 一行过滤方案过滤条件处理
     * @param qFilter
     * @param iterator
     * @param qFilters
     */
    private void setSceneFilter( QFilter qFilter, Iterator iterator, List<QFilter> qFilters) {
        // scenesearch is not a stored field, so each comparison is turned into one on scene,
        // taxgroup.name or taxcategory.name, matching how beforePackageData builds the text.
        String qCp = qFilter.getCP();
        Object qValue = qFilter.getValue();
        switch (qCp) {
            // "is not null" is simply dropped, which removes any restriction from this condition.
            case "is not null":
                iterator.remove();
                break;
            // "is null" becomes three separate top-level "is null" filters on scene, group name
            // and category name, replacing the original.
            case "is null":
                QFilter sceneFilter1 = new QFilter("scene", qCp, true);
                qFilters.add(sceneFilter1);
                QFilter taxGroupFilter = new QFilter("taxgroup.name", qCp, true);
                qFilters.add(taxGroupFilter);
                QFilter taxcategoryFilter = new QFilter("taxcategory.name", qCp, true);
                qFilters.add(taxcategoryFilter);
                iterator.remove();
                break;
            default:
                // A comparison against the empty value is moved onto scene alone.
                if (QEmptyValue.value == qValue) {
                    QFilter sceneFilter2 = new QFilter("scene", qCp, qValue);
                    qFilters.add(sceneFilter2);
                    iterator.remove();
                    return;
                }
                // The filter is renamed to taxgroup.name and ORed with the same comparison on
                // taxcategory.name, so it matches the two fallback texts of the column.
                String property = qFilter.getProperty();
                String newProperty = property.replace("scenesearch", "taxgroup.name");
                qFilter.__setProperty(newProperty);
                String value = (String) qFilter.getValue();
                QFilter filter = new QFilter("taxcategory.name", qCp, value);
                qFilter.or(filter);
                String exportPersonStr = TaxTemplateSceneEnums.EXPORT_PERSON.getI18nName().loadKDString();
                // With an empty value only the group/category match applies, and no scene
                // condition is added.
                if(StringUtils.isEmpty(value)) {
                    return;
                }
                String importSpecialAdditionalStr = TaxTemplateSceneEnums.IMPORT_SPECIAL_ADDITIONAL.getI18nName().loadKDString();
                // The % wildcards are stripped to get the keyword; a value made only of "%" gives
                // an empty keyword, which both scene names contain.
                String keyword = value.replaceAll("%","");
                String sceneName = "";
                String scene = null;
                if(exportPersonStr.contains(keyword)) {
                    sceneName = exportPersonStr;
                    scene = "1";
                }
                // When both scene names contain the keyword, this later check wins, so scene "4"
                // is used.
                if(importSpecialAdditionalStr.contains(keyword)) {
                    sceneName = importSpecialAdditionalStr;
                    scene = "4";
                }
                if(StringUtils.isEmpty(sceneName)) {
                    return;
                }
                // Example: "%ab%" adds scene = code whenever a name contains "ab"; "ab%" needs the
                // name to start with "ab"; "%ab" needs it to end with "ab"; a value without
                // wildcards must equal the name; any other shape adds nothing.
                if(value.startsWith("%") && value.endsWith("%")) {
                    QFilter sceneFilter = new QFilter("scene", qCp, scene);
                    qFilter.or(sceneFilter);
                    break;
                } else if(sceneName.startsWith(keyword) && !value.startsWith("%") && value.endsWith("%")) {
                    QFilter sceneFilter = new QFilter("scene", qCp, scene);
                    qFilter.or(sceneFilter);
                    break;
                } else if(sceneName.endsWith(keyword) && value.startsWith("%") && !value.endsWith("%")) {
                    QFilter sceneFilter = new QFilter("scene", qCp, scene);
                    qFilter.or(sceneFilter);
                    break;
                } else if(value.equals(sceneName)) {
                    QFilter sceneFilter = new QFilter("scene", qCp, scene);
                    qFilter.or(sceneFilter);
                }
                break;
        }
    }
}
