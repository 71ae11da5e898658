package kd.sit.sitbs.business.taxtemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sit.sitbp.common.enums.TaxTemplateImportTaxDataEnum;
import kd.sit.sitbs.business.model.TaxItemEntity;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.common.enums.TaxItemTypeEnums;
import kd.sit.sitbs.common.enums.TaxTemplateSceneTypeEnums;

import org.apache.commons.lang3.StringUtils;

/**
 * The wizard and view of a tax import/export template (sitbs_taxtemplate): the field rules of its
 * header, its entry rows (entryentity) and the candidates a row may map to, which are kept as JSON in
 * the page cache of the template form (tax items under sitbs_taxitem_cache, tax file fields under
 * itc_taxfilequery_cache).
 */
public final class TaxTemplateHelper {
    public static final String TAX_ITEM_CACHE = "sitbs_taxitem_cache";
    public static final String TAX_FILE_CACHE = "itc_taxfilequery_cache";
    /** The dialog where a template row picks its tax item or tax file field (FieldSelectorEdit). */
    public static final String FIELD_SELECTOR = "sitbs_taxfieldselector";
    private static final String ENTRY = "entryentity";
    private static final long CHINA = 1000001L;
    /** The tax item a tax group import (scene "3") asks for after the system fields. */
    public static final long GROUP_IMPORT_TAX_ITEM = 1123912112880510976L;
    private static final String PROJECT = "sit-sitbs-business";

    private TaxTemplateHelper() {
    }

    /**
     * The enabled and audited tax items of China or of every country that belong to one of the tax
     * categories (all when none), only the special additional deductions for that scene type, none for
     * the person export (scene "1"); kept in the page cache of the view.
     */
    public static List<TaxItemEntity> taxItemCache(String scene, Set<Long> taxCategoryIds, String sceneType, IFormView view) {
        List<TaxItemEntity> items = new ArrayList<>();
        if (!"1".equals(scene)) {
            QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter()
                    .and(new QFilter("country.id", "=", CHINA).or("countrytype", "=", "0"));
            if (taxCategoryIds != null && !taxCategoryIds.isEmpty()) {
                Set<Long> ids = new HashSet<>();
                taxCategoryIds.forEach(id -> ids.add(((Number) id).longValue()));
                filter.and("taxcategories.fbasedataid_id", "in", ids);
            }
            if (TaxTemplateSceneTypeEnums.SPECIAL_ADDITIONAL_DECLARE.getCode().equals(sceneType)) {
                filter.and("taxitemtype.id", "=", TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId());
            }
            for (DynamicObject row : new HRBaseServiceHelper("sitbs_taxitem").query("id,name,number",
                    new QFilter[]{filter}, "number")) {
                TaxItemEntity item = new TaxItemEntity();
                item.setId(row.getLong("id"));
                item.setName(row.getString("name"));
                items.add(item);
            }
        }
        new HRPageCache(view).put(TAX_ITEM_CACHE, JSON.toJSONString(items));
        return items;
    }

    /** The tax categories of the template: its own, else those of its tax group, else none. */
    public static Set<Long> getTaxCategoryIds(IDataModel model) {
        Set<Long> ids = new HashSet<>();
        DynamicObject data = model.getDataEntity();
        long categoryId = data.getLong("taxcategory.id");
        long groupId = data.getLong("taxgroup.id");
        if (categoryId != 0L) {
            ids.add(categoryId);
        } else if (groupId != 0L) {
            for (DynamicObject c : new HRBaseServiceHelper("sitbs_taxcategory").query("id",
                    new QFilter[]{new QFilter("group.id", "=", groupId)})) {
                ids.add(c.getLong("id"));
            }
        }
        return ids;
    }

    /** Keeps the tax file fields in the page cache of the view. */
    public static void taxFieldCache(IFormView view) {
        new HRPageCache(view).put(TAX_FILE_CACHE, JSON.toJSONString(TaxImportExportTmpDBHelper.queryTaxFileFields()));
    }

    /** The tip of a field: cleared on success, else the message. */
    public static FieldTip showValidateTip(boolean success, String msg, String fieldKey) {
        FieldTip tip = new FieldTip();
        tip.setFieldKey(fieldKey);
        tip.setSuccess(success);
        tip.setTip(success ? "" : msg);
        return tip;
    }

    /**
     * Shows the header fields as the template type and scene type ask (as on changing them, without
     * clearing values) and offers the scene types of the template type.
     */
    public static void initViewStatus(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        String tmpType = data.getString("templatetype");
        List<ComboItem> items = new ArrayList<>(2);
        if ("1".equals(tmpType)) {
            view.setVisible(Boolean.TRUE, "taxgroup", "headerlinenumber");
            view.setVisible(Boolean.FALSE, "scene", "taxcategory");
            ((FieldEdit) view.getControl("taxgroup")).setMustInput(true);
            items.add(item(TaxTemplateSceneTypeEnums.TAX_DECLARE));
            items.add(item(TaxTemplateSceneTypeEnums.SPECIAL_ADDITIONAL_DECLARE));
        } else if ("2".equals(tmpType)) {
            view.setVisible(Boolean.FALSE, "taxgroup", "headerlinenumber");
            ((FieldEdit) view.getControl("taxcategory")).setMustInput(true);
            items.add(item(TaxTemplateSceneTypeEnums.TAX_PERSON_DECLARE));
            items.add(item(TaxTemplateSceneTypeEnums.TAX_DECLARE));
        } else {
            return;
        }
        ComboEdit sceneType = view.getControl("scenetype");
        sceneType.setComboItems(items);
        String code = data.getString("scenetype");
        if ("2".equals(code)) {
            boolean export = "2".equals(tmpType);
            view.setVisible(Boolean.FALSE, "scene");
            view.setVisible(export, "taxcategory");
            view.setVisible(!export, "taxgroup");
        } else if (StringUtils.isNotBlank(code)) {
            view.setVisible(Boolean.TRUE, "scene");
            view.setVisible(Boolean.FALSE, "taxcategory", "taxgroup");
            view.setEnable(Boolean.FALSE, "scene");
        }
    }

