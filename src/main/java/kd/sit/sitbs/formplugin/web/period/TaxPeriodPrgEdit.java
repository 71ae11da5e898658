/*
 * Backs the form for adding and maintaining a tax period program. Three combo fields are replaced
 * by lockable combos through initialize and onGetControl. While binding, the core fields are
 * locked if any period already references this program. Edits to the prefix, suffix, number
 * subject or serial width rebuild a sample number. Edits to core fields set a page-cache flag that
 * blocks the save if periods exist by then. Save first checks the start and end days, and a start
 * day later than the end day asks for confirmation before re-invoking save with a marker variable;
 * afterwards the parent list is refreshed, and closing returns the id and name.
 */
package kd.sit.sitbs.formplugin.web.period;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.common.enums.TaxFrequencyEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.field.LockableComboEdit;

/**
 * 期间标准添加、维护页面
 */
public class TaxPeriodPrgEdit extends HRDataBaseEdit {

    /**
     * 正则表达式：验证汉字
     */
    protected static final String regEx = "[\u4e00-\u9fa5]";
    /**
     * 创建 Pattern 对象 验证汉字
     */
    protected static final Pattern pat = Pattern.compile(regEx);
    /**
     * 特殊符号的正则表达式判断
     */
    protected String specialRegEx = "^[A-Za-z0-9\\@\\#\\$\\%\\^\\&\\*\\[\\]\\.\\-\\_]*$";
    /**
     * 编译正则表达式
     */
    protected Pattern specialCharPat = Pattern.compile(this.specialRegEx);

    protected static final TaxFrequencyEnum[] UNIQUE_PERIOD_DATE = new TaxFrequencyEnum[]{TaxFrequencyEnum.MONTH};

    protected static final String IS_FIRST_COPY = "isFirstCopy";
    /**
     * 自定义编辑下拉框
     */
    private final Set<String> combos = Sets.newHashSet("startday", "endday", "periodnumbersubject");
    /**
     * 维护页面一些核心字段信息,当前期间标准下已存在期间时这些字段不能修改
     */
    private final String[] disableFields = {"number",  "generalenname", "index", "generationruleflex"};

    @Override
    public void initialize() {
        // Registers the three combo keys as custom controls; onGetControl then hands out a
        // LockableComboEdit bound to this view for each of them.
        this.getView().addCustomControls(this.combos.toArray(new String[0]));
    }

