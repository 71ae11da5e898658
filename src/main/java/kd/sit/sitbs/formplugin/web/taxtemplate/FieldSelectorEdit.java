/*
 * A popup form plugin that lets the user pick either a tax item or a document field and returns
 * the chosen row to the parent view as a map. Each tab fills its grid lazily. A flag in this
 * view's page cache ("taxitemfirst" or "taxfilefirst") marks the tab as loaded, and the data comes
 * from the parent view's page cache, or from a helper query when that cache is blank. A search
 * re-reads the parent cache, keeps entries whose name contains the typed text, and refills the
 * grid of the active tab. OK returns a map that ImportExportTemplateEdit.selectField reads; Cancel
 * closes the popup without returning data.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbs.business.model.TaxItemEntity;
import kd.sit.sitbs.business.taxtemplate.TaxImportExportTmpDBHelper;
import kd.sit.sitbs.business.taxtemplate.TaxTemplateHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 字段选取页面
 */
public class FieldSelectorEdit extends HRDataBaseEdit implements TabSelectListener, SearchEnterListener {
    /**
     * Used to log exceptions from loading a tab, so a failed load does not abort the tab or click
     * event that triggered it.
     */
    private static final Log logger = LogFactory.getLog(FieldSelectorEdit.class);

    /**
     * 注册监听
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Besides OK and Cancel, the two buttons switch to the tax item tab or the field tab and
        // load it if needed.
        addClickListeners("ok", "cancel", "taxfilebnt", "taxitembnt");
        Tab tab = this.getView().getControl("tabap");
        // 监听tab选择
        tab.addTabSelectListener(this);

        Search search = this.getView().getControl("search");
        search.addEnterListener(this);
    }

    /**
     * 监听搜索框
     *
     * @param event
     */
    @Override
    public void search(SearchEnterEvent event) {
        this.doSearch(event);
    }

