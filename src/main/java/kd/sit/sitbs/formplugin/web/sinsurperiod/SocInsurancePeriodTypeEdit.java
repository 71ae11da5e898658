/*
 * Drives the edit form of a social insurance period type. It swaps startday, endday and
 * periodnumbersubject for LockableComboEdit controls and locks key fields once periods exist for
 * the type. When the country equals COUNTRY_ID_CHINA it fixes the frequency and day range;
 * otherwise it narrows the frequencies offered. It keeps a preview of the period numbering rule in
 * periodnumberexample. Saving is guarded in two layers. beforeDoOperation re-checks for periods
 * when the form loaded with none, tracked by "periodNotExists" in the page cache, and validates
 * the start and end days. A start day after the end day asks for confirmation, and confirmCallBack
 * reruns save with an option variable that makes the next beforeDoOperation skip that validation.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.field.LockableComboEdit;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.period.constants.SocInsurancePeriodConstants;
import kd.sit.sitbs.business.socinsurance.period.helper.SocInsurancePeriodHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

/**
 * 社保期间类型编辑页面表单插件
 *
 */
@SuppressWarnings("all")
public class SocInsurancePeriodTypeEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String regEx = "[\u4e00-\u9fa5]";
    private static final Pattern chinesePat = Pattern.compile(regEx);

    /**
     * Anchored to the whole string: it allows only letters, digits and the listed symbols @ # $ %
     * ^ & * [ ] . - _. Because of the trailing *, an empty string also matches.
     */
    private static final String specialRegEx = "^[A-Za-z0-9\\@\\#\\$\\%\\^\\&\\*\\[\\]\\.\\-\\_]*$";
    private static final Pattern specialCharPat = Pattern.compile(specialRegEx);

    /**
     * Keys that initialize registers as custom controls, so that onGetControl builds
     * LockableComboEdit instances for them.
     */
    private final Set<String> combos = Sets.newHashSet("startday", "endday", "periodnumbersubject");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit calFrequencyEdit = this.getControl("calfrequency");
        // The listener lets beforeF7Select narrow the frequency list by country.
        calFrequencyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        this.getView().addCustomControls(combos.toArray(new String[0]));
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        // 初始化自定了combo对象
        String key = args.getKey();
        // Returns a LockableComboEdit only for the three keys in combos; every other key keeps the
        // control chosen by the base class.
        if (combos.contains(key)) {
            LockableComboEdit edit = new LockableComboEdit();
            edit.setKey(key);
            edit.setView(this.getView());
            args.setControl(edit);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 当期间类型已生成期间时，不可编辑期间类型的编码、显示顺序、期间命名规则、国家/地区、计算周期、起始日期、结束日期。
        long periodTypeId = dataEntity.getLong("id");
        // An id of 0 means an unsaved record, which has no periods, so no fields are locked.
        if (periodTypeId != 0L) {
            // 根据当前社保期间类型，查询此社保期间类型下的期间。
            List<DynamicObject> dynamicObjects =
                    SocInsurancePeriodHelper.queryPeriodDys("id", SocInsurancePeriodHelper.getPeriodQFilter(null, dataEntity.getLong("id")));
            // Periods exist for this type, so the numbering, country, frequency and day fields are
            // disabled to keep the existing periods consistent with the type.
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                this.getView().setEnable(Boolean.FALSE, "number", "index", "generationruleflex", "country", "startday", "endday");
                BasedataEdit basedataEdit = this.getView().getControl("calfrequency");
                // The frequency control may not be present on the view, hence the null check
                // before disabling it.
                if (basedataEdit != null) {
                    basedataEdit.setEnable(null, false, 0);
                }
                // 调用custom field：LockableComboEdit，设置 startday、endday 的enable属性
                LockableComboEdit startDay = this.getView().getControl("startday");
                startDay.setEnable(null, false, 0);
                LockableComboEdit endDay = this.getView().getControl("endday");
                endDay.setEnable(null, false, 0);
            } else {
                // 当期间类型下的期间不存在的情况下，可以编辑其他所有的字段。
                this.getView().setEnable(Boolean.FALSE, "country");
                // 当期间类型为系统预置的时候，期间类型编码不可编辑，即使在期间类型下不存在期间。
                if (dataEntity.getBoolean("issyspreset")) {
                    // System-preset types keep their number locked even when no periods exist.
                    this.getView().setEnable(Boolean.FALSE, "number");
                }

                // 标识在当前页面期间不存在的情况下，需要重新做校验
                this.getPageCache().put("periodNotExists", Boolean.TRUE.toString());
            }
        }

        // 设置计算周期
        setCalFrequency();

        // 只有当互斥字段打开的情况下，才弹出互斥描述
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter is compared through String.valueOf, so a missing parameter becomes "null"
        // and shows no tip.
        Object isMutexOpen = formShowParameter.getCustomParam("isMutexOpen");
        if (YesOrNoEnum.YES.getCode().equals(String.valueOf(isMutexOpen))) {
            this.getView().showTipNotification(SocInsuranceErrInfoEnum.PERIOD_MUTEX.getErrInfo());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认国家/地区
        SInsuranceCommonService.createInstance().setDefaultCountryAndCurrency(this, Collections.singletonList("country"));

        // Fills the numbering preview for a new record after the default country has been set.
        generateSampleNumber();
    }

    /**
     * 实体数据加载完成事件
     */
    @Override
    public void afterLoadData(EventObject e) {
        generateSampleNumber();
        // generateSampleNumber writes periodnumberexample, so the data-changed flag is reset to
        // keep that preview write from counting as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 国家/地区不为1000001时，限定计算周期的可选范围
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Applies only to the calfrequency lookup when the country id differs from
        // COUNTRY_ID_CHINA. The list is then limited to four ids: MONTH_FREQUENCY_ID plus three
        // fixed ids.
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if (StringUtils.equals("calfrequency", key)
                && SInsuranceConstants.COUNTRY_ID_CHINA != this.getModel().getDataEntity(true).getLong("country.id")) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 此处的过滤选项为硬编码
            List<Long> calFrequencyIds = Arrays.asList(SocInsurancePeriodConstants.MONTH_FREQUENCY_ID, 1095454220800487424L, 1095454325456760832L, 1095454403613421568L);
            QFilter frequencyFilter = new QFilter("id", "in", calFrequencyIds);
            formShowParameter.getListFilterParameter().setFilter(frequencyFilter);
        }
    }

    /**
     * @param args 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                long periodTypeId = this.getModel().getDataEntity(true).getLong("id");
                // The re-check runs only for saved types that had no periods when the page loaded.
                // Periods may have been generated elsewhere while this form was open.
                if (periodTypeId != 0L && Boolean.TRUE.toString().equals(this.getPageCache().get("periodNotExists"))) {
                    // 页面加载时期间类型下无期间，保存前重新校验是否已生成期间
                    List<DynamicObject> dynamicObjects =
                            SocInsurancePeriodHelper.queryPeriodDys("id", SocInsurancePeriodHelper.getPeriodQFilter(null, periodTypeId));
                    // If periods now exist, the save is cancelled and the cache flag is cleared,
                    // so later saves skip this query. The view is then refreshed.
                    if (dynamicObjects.size() > 0) {
                        this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIODS_HAS_EXISTED.getErrInfo());
                        args.setCancel(true);
                        this.getPageCache().put("periodNotExists", null);
                        this.getView().updateView();
                        return;
                    }
                }
                // The option variable is set only by confirmCallBack after the user confirms a
                // start day later than the end day; in that case the day validation is skipped.
                if (operate.getOption().tryGetVariableValue(SocInsuranceErrInfoEnum.CONTINUE_OR_NOT.getErrCode(), new RefObject<>())) {
                    // 跳过校验，进行保存
                } else {
                    validateBaseInfoBeforeSave(args);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param args 属性修改
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "periodnumbersubject":
            case "periodnumberprefix":
            case "periodnumbersuffix":
            case "serialnumber":
                // 修改期间命名规则时，重新生成范例字段的数值
                generateSampleNumber();
                break;
            case "country":
                setCalFrequency();
                break;
            case "calfrequency":
                // 计算周期为：月 时，结束日期必填。
                ComboEdit endDay = this.getView().getControl("endday");
                // The end day is required only when the selected frequency id equals
                // MONTH_FREQUENCY_ID.
                boolean isMustInput = SocInsurancePeriodConstants.MONTH_FREQUENCY_ID == this.getModel().getDataEntity(true).getLong("calfrequency.id");
                endDay.setMustInput(isMustInput);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            // Only a Yes answer to the CONTINUE_OR_NOT dialog reruns save, carrying the variable
            // that beforeDoOperation checks. A No answer leaves the earlier cancellation in place.
            if (SocInsuranceErrInfoEnum.CONTINUE_OR_NOT.getErrCode().equals(callBackId)) {
                // 校验用的参数放在option里
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(SocInsuranceErrInfoEnum.CONTINUE_OR_NOT.getErrCode(), Boolean.TRUE.toString());
                this.getView().invokeOperation("save", operateOption);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        Map<String, Object> returnData = new HashMap<>(2);
        DynamicObject dy = this.getModel().getDataEntity();
        long id = dy.getLong("id");
        String name = dy.getString("name");
        // Unsaved records (id 0) and records with an empty name return nothing and do not refresh
        // the parent.
        if (id == 0L || HRStringUtils.isEmpty(name)) {
            return;
        }
        returnData.put("id", id);
        returnData.put("name", name);
        this.getView().returnDataToParent(returnData);

        // 刷新上级页面
        IFormView parentView = this.getView().getParentView();
        // The parent is refreshed only when it is a list of sitbs_sinsurperiod.
        if (parentView instanceof IListView && "sitbs_sinsurperiod".equals(((IListView) parentView).getBillFormId())) {
            parentView.invokeOperation("refresh");
        }
    }

    /**
     * 保存前校验
     */
    private void validateBaseInfoBeforeSave(BeforeDoOperationEventArgs args) {
        // Checks the start and end days. If the frequency type is empty and both days are 0, the
        // save is blocked with an input message. Equal days are blocked, which includes 0 and 0
        // when a frequency is set. A start later than the end cancels the save and asks for
        // confirmation, e.g. start 26, end 25. Start 1, end 31 passes.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 起始日等于截止日时不允许保存；当起始日大于截止日时，给予提示（确认后允许保存）。
        int startDay = dataEntity.getInt("startday");
        int endDay = dataEntity.getInt("endday");
        String frequency = dataEntity.getString("calfrequency.type");
        if (HRStringUtils.isEmpty(frequency) && startDay == 0 && endDay == 0) {
            getView().showMessage(SocInsuranceErrInfoEnum.INPUT_START_TIME_AND_END_TIME.getErrInfo());
            args.setCancel(true);
        } else if (startDay == endDay) {
            getView().showMessage(SocInsuranceErrInfoEnum.START_TIME_CAN_NOT_EQUAL_END_TIME.getErrInfo());
            args.setCancel(true);
        } else if (startDay > endDay) {
            getView().showConfirm(SocInsuranceErrInfoEnum.CONTINUE_OR_NOT.getErrInfo(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(SocInsuranceErrInfoEnum.CONTINUE_OR_NOT.getErrCode()));
            args.setCancel(true);
        }
    }

    /**
     * 生成期间命名规则范例信息
     */
    private void generateSampleNumber() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Invalid prefix or suffix values are cleared and reported by checkPeriodNumberInValid,
        // and the preview is left unchanged.
        if (checkPeriodNumberInValid(dataEntity)) {
            return;
        }
        // 获取期间编号公式 - 期间公式字段值
        String periodNumberSubject = dataEntity.getString("periodnumbersubject");

        // 格式化时间主体
        String periodNumberSubjectValue;
        // The preview uses the current date: year and month when the subject is "perioddate", and
        // year, month and day for any other subject.
        if ("perioddate".equals(periodNumberSubject)) {
            periodNumberSubjectValue = HRDateTimeUtils.format(new Date(), "yyyyMM");
        } else {
            periodNumberSubjectValue = HRDateTimeUtils.format(new Date(), "yyyyMMdd");
        }

        // 获取期间编号公式 - 流水号字段值
        int serialNumber = dataEntity.getInt("serialnumber");
        String periodNumberSerialNumber = "";
        // Serial number 1 gives "1" and 2 gives "01"; any other value adds no serial part.
        if (serialNumber == 1) {
            periodNumberSerialNumber = "1";
        } else if (serialNumber == 2) {
            periodNumberSerialNumber = "01";
        }

        // 前缀 + 期间时间主体 + 后缀 + 期间流水号字段值
        String periodNumberSample = dataEntity.getString("periodnumberprefix") + periodNumberSubjectValue
                + dataEntity.getString("periodnumbersuffix") + periodNumberSerialNumber;
        // Example: prefix "SB", subject "perioddate", suffix "-" and serial 2 give "SB", then
        // today's yyyyMM, then "-01".
        this.getModel().setValue("periodnumberexample", periodNumberSample);
    }

    /**
     * 校验前缀及后缀的特殊字符及汉字
     *
     * @param dataEntity 单据
     */
    private boolean checkPeriodNumberInValid(DynamicObject dataEntity) {
        String periodNumberPrefix = dataEntity.getString("periodnumberprefix");
        String periodNumberSuffix = dataEntity.getString("periodnumbersuffix");

        boolean isPrefixSpecialCharInValid = false, isSuffixSpecialCharInValid = false;
        boolean isPrefixContainsChinese = false, isSuffixContainsChinese = false;
        // Flags are assigned inside the && chain, so evaluation stops at the first failing check.
        // The checks run in order: Chinese in prefix, Chinese in suffix, special characters in
        // prefix, special characters in suffix. At most one flag is true, so the if-chain below
        // picks the message for that first failure.
        if (!(isPrefixContainsChinese = isContainsChinese(periodNumberPrefix))
                && !(isSuffixContainsChinese = isContainsChinese(periodNumberSuffix))
                && !(isPrefixSpecialCharInValid = checkSpecialCharInValid(periodNumberPrefix))
                && !(isSuffixSpecialCharInValid = checkSpecialCharInValid(periodNumberSuffix))) {
            return false;
        }

        String errMsg = "";

        // 只需要单独提示其中一个错误即可，其他错误显示仅显示当前界面显示的错误
        if (isPrefixSpecialCharInValid) {
            errMsg = SocInsuranceErrInfoEnum.PERIOD_NUMBER_PREFIX.getErrInfo();
            // The offending value is cleared directly on the data entity rather than through the
            // model's setValue.
            dataEntity.set("periodnumberprefix", null);
        } else if (isSuffixSpecialCharInValid) {
            errMsg = SocInsuranceErrInfoEnum.PERIOD_NUMBER_SUFFIX.getErrInfo();
            dataEntity.set("periodnumbersuffix", null);
        } else if (isPrefixContainsChinese) {
            errMsg = SocInsuranceErrInfoEnum.PERIOD_NUMBER_PREFIX_LANG.getErrInfo();
            dataEntity.set("periodnumberprefix", null);
        } else if (isSuffixContainsChinese) {
            errMsg = SocInsuranceErrInfoEnum.PERIOD_NUMBER_SUFFIX_LANG.getErrInfo();
            dataEntity.set("periodnumbersuffix", null);
        }

        this.getView().showMessage(errMsg);
        // True tells the caller to skip building the preview.
        return true;
    }

    /**
     * Returns false for an empty value. Otherwise it returns true when the value has any character
     * outside the allowed set, e.g. "AB#1" passes while "A B" fails on the space.
     */
    protected boolean checkSpecialCharInValid(String value) {
        if (HRStringUtils.isEmpty(value)) {
            return false;
        }

        Matcher matcher = specialCharPat.matcher(value);
        return !matcher.find();
    }

    /**
     * 判定值中是否包含中文
     */
    private boolean isContainsChinese(String value) {
        // Returns false for an empty value. Otherwise it returns true when at least one character
        // falls in the chinesePat range.
        if (HRStringUtils.isEmpty(value)) {
            return false;
        }

        Matcher matcher = chinesePat.matcher(value);
        return matcher.find();
    }


    /**
     * 根据国家，默认设置默认计算周期
     */
    private void setCalFrequency() {
        // For COUNTRY_ID_CHINA the frequency is locked to MONTH_FREQUENCY_ID, with start day "1"
        // and end day "31" set as combo values. Any other country re-enables those three fields
        // through the view.
        if (SInsuranceConstants.COUNTRY_ID_CHINA == this.getModel().getDataEntity().getLong("country.id")) {
            // 不可以修改期间计算周期、起始日期、结束日期
            this.getView().setEnable(Boolean.FALSE, "calfrequency", "startday", "endday");
            this.getModel().setValue("calfrequency", SocInsurancePeriodConstants.MONTH_FREQUENCY_ID);
            this.getModel().setValue("startday", "1");
            this.getModel().setValue("endday", "31");
        } else {
            this.getView().setEnable(Boolean.TRUE, "calfrequency", "startday", "endday");
        }
    }
}