    @Override
    public void onGetControl(OnGetControlArgs ex) {
        super.onGetControl(ex);
        String key = ex.getKey();
        if (this.combos.contains(key)) {
            LockableComboEdit edit = new LockableComboEdit();
            edit.setKey(key);
            edit.setView(this.getView());
            ex.setControl(edit);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Any existing period for this program's id locks the core fields. checkFieldEnable runs
        // queryTaxPeriod again at save time.
        DynamicObject taxPeriod = queryTaxPeriod();
        if (taxPeriod != null) {
            this.getView().setEnable(Boolean.FALSE, this.disableFields);
        }
        //系统预置数据则编码置灰
        if (this.getDynamicObject().getBoolean("issyspreset")) {
            this.getView().setEnable(false, "number");
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isMutexOpen = formShowParameter.getCustomParam("isMutexOpen");
        // String.valueOf turns a missing parameter into the text null, which never equals the YES
        // code, so the tip only shows when the opener passed that code.
        if (YesOrNoEnum.YES.getCode().equals(String.valueOf(isMutexOpen))) {
            getView().showTipNotification(ResManager.loadKDString("\u5176\u4ed6\u7528\u6237\u6b63\u5728\u7f16\u8f91\u8be5\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "TaxPeriodPrgEdit_0", "sit-sitbs-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject ex) {
        generateSampleNumber();
    }

    /**
     * 生成示例编号
     */
    public void afterLoadData(EventObject ex) {
        generateSampleNumber();
        // generateSampleNumber writes periodnumberexample through the model, which would mark a
        // freshly loaded record as changed. Resetting the flag keeps that from counting, for
        // example in the getDataChanged test in checkFieldEnable.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // Both checks run, and each cancels args on its own when it rejects the save. The
            // variable is present only when the save was re-invoked from confirmCallBack after the
            // user accepted a start day later than the end day; validateBaseInfo is then skipped.
            if (!operate.getOption().tryGetVariableValue("CALLBACK_DAY", new RefObject<>())) {
                validateBaseInfo(args);
            }
            // checkFieldEnable runs even on the re-invoked save, so confirming a start day does
            // not bypass the core-field lock.
            checkFieldEnable(args);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only Yes saves again. No leaves the earlier save cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && "CALLBACK_DAY".equals(messageBoxClosedEvent.getCallBackId())) {
            OperateOption operateOption = OperateOption.create();
            // beforeDoOperation tests only whether CALLBACK_DAY is present; the value is never
            // read.
            operateOption.setVariableValue("CALLBACK_DAY", Boolean.TRUE.toString());
            this.getView().invokeOperation("save", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The refresh runs for every save that reaches afterDoOperation, and only when the form
        // has a parent view. sendFormAction pushes the parent's refresh out with this response.
        if ("save".equals(operateKey)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs ex) {
        String fieldKey = ex.getProperty().getName();
        switch (fieldKey) {
            case "periodnumbersubject": // 编号主体
            case "periodnumberprefix": // 编码前缀
            case "periodnumbersuffix": // 编码后缀
            case "serialnumber": // 流水号位数
                generateSampleNumber();
                break;
            default:
                break;
        }
        // Changing any core field sets disableFieldChanged to the YES code. Nothing in this class
        // clears it, so every later save of this view with changed data does the period lookup in
        // checkFieldEnable.
        for (String disableField : disableFields) {
            if (StringUtils.equals(disableField, fieldKey)) {
                this.getView().getPageCache().put("disableFieldChanged", YesOrNoEnum.YES.getCode());
                break;
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent ex) {
        // Runs on every close, saved or not, and hands the current id and name to the parent; an
        // unsaved new record passes whatever id its data entity holds.
        Map<String, Object> returnData = new HashMap<>(2);
        DynamicObject dy = this.getModel().getDataEntity();
        long id = dy.getLong("id");
        String name = dy.getString("name");
        returnData.put("id", id);
        returnData.put("name", name);
        getView().returnDataToParent(returnData);
    }

    protected String getPeriodInfoEntityName() {
        return "sitbs_taxperiod";
    }

    /**
     * 保存校验
     */
    private boolean validateBaseInfo(BeforeDoOperationEventArgs args) {
        // The checks run in order and stop at the first hit, and each rejection cancels args. The
        // empty check needs all three values empty at once, so a set frequency with both days 0
        // falls through to the equal-days check instead. Returns true only when every check
        // passes, for example start 1 and end 31.
        String message = null;
        // 开始日期
        int startDay = getDynamicObject().getInt("startday");
        // 结束日期
        int endDay = getDynamicObject().getInt("endday");
        // 计算频率
        String frequency = getDynamicObject().getString("calfrequency.type");
        // 判断是否为空
        if (HRStringUtils.isEmpty(frequency) && startDay == 0 && endDay == 0) {
            message = ResManager.loadKDString( "\u8bf7\u5148\u7ef4\u62a4\u57fa\u672c\u4fe1\u606f\u4e2d\u7684\u201c\u671f\u95f4\u5f00\u59cb\u65e5\u201d\u548c\u201c\u671f\u95f4\u7ed3\u675f\u65e5\u201d\u4e24\u5b57\u6bb5\u7684\u503c\u3002", "TaxPeriodPrgEdit_1", "sit-sitbs-formplugin", new Object[0]);
            validateTip(message, "warn_0");
            args.setCancel(true);
            return false;
        }
        // 开始日等于结束日的情况
        if (startDay == endDay) {
            message = ResManager.loadKDString( "\u671f\u95f4\u5f00\u59cb\u65e5\u548c\u671f\u95f4\u7ed3\u675f\u65e5\u4e0d\u80fd\u76f8\u7b49\u3002", "TaxPeriodPrgEdit_2", "sit-sitbs-formplugin", new Object[0]);
            validateTip(message, "warn_0");
            args.setCancel(true);
            return false;
        }
        // 开始日大于结束日的情况
        if (startDay > endDay) {
            message = ResManager.loadKDString( "\u671f\u95f4\u5f00\u59cb\u65e5\u5927\u4e8e\u671f\u95f4\u7ed3\u675f\u65e5\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "TaxPeriodPrgEdit_3", "sit-sitbs-formplugin", new Object[0]);
            // Start after end asks for confirmation and cancels this save; Yes saves again
            // (confirmCallBack).
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("CALLBACK_DAY", this));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 生成示例编号
     */
    private void generateSampleNumber() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // An invalid prefix or suffix is cleared, a message is shown and no sample is built, so
        // periodnumberexample keeps its previous value.
        if (checkPeriodNumberInValid(dataEntity)) {
            return;
        }

        String periodNumberSubject = dataEntity.getString("periodnumbersubject");
        String periodNumberSubjectValue = "";
        // Both branches format the current date, not a period date: yyyyMM when the subject is
        // perioddate, and yyyyMMdd for any other value.
        if ("perioddate".equals(periodNumberSubject)) {
            // 期间日期
            periodNumberSubjectValue = HRDateTimeUtils.format(new Date(), "yyyyMM");
        } else {
            // 当前日期
            periodNumberSubjectValue = HRDateTimeUtils.format(new Date(), "yyyyMMdd");
        }

        int serialNumber = dataEntity.getInt("serialnumber");
        String periodNumberSerialNumber = "";
        // Serial width 1 gives 1 and width 2 gives 01; any other width adds nothing.
        if (serialNumber == 1) {
            periodNumberSerialNumber = "1";
        } else if (serialNumber == 2) {
            periodNumberSerialNumber = "01";
        }
        // The parts join as prefix, date part, suffix, then serial. For example, prefix P, subject
        // perioddate, suffix X and width 2 give P, the six-digit year and month, X and 01 in a
        // row.
        String periodNumberSample = dataEntity.getString("periodnumberprefix") + periodNumberSubjectValue + dataEntity.getString("periodnumbersuffix") + periodNumberSerialNumber;
        this.getModel().setValue("periodnumberexample", periodNumberSample);
    }

    /**
     * 校验编码前后缀
     */
    private boolean checkPeriodNumberInValid(DynamicObject dataEntity) {
        String periodNumberPrefix = dataEntity.getString("periodnumberprefix");
        String periodNumberSuffix = dataEntity.getString("periodnumbersuffix");
        boolean isPrefixSpecialCharInValid = false;
        boolean isSuffixSpecialCharInValid = false;
        boolean isPrefixContainsChinese = false;
        boolean isSuffixContainsChinese = false;
        // The conditions short-circuit with assignments inside, so evaluation stops at the first
        // failure and only that flag becomes true. The order is prefix by pat, then suffix by pat,
        // then prefix symbols, then suffix symbols. For example, a prefix containing a character
        // matched by pat sets only isPrefixContainsChinese, so only the prefix is cleared and the
        // suffix is never tested.
        if (!(isPrefixContainsChinese = isContainsChinese(periodNumberPrefix)) && !(isSuffixContainsChinese = isContainsChinese(periodNumberSuffix)) && !(isPrefixSpecialCharInValid = this.checkSpecialCharInValid(periodNumberPrefix)) && !(isSuffixSpecialCharInValid = this.checkSpecialCharInValid(periodNumberSuffix))) {
            return false;
        } else {
            String errMsg = "";
            if (isPrefixSpecialCharInValid) {
                errMsg = ResManager.loadKDString( "\u8bf7\u6309\u7167\u89c4\u8303\u586b\u5199\u7f16\u7801\u524d\u7f00\u3002", "TaxPeriodPrgEdit_4", "sit-sitbs-formplugin", new Object[0]);
                dataEntity.set("periodnumberprefix", null);
            } else if (isSuffixSpecialCharInValid) {
                errMsg = ResManager.loadKDString( "\u8bf7\u6309\u7167\u89c4\u8303\u586b\u5199\u7f16\u7801\u540e\u7f00\u3002", "TaxPeriodPrgEdit_5", "sit-sitbs-formplugin", new Object[0]);
                dataEntity.set("periodnumbersuffix", null);
            } else if (isPrefixContainsChinese) {
                errMsg = ResManager.loadKDString( "\u7f16\u7801\u524d\u7f00\u4e0d\u5141\u8bb8\u8f93\u5165\u4e2d\u6587\u3002", "TaxPeriodPrgEdit_6", "sit-sitbs-formplugin", new Object[0]);
                dataEntity.set("periodnumberprefix", null);
            } else if (isSuffixContainsChinese) {
                errMsg = ResManager.loadKDString( "\u7f16\u7801\u540e\u7f00\u4e0d\u5141\u8bb8\u8f93\u5165\u4e2d\u6587\u3002", "TaxPeriodPrgEdit_7", "sit-sitbs-formplugin", new Object[0]);
                dataEntity.set("periodnumbersuffix", null);
            }
            this.validateTip(errMsg, "warn_0");
            return true;
        }
    }

    protected boolean checkSpecialCharInValid(String text) {
        if (HRStringUtils.isEmpty(text)) {
            return false;
        } else {
            // specialCharPat is anchored at both ends, so find succeeds only when the whole text
            // is letters, digits or the listed symbols. Any other character, such as a space,
            // makes the result true (invalid), while null or empty text counts as valid. The
            // pattern was compiled from specialRegEx when the instance was built, so later changes
            // to specialRegEx do not affect it.
            Matcher m = this.specialCharPat.matcher(text);
            return !m.find();
        }
    }

    private boolean isContainsChinese(String text) {
        if (HRStringUtils.isEmpty(text)) {
            return false;
        } else {
            // find is unanchored, so one matching character anywhere is enough; null or empty text
            // counts as containing none.
            Matcher m = pat.matcher(text);
            return m.find();
        }
    }

    /**
     * 校验提示
     */
    protected void validateTip(String message, String callBackId) {
        IFormView view = this.getView();
        // The callBackId picks the kind of prompt. warn_0, error_0 and warn_1 register no
        // listener, while updateEntryEntityView, disable and submit register this plugin with the
        // id as callback id. An unknown id shows nothing, and this class's confirmCallBack acts
        // only on CALLBACK_DAY.
        switch (callBackId) {
            case "warn_0":
                view.showMessage(message);
                break;
            case "updateEntryEntityView":
                view.showMessage(message, MessageTypes.Default, new ConfirmCallBackListener(callBackId, this));
                break;
            case "error_0":
                view.showErrorNotification(message);
                break;
            case "disable":
            case "submit":
                view.showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
                break;
            case "warn_1":
                view.showTipNotification(message);
            default:
        }
    }

    /**
     * 获取实体对象
     */
    private DynamicObject getDynamicObject() {
        return this.getModel().getDataEntity();
    }

    /**
     * 查询期间标准下是否含有期间
     */
    private DynamicObject queryTaxPeriod() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxperiod");
        // Filters on the program's own id. Callers use only whether a row comes back, not its
        // content.
        QFilter filter = new QFilter("taxperiodprg.id", "=", getDynamicObject().getLong("id"));
        return helper.queryOne("taxperiodprg", filter);
    }

    /**
     * 核心字段被修改且当前期间标准下已存在期间时，阻止保存
     */
    private void checkFieldEnable(BeforeDoOperationEventArgs args) {
        // Three conditions must all hold to block the save: the data changed, a core field was
        // edited in this view, and a period references the program at save time. The lookup is
        // repeated here because beforeBindData only checked when the form was bound.
        if (!this.getModel().getDataChanged()) {
            return;
        }
        String fieldChanged = this.getView().getPageCache().get("disableFieldChanged");
        if (!YesOrNoEnum.isYes(fieldChanged)) {
            return;
        }
        DynamicObject taxPeriod = queryTaxPeriod();
        if (taxPeriod != null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u671f\u95f4\u7c7b\u578b\u4e0b\u5df2\u5b58\u5728\u671f\u95f4\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u671f\u95f4\u7c7b\u578b\u3002", "TaxPeriodPrgEdit_8", "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

}