    /**
     * 监听tab页签
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String currentTab = evt.getTabKey();
        // Any other tab key is ignored; exceptions are logged and swallowed, so the tab switch
        // still completes with whatever the grid already holds.
        if ("taxitemtab".equals(currentTab)) {
            try {
                this.showTaxItemPage();
            } catch (Exception e) {
                logger.error(e);
            }

        } else if ("taxfiletab".equals(currentTab)) {
            try {
                this.showTaxFilePage();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * 打开时候自动默认显示单据项目页签
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        try {
            // The tax item tab is the default. When scene is "1", showTaxItemPage opens the field
            // tab instead.
            this.showTaxItemPage();
        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * 显示单据项目
     */
    private void showTaxItemPage() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The scene custom parameter is set by the form that opened this popup, for example
        // through TaxTemplateHelper.fieldSelectorParam.
        String scene = formShowParameter.getCustomParam("scene");
        // 场景为1时隐藏单据项目页签，直接显示单据字段
        if ("1".equals(scene)) {
            // Scene "1" hides both the tax item tab and its button, so the user can only pick
            // document fields.
            this.getView().setVisible(Boolean.FALSE, "taxitemtab");
            this.getView().setVisible(Boolean.FALSE, "taxitembnt");
            this.showTaxFilePage();
            return;
        }
        Tab tab = this.getControl("tabap");
        tab.activeTab("taxitemtab");
        HRPageCache pageCache = new HRPageCache(this.getView());
        // The flag is null on first open, so only an explicit FALSE skips reloading. A later tab
        // switch therefore keeps the current grid, including a search-filtered one.
        Boolean isFirst = pageCache.get("taxitemfirst", Boolean.class);
        if (Boolean.FALSE.equals(isFirst)) {
            return;
        }
        List<TaxItemEntity> taxItems;
        HRPageCache parentPageCache = new HRPageCache(this.getView().getParentView());
        // The parent's page cache holds the tax items as a JSON array of TaxItemEntity. When it is
        // blank, the items are built from the opener's parameters instead.
        String taxItemCache = parentPageCache.get("sitbs_taxitem_cache", String.class);
        if (StringUtils.isBlank(taxItemCache)) {
            String taxCategoryIdJson = formShowParameter.getCustomParam("taxCategoryId");
            // taxCategoryId arrives as a JSON string and is deserialized into a set before it is
            // passed to the helper.
            Set<Long> taxCategoryIds = SerializationUtils.fromJsonString(taxCategoryIdJson, Set.class);
            String sceneType = formShowParameter.getCustomParam("sceneType");
            taxItems = TaxTemplateHelper.taxItemCache(scene, taxCategoryIds, sceneType, this.getView().getParentView());
        } else {
            taxItems = JSON.parseArray(taxItemCache, TaxItemEntity.class);
        }
        this.insertTaxItemEntry(taxItems);
        // The flag is set only after the grid is filled, so a load that throws is retried the next
        // time the tab is shown.
        pageCache.put("taxitemfirst", Boolean.FALSE);
    }

    /**
     * 单据项目填充实体
     *
     * @param taxItems
     */
    private void insertTaxItemEntry(List<TaxItemEntity> taxItems) {
        // Existing rows are deleted first, so the grid always shows exactly the given list; an
        // empty list leaves it empty.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taxitementryentity");
        if (null != entryEntity) {
            this.getModel().deleteEntryData("taxitementryentity");
            this.getView().updateView("taxitementryentity");
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The counter gives each item its row position in the setter. For example, three items
        // land in rows 0, 1 and 2, each holding only the taxitem base data id.
        int entryentityIndex = 0;
        // Rows are created in one batch between beginInit and endInit, and the grid is refreshed
        // afterwards so the client receives the new rows.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (TaxItemEntity taxItem : taxItems) {
            TableValueSetter addValueSetter = vs.addRow();
            addValueSetter.set("taxitem", taxItem.getId(), entryentityIndex);
            entryentityIndex++;
        }
        model.batchCreateNewEntryRow("taxitementryentity", vs);
        model.endInit();
        this.getView().updateView("taxitementryentity");
    }

    /**
     * 单据字段
     */
    private void showTaxFilePage() {
        // Unlike the tax item tab, this method writes the loaded list back to the parent's cache.
        // Later openings and field searches then reuse it instead of calling queryTaxFileFields
        // again.
        HRPageCache pageCache = new HRPageCache(this.getView());
        Boolean isFirst = pageCache.get("taxfilefirst", Boolean.class);
        Tab tab = this.getControl("tabap");
        tab.activeTab("taxfiletab");
        // The tab is activated before the loaded check, so clicking the field button always
        // switches tabs even when no reload happens.
        if (Boolean.FALSE.equals(isFirst)) {
            return;
        }
        List<QuerySelectField> selectFields;
        HRPageCache parentPageCache = new HRPageCache(this.getView().getParentView());
        String taxFileCache = parentPageCache.get("itc_taxfilequery_cache", String.class);
        // 单据字段
        if (StringUtils.isBlank(taxFileCache)) {
            selectFields = TaxImportExportTmpDBHelper.queryTaxFileFields();
        } else {
            selectFields = JSON.parseArray(taxFileCache, QuerySelectField.class);
        }
        this.insertTaxFileEntry(selectFields);
        pageCache.put("taxfilefirst", Boolean.FALSE);
        // The list is stored whether it came from the cache or from the query, which keeps
        // searchTaxFileField supplied.
        parentPageCache.put("itc_taxfilequery_cache", JSON.toJSONString(selectFields));
    }

    /**
     * Prefixes the alias with mainEntityName only when the alias's first dot-separated segment is
     * a key of allFields; otherwise the alias is returned unchanged. For example, "name.number"
     * with "name" in allFields and main entity "bd" gives "bd.name.number". An alias made only of
     * dots splits into an empty array and is prefixed as well.
     */
    private String getAlias(QuerySelectField qField, Map<String, IDataEntityProperty> allFields, String mainEntityName) {
        String alias = qField.getAlias();
        String[] aliasArray = alias.split("\\.");
        StringBuilder buffer = new StringBuilder(mainEntityName);
        if (0 == aliasArray.length) {
            return buffer.append('.').append(alias).toString();
        }
        if (allFields.containsKey(aliasArray[0])) {
            return buffer.append('.').append(alias).toString();
        } else {
            return alias;
        }

    }

    /**
     * 监听按钮
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key decides the action; unknown keys fall through and do nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "ok":
                this.clickOkBnt();
                break;
            case "cancel":
                this.clickCancel();
                break;
            case "taxitembnt":
                try {
                    this.showTaxItemPage();
                } catch (Exception e) {
                    logger.error(e);
                }
                break;
            case "taxfilebnt":
                try {
                    this.showTaxFilePage();
                } catch (Exception e) {
                    logger.error(e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 搜索加载数据
     *
     * @param event
     */
    private void doSearch(SearchEnterEvent event) {
        String text = event.getText();
        Tab tab = this.getView().getControl("tabap");
        // Any tab other than the tax item tab is treated as the field tab.
        String currentTab = tab.getCurrentTab();
        if ("taxitemtab".equals(currentTab)) {
            this.searchTaxItem(text);
        } else {
            this.searchTaxFileField(text);
        }
    }

    /**
     * 搜索单据字段
     *
     * @param text
     */
    private void searchTaxFileField(String text) {
        HRPageCache parentPageCache = new HRPageCache(this.getView().getParentView());
        String taxFileCache = parentPageCache.get("itc_taxfilequery_cache", String.class);
        // With no cached field list the grid is left as it is.
        if (StringUtils.isBlank(taxFileCache)) {
            return;
        }
        List<QuerySelectField> selectFields = JSON.parseArray(taxFileCache, QuerySelectField.class);
        List<QuerySelectField> matchFieldList = new ArrayList<>();
        for (QuerySelectField field : selectFields) {
            String displayName = field.getDisplayName();
            // Matching is a case-sensitive substring test on the display name. Empty text matches
            // every field, so clearing the search restores the full list.
            if (displayName.contains(text)) {
                matchFieldList.add(field);
            }
        }
        this.insertTaxFileEntry(matchFieldList);
    }

    /**
     * 搜索单据项目
     *
     * @param text
     */
    private void searchTaxItem(String text) {
        HRPageCache parentPageCache = new HRPageCache(this.getView().getParentView());
        String taxItemCache = parentPageCache.get("sitbs_taxitem_cache", String.class);
        // This class never stores this key itself, so when the parent holds no tax item cache, the
        // search leaves the grid unchanged.
        if (StringUtils.isBlank(taxItemCache)) {
            return;
        }
        List<TaxItemEntity> taxItems = JSON.parseArray(taxItemCache, TaxItemEntity.class);
        List<TaxItemEntity> matchList = new ArrayList<>();

        for (TaxItemEntity taxItemEntity : taxItems) {
            if (taxItemEntity.getName().contains(text)) {
                matchList.add(taxItemEntity);
            }
        }
        this.insertTaxItemEntry(matchList);
    }

    /**
     * 取消
     */
    private void clickCancel() {
        this.getView().close();
    }

    /**
     * 确认按钮
     */
    private void clickOkBnt() {
        this.returnSelectedRow();
    }

    /**
     * 将选中行数据返回给父页面
     */
    private void returnSelectedRow() {
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if ("taxitemtab".equals(currentTab)) {
            // The returned row is the model's current row. The grid's selection is only checked
            // for being non-empty.
            int entryIndex = this.getModel().getEntryCurrentRowIndex("taxitementryentity");
            EntryGrid entryGrid = this.getView().getControl("taxitementryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "FieldSelectorEdit_0", "sit-sitbs-formplugin", new Object[0]));
                return;
            }
            DynamicObject selectedRow = this.getModel().getEntryEntity("taxitementryentity").get(entryIndex);
            if (null != selectedRow) {
                String name = selectedRow.getString("taxitem.name");
                long primaryKeyValue = selectedRow.getLong("taxitem.id");
                String taxItemNumber = selectedRow.getString("taxitem.number");
                // The keys name, taxItemId (a long, boxed to Long) and taxItemNumber are what the
                // parent's selectField reads.
                Map<String, Object> map = new HashMap<>(16);
                map.put("name", name);
                map.put("taxItemId", primaryKeyValue);
                map.put("taxItemNumber", taxItemNumber);
                this.getView().returnDataToParent(map);
                this.getView().close();
            }

        } else if ("taxfiletab".equals(currentTab)) {
            int entryIndex = this.getModel().getEntryCurrentRowIndex("taxfileentryentity");
            EntryGrid entryGrid = this.getView().getControl("taxfileentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "FieldSelectorEdit_0", "sit-sitbs-formplugin", new Object[0]));
                return;
            }
            DynamicObject selectedRow = this.getModel().getEntryEntity("taxfileentryentity").get(entryIndex);
            // A row with a blank field value is not returned, and the popup stays open with no
            // message.
            if (StringUtils.isNotBlank(selectedRow.getString("field"))) {
                String field = selectedRow.getString("field");
                String name = selectedRow.getString("fielddisplayname");
                Map<String, Object> map = new HashMap<>(16);
                map.put("name", name);
                map.put("field", field);
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }

    /**
     * 插入单据字段实体
     */
    private void insertTaxFileEntry(List<QuerySelectField> selectFields) {
        // Like insertTaxItemEntry, this clears the grid first. It then creates rows one at a time,
        // filling the display name and the alias stored as the field value.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taxfileentryentity");
        if (null != entryEntity) {
            this.getModel().deleteEntryData("taxfileentryentity");
            this.getView().updateView("taxfileentryentity");
        }
        IDataModel model = this.getModel();
        for (QuerySelectField qField : selectFields) {
            int index = model.createNewEntryRow("taxfileentryentity");
            String alias = qField.getAlias();
            String displayName = qField.getDisplayName();
            this.getModel().setValue("fielddisplayname", displayName, index);
            this.getView().updateView(displayName);
            this.getModel().setValue("field", alias, index);
        }
    }
}
