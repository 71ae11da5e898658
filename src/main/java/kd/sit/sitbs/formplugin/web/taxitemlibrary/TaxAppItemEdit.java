/*
 * Edit-form plugin for declaration items that decides which fields are shown, required and
 * editable from the view status, app id, country, country type, data type, calculation tax type
 * and item type. afterBindData first sets field visibility by status. Outside the ricc, hrdt and
 * sitbs apps, it then either pins a new record to the page-cached country after a permission
 * check, or opens or locks an existing record by its country type. Changes to caltaxtype and
 * taxitemtype re-run the income item and split algorithm rules. Values written during binding are
 * followed by setDataChanged(false), so the form does not open as modified.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.taxitemlibrary.TaxLibraryHelper;
import kd.sit.sitbs.common.enums.TaxItemTypeEnums;
import kd.sit.sitbs.common.taxitemlibrary.TaxItemLibraryConstants;

/**
 * 申报项目的编辑页面Plugin
 */
public class TaxAppItemEdit extends HRDataBaseEdit {

    private static final String FIELD_DATATYPE = "datatype";

    /**
     * 国家/地区类型：通用
     */
    private static final String FIELD_COUNTRYTYPE_GENERAL = "0";

    /**
     * Country type for a record tied to one country. New records outside the ricc, hrdt and sitbs
     * apps are forced to it, and existing records of any other type are locked there.
     */
    private static final String FIELD_COUNTRYTYPE_ASSIGN = "1";

    /**
     * Fields locked together by mainFieldSetEnable once the record's enable value is "1".
     */
    private static final String [] mainFields = new String [] {"number","datatype","datalength","dataprecision","dataround","countrytype","country"};

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        IFormView view = this.getView();
        //获取应用标识
        String appKey = view.getFormShowParameter().getCheckRightAppId();
        //操作状态
        OperationStatus viewStatus = view.getFormShowParameter().getStatus();
        //实体
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // Runs for every app key before the app-specific rules below, which may then override its
        // visibility choices.
        this.setFieldInvisible(viewStatus);

