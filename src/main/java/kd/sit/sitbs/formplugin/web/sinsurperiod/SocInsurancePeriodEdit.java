/*
 * Drives the social insurance period edit form. It fills the period type of a new record from the
 * parent view's cache, locks a saved period once other data refers to it, copies the end date into
 * the period date, and checks the dates before save. Saving loads the calculation frequency named
 * by the period type and rejects an end date that is not after the start date. It can then raise
 * one of two confirm dialogs: one for a date span that does not fit the frequency or the period
 * type's start and end days, and one for a period date outside the start and end months. Each
 * dialog carries its error code as callback id, and a Yes in confirmCallBack re-runs save with
 * that code set as an option variable, which beforeDoOperation reads to skip the matching check.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.common.enums.FrequencyEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITInteDateTimeUtil;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.period.helper.SocInsurancePeriodHelper;

/**
 * 社保期间编辑界面
 * 
 */
public class SocInsurancePeriodEdit extends HRDataBaseEdit implements ItemClickListener {

    private static final Log LOGGER = LogFactory.getLog(SocInsurancePeriodEdit.class);

    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_CLOSE = "btnclose";

    @Override
    public void registerListener(EventObject e) {
        // 执行父类registerlistener
        super.registerListener(e);

        // 止缴日期按钮增加点击事件
        this.addClickListeners("enddate");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The period type comes from the currentNodeId entry in the parent view's page cache, so
        // the form must be opened from a parent view offering IPageCache. The last two characters
        // of the id are cut off before it is set, so the cached id must be at least two characters
        // long.
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        String periodType = pageCache.get("currentNodeId");
        if(periodType != null){
            this.getModel().setValue("periodtype", periodType.substring(0, periodType.length() - 2));
        }else{
            // With no cached node the period type starts empty, and save later stops with the
            // period-type-missing error.
            this.getModel().setValue("periodtype", null);
        }
    }

    /**
     * 页面绑定数据后，状态判断
     * 
     * @param args 事件参数
     */
    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        // 获取社保期间主实体
        DynamicObject period = this.getModel().getDataEntity();
        // 获取界面视图
        IFormView view = this.getView();

        // Only saved records are checked for references, because a new record has a blank id or
        // the id "0".
        String periodId = period.getString("id");
        if (StringUtils.isNotBlank(periodId) && !StringUtils.equals("0", periodId)) {
            // 判断社保期间引用状态
            setRefStatus(periodId);

            // Setting refstatus in setRefStatus marks the model as changed, so the flag is reset
            // to keep the freshly loaded form from counting as edited.
            this.getModel().setDataChanged(false);
        }

