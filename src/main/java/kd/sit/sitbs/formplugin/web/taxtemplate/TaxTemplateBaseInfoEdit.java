/*
 * Drives a tabbed wizard for editing a tax import/export template. On binding it opens the first
 * page, fills the country from the user's permitted countries and locks the country fields. A
 * template-type change rebuilds the scene-type options and resets the fields that depend on it. A
 * scene-type change then decides which of scene, taxcategory and taxgroup is shown, and which
 * scene code is set. The next-page button on the first tab checks required fields and that number
 * and name are unique, fills the tax item and field caches, and only then advances. Going back
 * from the third tab first empties the entry grid.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.taxtemplate.TaxImportExportTmpDBHelper;
import kd.sit.sitbs.business.taxtemplate.TaxTemplateHelper;
import kd.sit.sitbs.common.enums.TaxTemplateSceneTypeEnums;

/**
 * @description:个税导入导出模板编辑页
 */
public class TaxTemplateBaseInfoEdit extends AbstractTaxImportExportTemplate implements BeforeF7SelectListener {

    /**
     * Written only from beforeF7Select.
     */
    private final static Log logger = LogFactory.getLog(TaxTemplateBaseInfoEdit.class);
    /**
     * 字段
     */
    private static final String[] FIELDS = {"name", "number", "templatetype", "scenetype"};
    /**
     * 业务场景
     */
    private static final String[] SCENE_FIELDS = {"taxgroup", "taxcategory", "scene"};