        // All country and permission handling is skipped when the check-right app id is ricc, hrdt
        // or sitbs.
        if (!"ricc".equals(appKey) && !"hrdt".equals(appKey) && !HRStringUtils.equals("sitbs", appKey)){
            if (viewStatus.equals(OperationStatus.ADDNEW)){
                //获取页面缓存的当前国家/地区
                String countryId = TaxLibraryHelper.getDataByPageCache(view,"countryid");
                // 如果国家或地区有权限，则显示控件，且只支持本地区做新增申请表项
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
                Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId, "sitbs_taxitem", "47150e89000000ac");
                // An empty permitted set applies no restriction. Otherwise a cached country
                // outside the set is dropped; e.g. cached id 7 with permitted ids {3, 5} shows an
                // error and leaves the record with a null country.
                if (!CollectionUtils.isEmpty(countryIds) && !countryIds.contains(Long.valueOf(countryId))) {
                    countryId = null;
                    this.getView().showErrorNotification(ResManager.loadKDString("无当前国家/地区业务数据权限，请联系管理员。","TaxAppItemEdit_0", "sit-sitbs-formplugin", new Object[0]));
                }
                setFieldVisible(countryId);
            }else {
                //获取国家/地区类型号
                String countryType = dataEntity.getString("countrytype");
                //获取币种
                String currencyId = dataEntity.getString("currency.id");
                // Assigned-country records show the calculation type and leave currency visibility
                // to the helper. Other types get the base info and data type groups disabled and
                // the delete, modify, audit, more, enable, submit and save buttons hidden.
                if (HRStringUtils.equals(FIELD_COUNTRYTYPE_ASSIGN,countryType)){
                    view.setVisible(Boolean.TRUE,new String[]{"caltaxtype"});
                    //数据类型
                    long dataTypeId = dataEntity.getLong("datatype.id");
                    //币种显示与否交给方法去处理
                    TaxLibraryHelper.ctrlFieldVisible(view,dataTypeId,currencyId);
                }else {
                    // 禁用
                    view.setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "fs_datatype"});
                    view.setVisible(Boolean.FALSE, new String[]{"bar_delete","bar_modify","bar_audit","bar_more","btn_enable","bar_submit","bar_save"});
                }
            }
        }
        // 清空控件修改状态
        this.getModel().setDataChanged(false);

        // Forcing the split algorithm and data type for special additional deduction changes
        // values again, so the dirty flag is cleared a second time.
        DynamicObject taxItemType = dataEntity.getDynamicObject("taxitemtype");
        if (taxItemType != null && TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId() == taxItemType.getLong("id")) {
            // 专项附加扣除设置扣除分摊算法数据类型不能编辑
            setSplitAlgoDataTypeAndDataRound();
            this.getModel().setDataChanged(false);
        }

        // Once enabled ("1"), the main fields are locked, whatever the earlier rules set.
        String enable = (String) this.getModel().getValue("enable");
        if (HRStringUtils.equals("1", enable)) {
            mainFieldSetEnable(false);
        }
    }

    private void mainFieldSetEnable(boolean enableBoolean){
        this.getView().setEnable(Boolean.valueOf(enableBoolean), mainFields);
    }

    /**
     *   通过页面缓存条件控制字段展示
     *  @param countryId  国家/地区
     */
    private void setFieldVisible(String countryId){
        // Forces the assigned country type and hides its selector, then writes the given country
        // and shows it disabled but required, so the user can't pick another. A null country, left
        // after a failed permission check, clears the field.
        IFormView view = this.getView();
        IDataModel dataModel = view.getModel();
        //设置国家/地区显示（强制与页面缓存保持一致） 值为自定义的1
        dataModel.setValue("countrytype",FIELD_COUNTRYTYPE_ASSIGN);
        //隐藏 类型国家/地区
        view.setVisible(Boolean.FALSE,new String []{"countrytype"});
        //展示计算类型
        view.setVisible(Boolean.TRUE,new String[]{"caltaxtype"});
        // 国家
        dataModel.setValue("country", countryId);
        // 国家：这里先展示字段，不隐藏，同时条件不可修改
        view.setVisible(Boolean.TRUE,new String[]{"country"});
        view.setEnable(Boolean.FALSE,new String[]{"country"});
        BasedataEdit countryCtl = view.getControl("country");
        countryCtl.setMustInput(true);
    }

    /**
     *  通过UI项目条件控制字段显示
     * @param viewStatus 界面状态
     */
    private void setFieldInvisible(OperationStatus viewStatus) {
        // New records start with calculation type, currency, income item and split algorithm
        // hidden and reveal them rule by rule. Existing records hand currency and calculation type
        // to the helpers, then apply the income item and split algorithm rules.
        IFormView view = this.getView();
        DynamicObject dataObj = this.getModel().getDataEntity().getDynamicObject(FIELD_DATATYPE);
        DynamicObject countryDy = this.getModel().getDataEntity().getDynamicObject("country");
        long dataTypeId = this.getModel().getDataEntity().getLong(FIELD_DATATYPE + ".id");
        if (OperationStatus.ADDNEW.equals(viewStatus)) {
            // 先隐藏相关字段
            view.setVisible(Boolean.FALSE, new String[] {"caltaxtype"});
            view.setVisible(Boolean.FALSE, new String[] {"currency"});
            view.setVisible(Boolean.FALSE, new String[] {"incomeitem"});
            view.setVisible(Boolean.FALSE, new String[] {"splitalgo"});
            if (null != dataObj) {
                // 控制币种
                String countryType = this.getModel().getDataEntity().getString("countrytype");
                // Currency shows only for the amount data type when the country type isn't general
                // "0"; an empty country type also counts as not general.
                if ((SitDataTypeEnum.AMOUNT).getId() == dataTypeId
                    && !FIELD_COUNTRYTYPE_GENERAL.equals(countryType)) {
                    view.setVisible(Boolean.TRUE, new String[] {"currency"});
                }
            }

            // 控制计算类型、分摊算法字段
            if (null != countryDy) {
                String countryId = countryDy.getString("id");
                // Country id 1000001 shows both the calculation type and the split algorithm as
                // required fields; any other or missing country keeps them hidden.
                if(HRStringUtils.equals("1000001",countryId)){
                    view.setVisible(Boolean.TRUE, new String[] {"caltaxtype"});
                    BasedataEdit calTaxTypeCtl = view.getControl("caltaxtype");
                    calTaxTypeCtl.setMustInput(true);

                    view.setVisible(Boolean.TRUE, new String[] {"splitalgo"});
                    BasedataEdit splitAlgoCtl = view.getControl("splitalgo");
                    splitAlgoCtl.setMustInput(true);
                }
            }

            setIncomeItemVisible(countryDy);
        } else {
            // 根据数据类型，设置币种是否显示和填写
            TaxLibraryHelper.setCurrency(getView(),
                    dataTypeId);

            // 计算类型设置和控制
            // 根据计算类型控制字段的显示
            TaxLibraryHelper.ctrlCalTaxTypeVisible(getView());
            setIncomeItemVisible(countryDy);

            // 控制分摊算法
            setSplitAlgoVisible(countryDy);

        }
    }

    /**
     * 设置分摊算法
     * @param countryDy
     */
    private void setSplitAlgoVisible(DynamicObject countryDy) {
        // Shown and required only for country id 1000001; hidden for any other country or when no
        // country is set.
        if (null != countryDy) {
            String countryId = countryDy.getString("id");
            if ("1000001".equals(countryId)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"splitalgo"});
                BasedataEdit splitAlgoCtl = this.getView().getControl("splitalgo");
                splitAlgoCtl.setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"splitalgo"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"splitalgo"});
        }
    }

    /**
     * 设置所得项目
     * @param countryDy
     */
    private void setIncomeItemVisible(DynamicObject countryDy) {
        DynamicObject calTaxTypeDy = this.getModel().getDataEntity().getDynamicObject("caltaxtype");

        // Shown and required only when the calculation type is RETURN and the country id is
        // 1000001; a missing country or calculation type hides it.
        if (null != countryDy && null != calTaxTypeDy) {
            String countryId = countryDy.getString("id");
            long calTaxTypeId = calTaxTypeDy.getLong("id");
            if (CalTaxTypeEnum.RETURN.getId() == calTaxTypeId && "1000001".equals(countryId)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"incomeitem"});
                ComboEdit incomeItemCtl = this.getView().getControl("incomeitem");
                incomeItemCtl.setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"incomeitem"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"incomeitem"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeData = event.getChangeSet();
        // Only caltaxtype and taxitemtype changes are handled, and each handler reads only the
        // first change entry.
        switch (propertyName){
            //计算类型发生变化时 联动其它字段
            case "caltaxtype":
                this.setCalTaxTypeAndOtherFields(changeData);
                break;
            case "taxitemtype":
                this.setDateTypeAndOtherFields(changeData);
                break;
            default:break;
        }
    }


    private void setCalTaxTypeAndOtherFields(ChangeData[] changeData){
        IFormView view = getView();
        IDataModel dataModel = getModel();
        // Income item is cleared on every calculation type change, so no stale value survives.
        // When the new type or the country is empty, its visibility is left as it was.
        dataModel.setValue("incomeitem", null);
        DynamicObject dataObj = (DynamicObject) changeData[0].getNewValue();
        if (null != dataObj) {
            long calTaxTypeId = dataObj.getLong("id");
            DynamicObject countryDy = this.getModel().getDataEntity().getDynamicObject("country");
            if(null != countryDy){
                String countryId = countryDy.getString("id");
                if (CalTaxTypeEnum.RETURN.getId() == calTaxTypeId
                        && "1000001".equals(countryId)) {
                    // 所得项目
                    view.setVisible(Boolean.TRUE, new String[] {"incomeitem"});
                    // For RETURN with country 1000001 the income item is reset to "0" and made
                    // required.
                    dataModel.setValue("incomeitem",
                            "0");

                    // 所得项目必录
                    ComboEdit incomeItemCtrl = this.getView().getControl("incomeitem");
                    incomeItemCtrl.setMustInput(true);
                }else {
                    view.setVisible(Boolean.FALSE, new String[] {"incomeitem"});
                    dataModel.setValue("incomeitem",null);
                }
            }
        }
    }

    /**
     * 申报项目类型变化时，联动分摊算法、数据类型和精度字段的可编辑状态
     * @param changeData
     */
    private void setDateTypeAndOtherFields(ChangeData[] changeData) {
        IFormView view = this.getView();
        DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
        // Any item type other than special additional deduction, or an empty one, re-enables the
        // three fields but keeps any values forced earlier.
        if (!HRObjectUtils.isEmpty(newValue)) {
            if (TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId() == newValue.getLong("id")) {
                // 专项附加扣除设置扣除分摊算法数据类型不能编辑
                setSplitAlgoDataTypeAndDataRound();
            }else{
                view.setEnable(Boolean.TRUE, new String[] {"splitalgo", "datatype", "dataround"});
            }
        }else{
            view.setEnable(Boolean.TRUE, new String[] {"splitalgo", "datatype", "dataround"});
        }
    }

    /**
     * 设置专项附加扣除-扣除分摊算法字段值以及控制其余相关字段不允许编辑
     */
    private void setSplitAlgoDataTypeAndDataRound() {
        // 默认设为不分摊
        this.getModel().setValue("splitalgo", TaxItemLibraryConstants.NONESPLIT_ID);
        // Data type is forced to the amount id together with the no-split algorithm; dataround is
        // only locked, and its value is left unchanged.
        this.getModel().setValue("datatype", SitDataTypeEnum.AMOUNT.getId());
        // 设置基础信息-数据类型、计算精度不可编辑
        this.getView().setEnable(Boolean.FALSE, new String[] {"splitalgo", "datatype", "dataround"});
    }
}