        // 根据状态控制整单编辑
        if ("1".equals(period.getString("refstatus"))) {
            // A referenced period (refstatus "1") has its name, range and period date disabled,
            // and only the close button remains. In view status nothing is toggled; in any other
            // status the close button is hidden.
            view.setEnable(Boolean.FALSE, "name", "periodrange", "perioddate");
            view.setVisible(Boolean.FALSE, BTN_CANCEL, BTN_SAVE);
            view.setVisible(Boolean.TRUE, BTN_CLOSE);
        } else if (OperationStatus.VIEW != getView().getFormShowParameter().getStatus()) {
            view.setVisible(Boolean.FALSE, BTN_CLOSE);
        } else {
            return;
        }

    }

    /**
     * 属性值改变监听
     * 
     * @param args 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 获取属性值
        IDataEntityProperty property = args.getProperty();
        // 获取属性名称
        String name = property.getName();

        // 获取数据模型
        IDataModel model = this.getModel();

        // Only an end date change has an effect: the period date is overwritten with the new end
        // date every time, including when the end date is cleared.
        switch (name) {
            case "enddate": // 止缴日期
                // 获取止缴日期的属性值
                final Object perioddate = model.getValue("enddate");
                // 将止缴日期赋值给社保基数生效月
                model.setValue("perioddate", perioddate);

                break;
            default:
                break;
        }

    }

    /**
     * 操作界面按钮执行前，校验数据
     * @param args 操作事件参数对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save checks the period, so the other operations need no period type.
        if (!"save".equals(operateKey)) {
            return;
        }
        DynamicObject periodDy = this.getModel().getDataEntity(true);
        DynamicObject periodTypeObj = periodDy.getDynamicObject("periodtype");
        // Save needs a period type, because the calculation frequency is read from it.
        if (HRObjectUtils.isEmpty(periodTypeObj)) {
            this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_NOT_EXISTS.getErrInfo());
            args.setCancel(true);
            return;
        }
        // The frequency record is loaded by the id stored on the period type, and its type string
        // decides which checks apply below.
        long frequencyId = periodTypeObj.getLong("calfrequency.id");
        DynamicObject frequency =
            new HRBaseServiceHelper("sitbs_calfrequency").loadSingle(frequencyId);
        String frequencyType = frequency.getString("type");
        // Only save reaches this switch, because of the early return above.
        switch (operateKey) {
            case "save":
                // This holder is needed by tryGetVariableValue; only whether the variable exists
                // matters, not its value.
                final RefObject<String> refObject = new RefObject();
                OperateOption option = operate.getOption();

                // 若起始日期不早于止缴日期，拒绝保存
                if (!validatePeriodDate()) {
                    args.setCancel(true);
                    return;
                }

                // valueOf throws IllegalArgumentException unless the type string exactly names a
                // FrequencyEnum constant. The check that follows is skipped when the option
                // carries either confirm code, so a Yes on either dialog lets the next save pass
                // it.
                FrequencyEnum frequencyEnum = FrequencyEnum.valueOf(frequencyType);
                // 若未传选择参数
                if (!checkUnneeded(operate.getOption(), Arrays.asList(
                    SocInsuranceErrInfoEnum.CAL_FREQUENCY_INVALID, SocInsuranceErrInfoEnum.PERIOD_YEAR_AND_START_OR_END_TIME_ERROR))) {
                    // 校验日期标准情况
                    StringBuilder mainSb = new StringBuilder();
                    // mainSb receives the formatted start-end range, which becomes part of the
                    // dialog title below.
                    Boolean isInvalid = validateDateStandard(frequencyEnum, mainSb);
                    // 若无法正常计算时间差
                    if (isInvalid == null) {
                        // A missing start or end date ends the checks here: break leaves the
                        // switch, so the period-date check below is skipped too, and the save is
                        // not cancelled.
                        break;
                    }
                    List<String> periodStartAndEndDateErrMsgs = null;
                    // Only the monthly frequency compares the day of month of the start and end
                    // dates with the period type's startday and endday.
                    if (frequencyEnum == FrequencyEnum.MONTH) {
                        periodStartAndEndDateErrMsgs = validatePeriodStartAndEndDate();
                    }
                    // 若日期不符合标准，或月周期时不符合月准则
                    if (isInvalid || !CollectionUtils.isEmpty(periodStartAndEndDateErrMsgs)) {
                        // Both problems are collected into one message, day mismatches first and
                        // then the span error. The save is cancelled and can resume only through
                        // confirmCallBack.
                        args.setCancel(true);
                        StringJoiner errorMsg = new StringJoiner("\n");
                        if (periodStartAndEndDateErrMsgs != null) {
                            periodStartAndEndDateErrMsgs.forEach(errorMsg::add);
                        }

                        if (isInvalid) {
                            errorMsg.add(MessageFormat.format(SocInsuranceErrInfoEnum.CAL_FREQUENCY_INVALID.getErrInfo(),
                                frequencyEnum.getI18nName().loadKDString(), frequencyEnum.getTips()));
                        }

                        String mainFailMessage = SocInsuranceErrInfoEnum.PERIOD_START_AND_END_DATE_MAY_INVALID.getErrInfo(new Object[]{mainSb});
                        // The callback id is the CAL_FREQUENCY_INVALID code, which confirmCallBack
                        // turns into the option variable that checkUnneeded looks for.
                        this.getView().showConfirm(mainFailMessage, errorMsg.toString(),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(SocInsuranceErrInfoEnum.CAL_FREQUENCY_INVALID.getErrCode()));
                        return;
                    }
                }
                // 当未存在确认参数时
                if (!option.tryGetVariableValue(SocInsuranceErrInfoEnum.PERIOD_YEAR_AND_START_OR_END_TIME_ERROR.getErrCode(),
                    refObject)) {
                    // For non-monthly frequencies, the period date must fall in the same
                    // year-month as the start or the end date, compared as the integers returned
                    // by SitDateUtil.toYearMonth. For example, a half-year period whose period
                    // date lies in its third month raises the Yes/No dialog.
                    int startDate = SitDateUtil.toYearMonth(periodDy.getDate("startdate"));
                    int endDate = SitDateUtil.toYearMonth(periodDy.getDate("enddate"));
                    int periodDate = SitDateUtil.toYearMonth(periodDy.getDate("perioddate"));
                    if (FrequencyEnum.MONTH != frequencyEnum && periodDate != startDate && periodDate != endDate) {
                        this.getView().showConfirm(SocInsuranceErrInfoEnum.PERIOD_YEAR_AND_START_OR_END_TIME_ERROR.getErrInfo(),
                            MessageBoxOptions.YesNo, ConfirmTypes.Save,
                            new ConfirmCallBackListener(SocInsuranceErrInfoEnum.PERIOD_YEAR_AND_START_OR_END_TIME_ERROR.getErrCode()));
                        // The save is cancelled while the dialog is shown. A Yes re-invokes save
                        // with this code set, so this block is skipped on that run.
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 弹出框回调方法
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result with one of the two error codes as callback id restarts the save.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (SocInsuranceErrInfoEnum.CAL_FREQUENCY_INVALID.getErrCode().equals(callBackId)
                || SocInsuranceErrInfoEnum.PERIOD_YEAR_AND_START_OR_END_TIME_ERROR.getErrCode().equals(callBackId)) {
                // The new option holds only this callback's code, so a flag from an earlier
                // confirm is not carried over. checkUnneeded still skips the frequency check for
                // either code, while the period-date check looks only for its own code.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(callBackId, Boolean.TRUE.toString());
                this.getView().invokeOperation("save", operateOption);
            }
        }
    }

    /**
    * 校验周期时间
    * @return 是否校验通过
    */
    private boolean validatePeriodDate() {
        // Both dates are reduced with getDayDate before comparing, so two times on the same
        // calendar day are rejected. When either date is missing, the check passes and nothing is
        // written back.
        DynamicObject period = this.getModel().getDataEntity();
        Date periodStartDate = period.getDate("startdate");
        Date periodEndDate = period.getDate("enddate");
        if (periodStartDate != null && periodEndDate != null) {
            // 重置起始时间
            periodStartDate = SITDateTimeUtils.getDayDate(periodStartDate);
            // 重置结束时间
            periodEndDate = SITDateTimeUtils.getDayDate(periodEndDate);
            // 若结束时间不晚于起始时间，拒绝提交
            if (!periodEndDate.after(periodStartDate)) {
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.START_TIME_CAN_MUST_BEFORE_END_TIME.getErrInfo());
                return false;
            }
            // 回写重置后的起始时间与结束时间
            this.getModel().setValue("startdate", periodStartDate);
            this.getModel().setValue("enddate", periodEndDate);
        }
        return true;
    }

    /**
    * 若存在可用传参，返回
    * @param option 操作参数
    * @return 是否存在可用传参
    */
    private boolean checkUnneeded(OperateOption option, List<SocInsuranceErrInfoEnum> errInfoEnums) {
        // Returns true as soon as the option holds a variable for any of the given codes, whatever
        // its value; an empty list gives false.
        RefObject<String> refObject = new RefObject();
        for (SocInsuranceErrInfoEnum errInfoEnum : errInfoEnums) {
            if (option.tryGetVariableValue(errInfoEnum.getErrCode(), refObject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验日期主要标准是否符合
     * @param frequencyEnum 计算频率
     * @return 若开始时间或结束时间为空，则返回null，否则返回是否不符合标准
     */
    private Boolean validateDateStandard(FrequencyEnum frequencyEnum, StringBuilder stringBuilder) {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        Date startDate = dynamicObject.getDate("startdate");
        Date endDate = dynamicObject.getDate("enddate");
        // Null means the span cannot be measured, and the caller then stops its checks.
        if (startDate == null || endDate == null) {
            return null;
        }

        stringBuilder.append(SITInteDateTimeUtil.formateDate(startDate)).append('-').append(SITInteDateTimeUtil.formateDate(endDate));
        // 若自然日差值加一在指定范围内，校验通过
        long interval = HRDateTimeUtils.dateDiff("d", startDate, endDate) + 1L;
        // The span counts both ends. A start on the 1st and an end on the 30th of the same month
        // give a difference of 29, plus 1, so 30 days, which dateDiff tests against the
        // frequency's bounds.
        return dateDiff(frequencyEnum, interval);
    }

    /**
     * 校验薪酬期间开始时间、结束时间
     * @return 返回报错信息
     */
    private List<String> validatePeriodStartAndEndDate() {
        // The start date is checked before the end date, so its message comes first. An empty list
        // means both days match.
        ArrayList<String> errInfoList = new ArrayList<>(16);
        checkDateInvalid(errInfoList, "startdate", "startday", SocInsuranceErrInfoEnum.PERIOD_AND_PERIOD_TYPE_START_DATE_NOT_SAME);
        checkDateInvalid(errInfoList, "enddate", "endday", SocInsuranceErrInfoEnum.PERIOD_AND_PERIOD_TYPE_END_DATE_NOT_SAME);

        return errInfoList;
    }

    private void checkDateInvalid(ArrayList<String> errInfoList, String periodDate, String periodTypeDate,
        SocInsuranceErrInfoEnum socInsuranceErrInfoEnum) {
        DynamicObject periodInfoDy = this.getModel().getDataEntity(true);
        // The period type is always set here, because beforeDoOperation stops the save earlier
        // when it is empty.
        DynamicObject periodTypeInfoDy = periodInfoDy.getDynamicObject("periodtype");
        // 计算薪酬期间 开始时间日期、薪酬期间类型 开始/结束 时间日期
        Calendar calendar = Calendar.getInstance();
        Date date = periodInfoDy.getDate(periodDate);
        if (date == null) {
            return;
        }
        calendar.setTime(periodInfoDy.getDate(periodDate));
        int periodDay = calendar.get(Calendar.DAY_OF_MONTH);
        int periodTypeDay = periodTypeInfoDy.getInt(periodTypeDate);

        String errDes;
        // A configured day of 31 means the last day of the month and is replaced by that month's
        // length. So for a 30-day month, an end on the 30th passes. Any other configured value
        // must match the day exactly, so 30 fails for an end on the 31st.
        if (periodTypeDay == 31) {
            periodTypeDay = calendar.getActualMaximum(Calendar.DATE);
            errDes = SocInsuranceErrInfoEnum.PERIOD_LAST_DAY_DES.getErrInfo();
        } else {
            errDes = SocInsuranceErrInfoEnum.PERIOD_DAY_DES.getErrInfo(new Object[]{Integer.valueOf(periodTypeDay)});
        }

        if (periodTypeDay != periodDay) {
            // Each mismatch adds one message, describing either the last day or the configured
            // day.
            errInfoList.add(socInsuranceErrInfoEnum.getErrInfo(new Object[]{errDes}));
        }
    }

    /**
     * Marks the period as referenced when the reference check returns an entry for its id. The
     * result map is keyed by Long, so the string id is converted before the lookup. An
     * unreferenced period keeps whatever refstatus it already holds.
     */
    private void setRefStatus(String periodId) {
        // 社保期间的基类
        // 获取主实体标识的数据实体类型
        BasedataEntityType basedataEntityType =
            SocInsurancePeriodHelper.getBaseDataEntityType("sitbs_sinsurperiod", periodId);
        Map<Object, BaseDataCheckRefrenceResult> checkResult =
            SocInsurancePeriodHelper.baseDataCheckReference(basedataEntityType, new Object[]{periodId});
        if (checkResult.containsKey(Long.valueOf(periodId))) {
            this.getModel().setValue("refstatus", "1");
        }
    }

    /**
     * Returns true when the span lies outside the inclusive range from getBeginIndex to
     * getEndIndex, so a span equal to either bound passes. Frequencies other than year, half year,
     * season and month are never flagged.
     */
    private boolean dateDiff(FrequencyEnum frequencyEnum, long interval) {
        if (frequencyEnum != FrequencyEnum.YEAR && frequencyEnum != FrequencyEnum.HALF_YEAR && frequencyEnum != FrequencyEnum.SEASON
            && frequencyEnum != FrequencyEnum.MONTH) {
            return false;
        }
        return interval < frequencyEnum.getBeginIndex() || interval > frequencyEnum.getEndIndex();
    }

}
