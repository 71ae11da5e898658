/*
 * Handles the card form for a tax period. New data takes its period program from the parent view's
 * page cache. On bind, a saved period that is referenced elsewhere gets key fields locked and
 * save/cancel swapped for close. A changed end date is copied into perioddate. Save first requires
 * the end date to be after the start date; then, for a monthly frequency, a day gap outside 27–30
 * cancels the save and opens a confirmation form. Closing that form re-invokes save with the
 * option "operation", and that option makes beforeDoOperation skip both checks.
 */
package kd.sit.sitbs.formplugin.web.period;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.enums.TaxFrequencyEnum;
import kd.sit.sitbp.common.util.SITInteDateTimeUtil;
import kd.sit.sitbs.business.taxperiod.TaxPeriodHelper;

/**
 * 计税期间表单卡片插件
 */
public class TaxPeriodEdit extends HRDataBaseEdit implements ItemClickListener {
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_CLOSE = "btnclose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("enddate");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form must be opened from a parent view, because the node id is read from that
        // parent's page cache under "currentNodeId".
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String periodPrg = pageCache.get("currentNodeId");
        if (periodPrg != null) {
            // The last two characters are dropped, so "100001" becomes "1000"; a cached value
            // shorter than two characters would throw StringIndexOutOfBoundsException.
            this.getModel().setValue("taxperiodprg", periodPrg.substring(0, periodPrg.length() - 2));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取当前单据的数据包
        DynamicObject taxPeriod = this.getModel().getDataEntity();
        IFormView view = this.getView();

        // A record that has never been saved has a blank id or "0", so the reference lookup is
        // skipped for it.
        String periodId = taxPeriod.getString("id");
        if(StringUtils.isNotBlank(periodId) && !StringUtils.equals("0",periodId)){
            this.setRefStatus(periodId);
            // 设置引用状态后不视为数据变更
            this.getModel().setDataChanged(false);
        }
        // refstatus is "1" either from the stored record or because setRefStatus just found a
        // reference.
        if ("1".equals(taxPeriod.getString("refstatus"))) {
            view.setEnable(Boolean.FALSE, "name", "periodrange","perioddate","declarerange");
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, BTN_SAVE);
            this.getView().setVisible(Boolean.TRUE, BTN_CLOSE);
        }else{
            // For an unreferenced record, the close button stays only in view status; the edit
            // statuses keep save and cancel.
            if (OperationStatus.VIEW != this.getView().getFormShowParameter().getStatus()) {
                view.setVisible(Boolean.FALSE, BTN_CLOSE);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        IDataModel model = this.getModel();
        switch (name) {
            case "enddate":
                // perioddate is kept equal to enddate on every enddate change.
                model.setValue("perioddate", model.getValue("enddate"));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 获取计税频率类型
        long frequencyId = this.getModel().getDataEntity().getLong("taxperiodprg.calfrequency.id");
        DynamicObject frequency = new HRBaseServiceHelper("sitbs_calfrequency").loadSingle(frequencyId);
        String frequencyType = frequency.getString("type");

        // 校验期间是否符合规范
        switch (operateKey) {
        // 保存校验
            case "save":
                // The "operation" variable is set only by closedCallBack after the confirmation
                // form closes, so a save re-invoked from there skips both checks.
                if (operate.getOption().tryGetVariableValue("operation", new RefObject<>())) {
                    break;
                } else {
                    // 校验生成的计税期间有效期间起始日期与结束日期
                    if (!this.validatePeriodDate()) {
                        // Returning here stops before the frequency check, leaving the
                        // notification from validatePeriodDate as the only message.
                        args.setCancel(true);
                        return;
                    }
                    // The result is null when either date is missing, empty when the gap is within
                    // the standard, and a formatted date range when it is not.
                    String dateFailMessage = this.validateDateStandard(frequencyType);
                    if (StringUtils.isNotBlank(dateFailMessage)) {
                        args.setCancel(true);
                        String errorMsg = this.getIntervalErrorMsg(frequencyType);
                        // The callback's action id equals the operate key "save", which is how
                        // closedCallBack recognises the confirmation and re-issues the save.
                        FormShowParameter operationResultParameter = SITShowFormServiceHelper.getOperationConfirmParameter(
                                new CloseCallBack(this, operateKey), operateKey, errorMsg,
                                Collections.singletonList(dateFailMessage), true);
                        this.getView().showForm(operationResultParameter);
                    }
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the return data's type is checked: any Boolean returned from the confirmation form
        // triggers the second save.
        if ("save".equals(actionId)) {
            Object entrySaveReturnData = closedCallBackEvent.getReturnData();
            if (entrySaveReturnData instanceof Boolean) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("operation", "true");
                // invokeOperation runs beforeDoOperation again, and the "operation" variable set
                // just above makes it skip validation.
                this.getView().invokeOperation(actionId, operateOption);
            }
        }
    }

    /**
     * 保存前校验期间结束日期须晚于期间开始日期
     *
     * @return boolean
     */
    private boolean validatePeriodDate() {
        DynamicObject taxPeriod = this.getModel().getDataEntity();
        Date periodStartDate = taxPeriod.getDate("startdate");
        Date periodEndDate = taxPeriod.getDate("enddate");

        // after is strict, so equal start and end dates are rejected; if either date is null the
        // check passes and is left to other rules.
        if (periodStartDate != null && periodEndDate != null && !periodEndDate.after(periodStartDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u671f\u95f4\u7ed3\u675f\u65e5\u671f\u987b\u665a\u4e8e\u671f\u95f4\u5f00\u59cb\u65e5\u671f\u3002","TaxPeriodEdit_0", "sit-sitbs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验期间日期规范
     *
     * @param frequency 频率
     * @return 校验信息
     */
    private String validateDateStandard(String frequency) {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String msg = "";
        // 期间开始日期
        Date startDate = dynamicObject.getDate("startdate");
        // 期间结束日期
        Date endDate = dynamicObject.getDate("enddate");
        if (startDate != null && endDate != null) {
            // 得出相差天数
            long interval = HRDateTimeUtils.dateDiff("d", startDate, endDate);
            // 按计税频率校验期间天数是否不符合规范
            boolean outOfStandard = dateDiff(frequency, interval);
            if (outOfStandard) {
                // Both dates are formatted through the sitbs_taxperiod field settings, so the
                // message shows them as the form does.
                String startDateStr = SITInteDateTimeUtil.formatDate("sitbs_taxperiod", "startdate", startDate);
                String endDateStr = SITInteDateTimeUtil.formatDate("sitbs_taxperiod", "enddate", endDate);

                msg = ResManager.loadKDString("\u671f\u95f4\u5f00\u59cb\u65e5\u671f-\u671f\u95f4\u7ed3\u675f\u65e5\u671f\uff1a{0}-{1}","TaxPeriodEdit_10",
                        "sit-sitbs-formplugin", new Object[]{startDateStr, endDateStr});
            }
            // An empty string here means both dates are present and within the standard.
            return msg;
        }
        return null;
    }

    /**
     * 期间已被引用时，将引用状态置为已引用。
     *
     * @param periodId 计税期间Id
     */
    private void setRefStatus(String periodId) {
        BasedataEntityType basedataEntityType = TaxPeriodHelper.getBaseDataEntityType("sitbs_taxperiod", periodId);
        Map<Object, BaseDataCheckRefrenceResult> checkResult = TaxPeriodHelper.baseDataCheckReference(basedataEntityType,
                new Object[]{periodId});
        // The result map is keyed by Long ids, so periodId must be a numeric string; a non-numeric
        // id throws NumberFormatException.
        if (checkResult.containsKey(Long.valueOf(periodId))) {
            this.getModel().setValue("refstatus", "1");
        }
    }

    /**
     * 获取该计税频率期间不符合判断标准时的提示信息
     *
     * @param frequency 计税频率
     * @return 提示信息
     */
    private String getIntervalErrorMsg(String frequency) {
        String standard = "";
        String frequencyName = "";

        // 获取对应的判断标准
        TaxFrequencyEnum taxFrequencyEnum = TaxFrequencyEnum.valueOf(frequency);
        switch (taxFrequencyEnum) {
            case MONTH:
                standard = ResManager.loadKDString("28\u81f331\u4e4b\u95f4","TaxPeriodEdit_3",
                        "sit-sitbs-formplugin", new Object[0]);
                frequencyName = ResManager.loadKDString("\u6708","TaxPeriodEdit_4",
                        "sit-sitbs-formplugin", new Object[0]);
                break;

            // Other frequencies leave the name and range empty, but they never reach this method,
            // because dateDiff flags only MONTH.
            default:
                break;
        }
        String message = ResManager.loadKDString("\u68c0\u6d4b\u5230\u5b58\u5728\u4e0d\u7b26\u5408\u89c4\u8303\u7684\u6570\u636e\uff0c\u786e\u8ba4\u7ee7\u7eed\u4fdd\u5b58\uff1f\uff08\u9891\u5ea6\u7c7b\u578b\u4e3a\u201c{0}\u201d\u7684\u671f\u95f4\uff0c\u8d77\u6b62\u65e5\u671f\u7684\u95f4\u9694\u5e94\u5728{1}\uff09",
                "TaxPeriodEdit_5",
                "sit-sitbs-formplugin", new Object[0]);
        // {0} receives the frequency name and {1} the allowed day range.
        return MessageFormat.format(message, frequencyName, standard);
    }

    /**
     * 按计税频率，判断期间天数是否不符合规范。
     *
     * @param frequency 计税频率
     * @param interval  期间天数
     * @return 不符合规范时返回true
     */
    private boolean dateDiff(String frequency, long interval) {
        TaxFrequencyEnum taxFrequencyEnum = TaxFrequencyEnum.valueOf(frequency);
        switch (taxFrequencyEnum) {
        //月
            case MONTH:
                // The inclusive range 27–30 accepts day gaps for 28- to 31-day months, e.g. Feb 1
                // to Feb 28 gives 27 and Jan 1 to Jan 31 gives 30; 26 or 31 is flagged.
                if (interval >= 27 && interval <= 30) {
                    return false;
                }
                return true;

            //其他频率不校验
            default:
                return false;
        }

    }

}