    @Override
    public void registerListener(EventObject event) {
        // The base class registers first so its listeners stay in place; this plugin then receives
        // F7 selection events for both basedata fields, which beforeF7Select separates by property
        // name.
        super.registerListener(event);
        BasedataEdit taxCategoryBase = this.getView().getControl("taxcategory");
        taxCategoryBase.addBeforeF7SelectListener(this);
        BasedataEdit taxGroupBase = this.getView().getControl("taxgroup");
        taxGroupBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        // init writes defaults through setValue, which marks the model dirty; resetting the flag
        // afterwards keeps those defaults from being reported as unsaved user changes.
        super.beforeBindData(event);
        init();
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "taxcategory":
                logger.info("---------------:{}", "taxcategory");
                // The tax category lookup lists categories whose country is either the header
                // country or 0. For example, a country id of 1000001 gives the filter country.id
                // in {1000001, 0}; if the header country id is itself 0, the set collapses to one
                // element.
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                long countryId = getModel().getDataEntity().getLong("country.id");
                Set<Long> set = new HashSet<>(2);
                set.add(countryId);
                set.add(0L);
                QFilter qFilter = new QFilter("country.id", "in", set);
                param.getListFilterParameter().setFilter(qFilter);
                break;
            case "taxgroup":
                logger.info("kd/sit/sitbs/formplugin/web/taxtemplate/TaxTemplateBaseInfoEdit:{}", "taxcategory");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base class handles the operation first; only the two do-nothing buttons are then
        // mapped to page navigation, and any other key is ignored here.
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "donothing_nextpage":
                checkPage(args);
                break;
            case "donothing_lastpage":
                checkToLastPage();
                break;
            default:
                break;
        }
    }

    /**
     * 点击上一步事件处理
     */
    private void checkToLastPage() {
        // Entry rows are dropped only when stepping back from pagethree; from any other tab,
        // navigation goes back without touching the grid.
        if (!StringUtils.equals("pagethree", this.getCurrentTab())) {
            this.toLastPage();
            return;
        }
        updateEntryEntityView();
        this.toLastPage();
    }

    /**
     * 执行更新分录视图执行
     */
    private void updateEntryEntityView() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (null != entryEntity) {
            // deleteEntryData removes every row of the grid, and updateView sends the now empty
            // grid to the client; the null check skips both when the model has no such collection.
            this.getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
        }

    }

    /**
     * 校验
     */
    private void checkPage(AfterDoOperationEventArgs args) {
        // Validation and caching happen only when leaving pageone; every other tab advances with
        // no checks.
        if (!StringUtils.equals("pageone", this.getCurrentTab())) {
            this.toNextPage();
            return;
        }
        if (this.checkMustInput()) {
            // The caches are filled from scene, the selected tax category ids and scenetype before
            // toNextPage, so the next page starts with them filled; when checkMustInput fails,
            // nothing is cached and the tab stays.
            DynamicObject dy = getModel().getDataEntity();
            // 根据不同的业务场景和模板类型初始化缓存
            TaxTemplateHelper.taxItemCache(dy.getString("scene"),
                    TaxTemplateHelper.getTaxCategoryIds(getModel()),
                    dy.getString("scenetype"),
                    getView());
            TaxTemplateHelper.taxFieldCache(getView());
            this.toNextPage();
        }
    }

    /**
     * 第一个页面点击下一步校验
     */
    private boolean checkMustInput() {
        // Three stages run in order: blank header fields, then the scene-dependent fields, then
        // duplicate number and name in storage. Each blank field gets its own tip before the
        // method returns, so the user sees every missing field at once.
        String emptyMsg = ResManager.loadKDString("值不能为空",
                "ImportExportTemplateEdit_5", "sit-sitbs-formplugin");
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        boolean isMustInput = false;
        for (String field : FIELDS) {
            String value = dataEntity.getString(field);
            if (StringUtils.isBlank(value)) {
                FieldTip showValidateTip = TaxTemplateHelper.showValidateTip(false, emptyMsg, field);
                this.getView().showFieldTip(showValidateTip);
                isMustInput = true;
            }
        }

        // checkScene is true unless scene is "1" or scenetype is "3", the codes that
        // sceneTypeChange uses for a fixed declare scene and for the total scene.
        boolean checkScene = !"1".equals(dataEntity.get("scene")) &&
                !"3".equals(dataEntity.get("scenetype"));

        // The scene fields are checked only when both taxgroup and taxcategory are empty. For
        // example, with scenetype "2", scene "3" and neither basedata chosen, taxgroup and
        // taxcategory each get a tip; if either one is set, the whole block is skipped.
        boolean checkGroupAndCategory = null == dataEntity.get("taxgroup") &&
                null == dataEntity.get("taxcategory");
        // 校验taxgroup和taxcategory是否有值
        if (checkGroupAndCategory && checkScene) {
            for (String field : SCENE_FIELDS) {
                String value = dataEntity.getString(field);
                if (StringUtils.isBlank(value)) {
                    FieldTip showValidateTip = TaxTemplateHelper.showValidateTip(false, emptyMsg, field);
                    this.getView().showFieldTip(showValidateTip);
                    isMustInput = true;
                }
            }
        }
        // 必填项校验结果处理
        if (isMustInput) {
            // It returns before the database lookups, so duplicate queries run only once every
            // required field is present.
            this.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写必填项",
                            "ImportExportTemplateEdit_15",
                            "sit-sitbs-formplugin"));
            return false;
        }

        // Each query that finds a template with the same number or name adds a localized label.
        // The labels are joined with the language-specific comma into a single message, so a clash
        // on both lists the number label, then the name label.
        ArrayList<String> list = Lists.newArrayList();

        String number = dataEntity.getString("number");
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject template = TaxImportExportTmpDBHelper.queryTemplate("number", numberFilter);
        if (null != template) {
            list.add(ResManager.loadKDString("编码",
                    "ImportExportTemplateEdit_6", "sit-sitbs-formplugin"));
        }
        String name = dataEntity.getString("name");
        QFilter qFilter = new QFilter("name", "=", name);
        DynamicObject queryTemplate = TaxImportExportTmpDBHelper.queryTemplate("name", qFilter);
        if (null != queryTemplate) {
            list.add(ResManager.loadKDString("名称",
                    "ImportExportTemplateEdit_7", "sit-sitbs-formplugin"));
        }
        if (list.size() > 0) {
            isMustInput = true;
            String comma = MultiLangHelper.getMultiLangCommaDelimiter();
            String msg = ResManager.loadKDString("{0}不允许重复",
                    "ImportExportTemplateEdit_10",
                    "sit-sitbs-formplugin", Joiner.on(comma).join(list));
            this.getView().showErrorNotification(msg);
        }
        return !isMustInput;
    }


    /**
     * 初始化
     */
    private void init() {
        // Page 1 is shown unconditionally, so reopening the form always starts the wizard at its
        // first tab.
        this.showPage(1);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        // Countries come from the permission item for the sitbs_taxitem entity within the app
        // taken from the show parameters.
        Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId, "sitbs_taxitem",
                "47150e89000000ac");
        // An empty or null permission set is treated like one that contains China: China is filled
        // in. Any other set clears country and countrytype and shows a no-permission error.
        if (CollectionUtils.isEmpty(countryIds) || countryIds.contains(SInsuranceConstants.COUNTRY_ID_CHINA)) {
            getModel().setValue("country", SInsuranceConstants.COUNTRY_ID_CHINA);
        } else {
            getModel().setValue("country", null);
            getModel().setValue("countrytype", null);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无当前国家/地区业务数据权限，请联系管理员。", "TaxAppItemEdit_0", "sit-sitbs-formplugin"));
        }
        // Both country fields are locked in every case, so the user cannot pick a country here.
        this.getView().setEnable(Boolean.FALSE, new String[]{"country", "countrytype"});
        // Runs after country is set, so the initial view state is computed from the values filled
        // in above.
        TaxTemplateHelper.initViewStatus(getModel(), getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // The validation tip raised by checkMustInput is cleared for whichever field just changed,
        // before any field-specific handling.
        FieldTip showValidateTip = TaxTemplateHelper.showValidateTip(true, null, name);
        this.getView().showFieldTip(showValidateTip);
        switch (name) {
            case "templatetype":
                tmpTypeChange();
                break;
            case "scenetype":
                sceneTypeChange();
                break;
            default:
        }


    }

    /**
     * 场景字段变化事件处理
     */
    private void sceneTypeChange() {
        // Each setValue is wrapped in beginInit/endInit, the model's init mode, so these writes do
        // not raise property change events again; the later updateView calls push the silent
        // changes to the client.
        IDataModel model = this.getModel();
        String sceneType = model.getDataEntity().getString("scenetype");
        model.beginInit();
        model.setValue("taxcategory", null);
        model.setValue("taxgroup", null);
        model.endInit();
        // Scene code depends on scenetype and templatetype. Scenetype "1" gives scene "1", locked,
        // with category and group hidden. Scenetype "2" with templatetype "2" gives scene "2" with
        // taxcategory shown. Scenetype "2" with any other templatetype gives scene "3" with
        // taxgroup shown. Any other scenetype, null included, gives scene "4", locked.
        if ("1".equals(sceneType)) {
            // 申报
            this.getView().setVisible(Boolean.TRUE, "scene");
            this.getView().setVisible(Boolean.FALSE, "taxcategory");
            this.getView().setVisible(Boolean.FALSE, "taxgroup");
            model.beginInit();
            model.setValue("scene", "1");
            model.endInit();
            this.getView().setEnable(Boolean.FALSE, "scene");

            this.getView().updateView("scene");
            this.getView().updateView("taxcategory");
            this.getView().updateView("taxgroup");
        } else if ("2".equals(sceneType)) {
            //附加
            this.getView().setVisible(Boolean.FALSE, "scene");
            String tmpType = model.getDataEntity().getString("templatetype");
            if ("2".equals(tmpType)) {

                this.getView().setVisible(Boolean.TRUE, "taxcategory");
                this.getView().setVisible(Boolean.FALSE, "taxgroup");
                model.beginInit();
                model.setValue("scene", "2");
                model.endInit();
            } else {
                model.beginInit();
                model.setValue("scene", "3");
                model.endInit();
                this.getView().setVisible(Boolean.FALSE, "taxcategory");
                this.getView().setVisible(Boolean.TRUE, "taxgroup");
            }
            this.getView().setEnable(Boolean.TRUE, "scene");
            this.getView().updateView("scene");
            this.getView().updateView("taxcategory");
            this.getView().updateView("taxgroup");
        } else {
            //合计
            this.getView().setVisible(Boolean.FALSE, "scene", "taxgroup", "taxcategory");
            this.getView().setVisible(Boolean.TRUE, "scene");
            model.beginInit();
            model.setValue("scene", "4");
            model.endInit();
            this.getView().setEnable(Boolean.FALSE, "scene");
            this.getView().updateView("scene");
            this.getView().updateView("taxcategory");
            this.getView().updateView("taxgroup");
        }
    }

    /**
     * Only templatetype "1" and "2" are handled; any other value leaves the form as it is. Both
     * branches clear scenetype in init mode, so the replaced combo options never keep a stale
     * choice, and sceneTypeChange is not triggered.
     */
    private void tmpTypeChange() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String tmpType = model.getDataEntity().getString("templatetype");
        if ("1".equals(tmpType)) {
            // 申报
            model.beginInit();
            model.setValue("taxcategory", null);
            model.setValue("scene", null);
            model.setValue("scenetype", null);
            model.setValue("taxgroup", null);
            model.endInit();
            view.setVisible(Boolean.TRUE, "taxgroup");
            BasedataEdit taxGroup = view.getControl("taxgroup");
            // For type "1", taxgroup becomes visible and mandatory, headerlinenumber is shown, and
            // the scene-type combo offers TAX_DECLARE and SPECIAL_ADDITIONAL_DECLARE.
            taxGroup.setMustInput(true);
            view.setVisible(Boolean.FALSE, "scene", "taxcategory");
            view.setVisible(Boolean.TRUE, "headerlinenumber");
            view.updateView("taxgroup");
            view.updateView("scenetype");
            view.updateView("scene");
            view.updateView("taxcategory");

            List<ComboItem> items = new ArrayList<>(3);
            // 申报
            items.add(new ComboItem(new LocaleString(TaxTemplateSceneTypeEnums.TAX_DECLARE.getI18nName().loadKDString()),
                    TaxTemplateSceneTypeEnums.TAX_DECLARE.getCode()));
            // 年收入附加
            items.add(new ComboItem(new LocaleString(TaxTemplateSceneTypeEnums.SPECIAL_ADDITIONAL_DECLARE.getI18nName().loadKDString()),
                    TaxTemplateSceneTypeEnums.SPECIAL_ADDITIONAL_DECLARE.getCode()));
            ComboEdit comboEdit = this.getControl("scenetype");
            comboEdit.setComboItems(items);
        } else if ("2".equals(tmpType)) {
            // 中间过程
            model.beginInit();
            model.setValue("scenetype", null);
            model.setValue("taxgroup", null);
            model.setValue("scene", null);
            // For type "2", the header line number is forced to "0" and hidden, and taxcategory is
            // enabled and made mandatory. The combo then offers TAX_PERSON_DECLARE and
            // TAX_DECLARE.
            model.setValue("headerlinenumber", "0");
            model.endInit();
            view.setEnable(Boolean.TRUE, "scenetype", "taxcategory");
            view.setVisible(Boolean.FALSE,"headerlinenumber");
            BasedataEdit taxCategory = view.getControl("taxcategory");
            taxCategory.setMustInput(true);
            view.setVisible(Boolean.FALSE, "taxgroup");
            view.updateView("taxgroup");
            view.updateView("scenetype");
            view.updateView("scene");
            view.updateView("taxcategory");
            view.updateView("headerlinenumber");

            List<ComboItem> items = new ArrayList<>(3);
            // 工资个税
            items.add(new ComboItem(new LocaleString(TaxTemplateSceneTypeEnums.TAX_PERSON_DECLARE.getI18nName().loadKDString()),
                    TaxTemplateSceneTypeEnums.TAX_PERSON_DECLARE.getCode()));
            // 工资合计
            items.add(new ComboItem(new LocaleString(TaxTemplateSceneTypeEnums.TAX_DECLARE.getI18nName().loadKDString()),
                    TaxTemplateSceneTypeEnums.TAX_DECLARE.getCode()));

            ComboEdit comboEdit = this.getControl("scenetype");
            comboEdit.setComboItems(items);
        }
    }
}
