/*
 * Edits an insurance payer. It narrows the F7 choices for place of welfare, law entity and the two
 * rule fields by country, org permission and existing use. When the law-entity setting is on, it
 * makes law entity mandatory and puts a confirmation in front of save. The confirmation runs in
 * two passes: beforeDoOperation cancels the save and shows a dialog, and confirmCallBack
 * re-invokes the same operation with a flag that lets it through. After a successful saveref,
 * afterDoOperation opens the page for adding the payer-to-standard relation in the parent view and
 * closes this one.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.WelfarePayerHelper;
import kd.sit.sitbs.business.coandDimRef.CoandDimRefHelper;

/**
 * 单据表单插件
 */

public class WelfarePayerEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    public static final String WELFARE_PAYER_ID = "welfarePayerId";
    public static final String WELFARE_PAYER = "welfarepayer";
    private static final String PLACE_OF_WELFARE = "placeofwelfare";
    private static final String SIN_SUR_DCL_RULE = "sinsurdclrule";
    private static final String BASE_CAL_RULE = "basecalrule";
    private static final String LAW_ENTITY = "lawentity";
    private static final String SAVE_REF = "saveref";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // The same listener serves all four fields; beforeF7Select tells them apart by control
        // key.
        BasedataEdit placeOfWelfareBE = getControl(PLACE_OF_WELFARE);
        placeOfWelfareBE.addBeforeF7SelectListener(this);

        BasedataEdit lawEntity = getControl(LAW_ENTITY);
        lawEntity.addBeforeF7SelectListener(this);

        BasedataEdit sinSurDclRule = getControl(SIN_SUR_DCL_RULE);
        sinSurDclRule.addBeforeF7SelectListener(this);

        BasedataEdit baseCalRule = getControl(BASE_CAL_RULE);
        baseCalRule.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        // The law-entity flag only ever turns mandatory on; when it is false, the field keeps the
        // setting from its metadata.
        boolean isRelLawEntity = WelfarePayerHelper.getIsRelLawentity();
        if (isRelLawEntity) {
            FieldEdit fieldEdit = this.getControl(LAW_ENTITY);
            fieldEdit.setMustInput(isRelLawEntity);
        }
    }


    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        String key = basedataEdit.getKey();
        if (HRStringUtils.equals(PLACE_OF_WELFARE, key)) {
            // A country id of 0 means no country is set, so the selection is cancelled with a tip
            // instead of listing places from every country.
            long id = this.getModel().getDataEntity().getLong("country.id");
            if (0L == id) {
                String msg = ResManager.loadKDString("请先维护国家/地区。", "WelfarePayerEdit_5", "sit-sitbs-formplugin");
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
                return;
            }
            QFilter countryFilter = new QFilter("country.id", "=", id);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(countryFilter);
        } else if (HRStringUtils.equals(LAW_ENTITY, key)) {
            // 法定实体：属性控制包含4或实体类型为3
            QFilter propctlFilter = new QFilter("propctl", "like", "%,4,%");
            propctlFilter.or(new QFilter("entitytype", "=", "3"));
            // 排除已被参保单位使用的法定实体
            QFilter lawEntityFilter = existLawEntityId();

            // A null exclusion filter means no other payer exists, so every entity that meets the
            // property rule stays selectable.
            if (lawEntityFilter != null) {
                propctlFilter.and(lawEntityFilter);
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(propctlFilter);
        } else if (HRStringUtils.equals(SIN_SUR_DCL_RULE, key) || HRStringUtils.equals(BASE_CAL_RULE, key)) {
            // As with place of welfare, both rule fields need the country to be set first and are
            // limited to that country.
            long countryId = this.getModel().getDataEntity(true).getLong("country.id");
            if (0L == countryId) {
                String msg = ResManager.loadKDString("请先维护国家/地区。", "WelfarePayerEdit_5", "sit-sitbs-formplugin");
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
                return;
            }
            QFilter countryFilter = new QFilter("country.id", "=", countryId);
            // 增加权限控制
            if (HRStringUtils.equals(BASE_CAL_RULE, key)) {
                long orgId = this.getModel().getDataEntity(true).getLong("org.id");
                // Only the base calculation rule is further narrowed, by the base-data permission
                // filter for the form's org.
                countryFilter.and(SITPermissionServiceHelper.getBaseDataFilter("sitbs_basecalrule", Long.valueOf(orgId)));
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(countryFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // saveref is blocked before anything else unless the current user holds the given
        // permission item on sitbs_coanddimref, in the app resolved from the check-right app id.
        if (HRStringUtils.equals(SAVE_REF, operateKey)
                && !SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                AppHelper.getAppNumberById(getView().getFormShowParameter().getCheckRightAppId()), "sitbs_coanddimref",
                "47156aff000000ac")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前用户不具有参保单位-参保标准关联关系的新增权限，请联系管理员。",
                            "WelfarePayerEdit_6", "sit-sitbs-formplugin"));
            args.setCancel(true);
            return;
        }

        switch (operateKey) {
            case "save":
            case SAVE_REF:
                // With the law-entity flag on, both save and saveref pass through the
                // confirmation; with it off, they run directly.
                Boolean isRelLawEntity = WelfarePayerHelper.getIsRelLawentity();
                if (isRelLawEntity) {
                    saveWelfarePayerConfirm(operate, args);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Failed operations do nothing here, so the form stays open for correction.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            switch (operateKey) {
                case SAVE_REF:
                    List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                    // The first success pk id is taken as the saved payer's id, so this expects a
                    // single-record save with a Long key.
                    Long welfarePayerId = (Long) successPkIds.get(0);
                    Map<String, Object> customParamMap = new HashMap<>(16);
                    customParamMap.put(WELFARE_PAYER_ID, welfarePayerId);
                    FormShowParameter baseShowParameter = CoandDimRefHelper.openAddNewPage(customParamMap);

                    MainEntityType billEntityType = this.getModel().getDataEntityType();
                    String mainOrgProp = billEntityType.getMainOrg();
                    // orgId is passed, as a string, only when the entity has a main org property
                    // and that property holds a value with a primary key.
                    if (StringUtils.isNotBlank(mainOrgProp)) {
                        DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
                        if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                            long orgID = (Long) mainOrgObj.getPkValue();
                            baseShowParameter.setCustomParam("orgId", orgID + "");
                        }
                    }
                    // The new page is shown from the parent view rather than on top of this form,
                    // which is closed right after.
                    this.getView().getParentView().showForm(baseShowParameter);
                    this.getView().close();
                    break;
                default:
                    break;
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "save":
            case SAVE_REF:
                // Only Yes re-runs the operation. Setting saveConfirmResult to "1" makes
                // saveWelfarePayerConfirm skip the dialog on this second pass; any other answer
                // leaves the save cancelled.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("saveConfirmResult", "1");
                    getView().invokeOperation(callBackId, operateOption);
                }
                break;

            default:
                break;
        }
    }

    private void saveWelfarePayerConfirm(FormOperate operate, BeforeDoOperationEventArgs args) {
        // The flag defaults to "0", so a plain save stops here first, while the re-invoked save
        // carries "1" and proceeds.
        String confirmResult = operate.getOption().getVariableValue("saveConfirmResult", "0");
        if (!StringUtils.equals(confirmResult, "1")) {
            DynamicObject dynamicObject = getModel().getDataEntity();
            String lawEntityName = dynamicObject.getString("lawentity.name") + "\\r\\n";
            String countryName = dynamicObject.getString("country.name") + "\\r\\n";
            String placeOfWelfareName = dynamicObject.getString("placeofwelfare.name");

            String headerMsg = ResManager.loadKDString("请确认所选法定实体、国家/地区、参保地是否匹配无误", "WelfarePayerEdit_1", "sit-sitbs-formplugin");
            // The template's three placeholders are filled in order with the law entity, country
            // and place of welfare names.
            String bottomMsg = ResManager.loadKDString("法定实体：{0}" + "国家/地区：{1}" + "参保地：{2}", "WelfarePayerEdit_2", "sit-sitbs-formplugin");

            this.getView().showConfirm(headerMsg, MessageFormat.format(bottomMsg, lawEntityName, countryName, placeOfWelfareName),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(operate.getOperateKey()));

            // Cancelling here ends the first pass; the save itself runs only when confirmCallBack
            // re-invokes it.
            args.setCancel(true);
        }
    }

    /**
     * Every other payer is queried, so the law entity saved on the payer being edited stays
     * selectable.
     */
    private QFilter existLawEntityId() {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        // 查询已有参保单位的法定实体
        DynamicObject[] welfarePayers = hrBaseServiceHelper.query("lawentity",
                new QFilter[]{new QFilter("id", "!=", getModel().getDataEntity().getLong("id"))});
        // With no other payer there is nothing to exclude; this is signalled by null, which the
        // caller skips.
        if (null == welfarePayers || welfarePayers.length == 0) {
            return null;
        }
        List<Long> lawEntityIds = new ArrayList<>(welfarePayers.length);
        for (DynamicObject welfarePayer : welfarePayers) {
            lawEntityIds.add(Long.valueOf(welfarePayer.getLong("lawentity.id")));
        }
        // For example, other payers using law entities 10 and 20 yield the filter id not in (10,
        // 20).
        return new QFilter("id", "not in", lawEntityIds);
    }

}
