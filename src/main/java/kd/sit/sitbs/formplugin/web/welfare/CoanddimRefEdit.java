/*
 * Form plugin for a record that links a welfare payer to insurance standards selected in the
 * multi-select mulsinsurstd field. It limits the standard picker by payer, bsed date and the
 * payer's org, and it clears the selection when bsed is moved before a selected standard's
 * firstbsed. It also marks save operations started from this form. The pageType custom parameter
 * drives setup: "addNew" prefills payer and org, and "confirmchangebutton" copies fields from the
 * history row named by currentDataId into a record marked as not current. setVisible then shows or
 * hides buttons according to the page type and view status.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbs.formplugin.web.sinsurstandard.SInsuranceStandardList;

/**
 * @Description 关联参保标准插件
 */
public class CoanddimRefEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        final BasedataEdit sinSurStdEdit = getControl("mulsinsurstd");//参保标准
        // The control is used without a null check, so the form must contain an mulsinsurstd
        // control.
        sinSurStdEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject ex) {
        // Only the "confirmchangebutton" page type fills anything here; other page types keep the
        // record as the platform created it.
        setNewData();
    }

    @Override
    public void afterBindData(EventObject ex) {
        super.afterBindData(ex);
        String pageType = getView().getFormShowParameter().getCustomParam("pageType");
        if (HRStringUtils.equals(pageType, "addNew")) {
            Object welfarePayerId = getView().getFormShowParameter().getCustomParam("welfarePayerId");
            if (welfarePayerId != null) {
                // The payer is loaded by the welfarePayerId parameter and its org is copied.
                // setDataChanged(false) then keeps these programmatic values from marking the
                // record as modified.
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
                DynamicObject welfarePayer = hrBaseServiceHelper.queryOne(welfarePayerId);
                if (welfarePayer != null) {
                    getModel().setValue("welfarepayer", welfarePayer);
                    getModel().setValue("org", welfarePayer.get("org"));
                    getModel().setDataChanged(false);
                }
            }
        }
        setVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs ex) {
        ChangeData[] changeData = ex.getChangeSet();
        String fieldName = ex.getProperty().getName();
        // When bsed changes, the firstbsed of every selected standard is loaded. If the new date
        // is earlier than any of them, the whole selection is cleared, not just that entry, and
        // the loop stops; a bsed one day before one standard's firstbsed clears all of
        // mulsinsurstd.
        if ("bsed".equals(fieldName)) {
            //生效日期早于所选参保标准的首次生效日期时清空参保标准
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection("mulsinsurstd");
            List<Long> sinSurStdIds = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // fbasedataid.id reads the id of the referenced standard from each multi-select
                // row.
                sinSurStdIds.add(dynamicObject.getLong("fbasedataid.id"));
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
            QFilter idQFilter = new QFilter("id","in",sinSurStdIds);
            DynamicObject[] sinSurStds = hrBaseServiceHelper.query("bsed,firstbsed", new QFilter[]{idQFilter});
            for (DynamicObject sinSurStd : sinSurStds) {
                // Only the first change entry is read. A null new value, meaning the date was
                // cleared, leaves the selection untouched.
                Object newValue = changeData[0].getNewValue();
                if (newValue!=null){
                    Date bsed = (Date) newValue;
                    Date sinSurStdBsed = sinSurStd.getDate("firstbsed");
                    if (bsed.before(sinSurStdBsed)){
                        getModel().setValue("mulsinsurstd",null);
                        return;
                    }
                }
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 参保标准F7过滤
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if (StringUtils.equals("mulsinsurstd", key)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            Date bsed = dataEntity.getDate("bsed");
            // Without a bsed the picker is cancelled with a tip. Otherwise filtering is delegated
            // to SInsuranceStandardList with the payer, bsed and the payer's org id.
            if (bsed == null) {
                getView().showTipNotification(ResManager.loadKDString("请先维护关联参保标准生效日期。","CoanddimRefEdit_0","sit-sitbs-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                SInsuranceStandardList.beforeSinSurStdF7Select(dataEntity.getDynamicObject("welfarepayer"), bsed, dataEntity.getString("welfarepayer.org.id"), beforeF7SelectEvent.getFormShowParameter());
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            // The save_type variable with value "page" is set in the save operation's options for
            // the operation side to read.
            operate.getOption().setVariableValue("save_type", "page");
        }
    }
    private void setVisible() {
        String pageType = getView().getFormShowParameter().getCustomParam("pageType");
        if ("addNew".equals(pageType)) {
            //新增
            getView().setVisible(Boolean.FALSE, new String[]{"close", "confirmchangebutton"});
        } else if ("confirmchangebutton".equals(pageType)) {
            // In the change-date page the view is cast to IBillView to force EDIT status, so this
            // form must open as a bill view. "edit" is also stored under pageStatus in the page
            // cache.
            getView().setVisible(Boolean.FALSE, new String[]{"close", "save"});
            getView().setVisible(Boolean.TRUE, new String[]{"bsled", "confirmchangebutton"});
            //更改生效日期
            ((IBillView)getView()).setBillStatus(BillOperationStatus.EDIT);
            this.getPageCache().put("pageStatus", "edit");
        } else if ("view".equals(pageType)) {
            getView().setVisible(Boolean.FALSE, new String[]{"buttonap", "save", "confirmchangebutton"});
        } else {
            // For page types other than the three named ones, buttons are hidden only when the
            // form was opened in VIEW status.
            if (OperationStatus.VIEW == getView().getFormShowParameter().getStatus()) {
                getView().setVisible(Boolean.FALSE, new String[]{"buttonap", "save", "confirmchangebutton"});
            }
        }
    }

    private void setNewData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String pageType = getView().getFormShowParameter().getCustomParam("pageType");
        if (HRStringUtils.equals(pageType, "confirmchangebutton")) {
            Object currentDataId = customParams.get("currentDataId");
            // The history row is looked up by the current entity type name and currentDataId. The
            // new record copies its fields and is marked as not current; a null result leaves the
            // record unchanged.
            DynamicObject dataDy = HisCommonEntityRepository.queryHisLineDy(this.getModel().getDataEntity().getDataEntityType().getName(), currentDataId);
            if (dataDy != null) {
                this.setAllField(dataDy);
                this.getModel().setValue("iscurrentversion", Boolean.FALSE);
                // The history row's enable value is stored under hisPageEnable, but only if the
                // entity defines an enable property.
                if (this.getModel().getDataEntityType().getProperty("enable") != null) {
                    this.getPageCache().put("hisPageEnable", dataDy.getString("enable"));
                }
            }
        }
    }
    private void setAllField(DynamicObject dataDy) {
        DataEntityPropertyCollection collection = this.getModel().getDataEntityType().getProperties();
        List<EntryProp> entryPropList = Lists.newArrayListWithCapacity(16);
        collection.forEach((entityProperty) -> {
            String propertyName = entityProperty.getName();
            // Identity, status and audit fields, and any property whose name ends in _id, are
            // skipped so the copy keeps its own values. Entry properties are collected into
            // entryPropList and not passed to setValue, so only header fields are copied.
            if (!HRStringUtils.equals(propertyName, "id") && !HRStringUtils.equals(propertyName, "masterid") && !HRStringUtils.equals(propertyName, "datastatus") && !HRStringUtils.equals(propertyName, "changedescription") && !HRStringUtils.equals(propertyName, "createtime") && !HRStringUtils.equals(propertyName, "creator") && !HRStringUtils.equals(propertyName, "modifier") && !HRStringUtils.equals(propertyName, "modifytime") && !HRStringUtils.equals(propertyName, "status") && !HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                if (entityProperty instanceof EntryProp) {
                    entryPropList.add((EntryProp)entityProperty);
                } else {
                    this.getModel().setValue(propertyName, dataDy.get(propertyName));
                }
            }
        });

    }

}