    private static ComboItem item(TaxTemplateSceneTypeEnums type) {
        return new ComboItem(new LocaleString(type.getI18nName().loadKDString()), type.getCode());
    }

    /**
     * Puts the mandatory rows of an import template at the top of the entry: one per system field,
     * and for the tax group import (scene "3") one more for its tax item; all must be input.
     */
    public static void setMustInputItem(IDataModel model, IFormView view) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        int index = 0;
        for (TaxTemplateImportTaxDataEnum field : TaxTemplateImportTaxDataEnum.values()) {
            DynamicObject row = insertRow(rows, index++);
            row.set("fieldkey", field.getSystemFieldNumber());
            row.set("taxdisplayname", field.getSystemFieldName().loadKDString());
            row.set("importfield", field.getSystemFieldName().loadKDString());
        }
        if ("3".equals(model.getDataEntity().getString("scene"))) {
            DynamicObject row = insertRow(rows, index);
            row.set("taxitem", GROUP_IMPORT_TAX_ITEM);
            row.set("taxdisplayname", row.getString("taxitem.name"));
            row.set("importfield", row.getString("taxitem.name"));
        }
        view.updateView(ENTRY);
    }

    private static DynamicObject insertRow(DynamicObjectCollection rows, int index) {
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        row.set("ismustinput", Boolean.TRUE);
        row.set("isexport", Boolean.TRUE);
        return row;
    }

    /**
     * Shows on each entry row what it maps to: the ignore notice on a row an export template does not
     * export, else the name of its tax item or of its tax file field; other rows keep their text.
     */
    public static void setDisplayName(IDataModel model, IFormView view) {
        String tmpType = model.getDataEntity().getString("templatetype");
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Map<String, String> fieldNames = null;
        model.beginInit();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String name = null;
            if ("2".equals(tmpType) && !row.getBoolean("isexport")) {
                name = ResManager.loadKDString("导出时将忽略该字段", "TaxTemplateHelper_0", PROJECT);
            } else if (row.getLong("taxitem.id") != 0L) {
                name = row.getString("taxitem.name");
            } else if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                fieldNames = fieldNames == null ? taxFileFieldNames(view) : fieldNames;
                name = fieldNames.get(row.getString("fieldkey"));
            }
            if (name != null) {
                model.setValue("taxdisplayname", name, i);
            }
        }
        model.endInit();
    }

    private static Map<String, String> taxFileFieldNames(IFormView view) {
        HRPageCache cache = new HRPageCache(view);
        if (StringUtils.isBlank(cache.get(TAX_FILE_CACHE, String.class))) {
            taxFieldCache(view);
        }
        Map<String, String> names = new HashMap<>();
        for (QuerySelectField f : JSON.parseArray(cache.get(TAX_FILE_CACHE, String.class), QuerySelectField.class)) {
            names.put(f.getAlias(), f.getDisplayName());
        }
        return names;
    }

    /** Opens the field selector for the template's scene, tax categories (as JSON) and scene type. */
    public static FormShowParameter fieldSelectorParam(IDataModel model) {
        DynamicObject data = model.getDataEntity();
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FIELD_SELECTOR);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("scene", data.getString("scene"));
        p.setCustomParam("taxCategoryId", JSON.toJSONString(getTaxCategoryIds(model)));
        p.setCustomParam("sceneType", data.getString("scenetype"));
        return p;
    }

    /** True, with an error shown, when another row than the current one maps to the field. */
    public static boolean judgeField(String field, IDataModel model, IFormView view) {
        return repeated(model, view, row -> field.equals(row.getString("fieldkey")));
    }

    /** True, with an error shown, when another row than the current one maps to the tax item. */
    public static boolean judgeTaxItem(Long taxItemId, IDataModel model, IFormView view) {
        return repeated(model, view, row -> taxItemId != null && taxItemId == row.getLong("taxitem.id"));
    }

    private static boolean repeated(IDataModel model, IFormView view, java.util.function.Predicate<DynamicObject> same) {
        int current = model.getEntryCurrentRowIndex(ENTRY);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (i != current && same.test(rows.get(i))) {
                view.showErrorNotification(ResManager.loadKDString("第{0}行已选择该字段，请勿重复选择。",
                        "TaxTemplateHelper_1", PROJECT, i + 1));
                return true;
            }
        }
        return false;
    }

    /** Shows the entry columns of the template type: import fields, or export fields and flags. */
    public static void initTemplateEntry(IDataModel model, IFormView view) {
        String tmpType = model.getDataEntity().getString("templatetype");
        if (StringUtils.isBlank(tmpType)) {
            return;
        }
        boolean imports = "1".equals(tmpType);
        view.setVisible(imports, "importfield");
        view.setVisible(!imports, "exportfield", "isexport", "ismustinput");
    }
}
