/*
 * Generates a batch of tax periods for one period program and saves them in a single operation.
 * afterCreateNewData puts the program, passed in by id, on the form. The batchgenerate operation
 * then checks the row count and declare days, builds one unsaved period per row in
 * batchGenerateTaxPeriod, saves them all, shows a summary on the parent view and closes this view.
 * When the declare start date would not fall after the period end, a confirm dialog cancels the
 * operation; on OK it re-invokes batchgenerate with a marker variable, so the date checks are
 * skipped the second time.
 */
package kd.sit.sitbs.formplugin.web.period;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbs.business.taxperiod.TaxPeriodHelper;

/**
 * 生成期间插件
 */
public class TaxPeriodGeneratePlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaxPeriodGeneratePlugin.class);

    /**
     * Start date of the first generated period. batchGenerateTaxPeriod writes it and
     * beforeDoOperation reads it right after for the result page, so it only holds a value once
     * that method has run.
     */
    private Date newPeriodStartDate;

    @Override
    public void afterCreateNewData(EventObject ev) {

        // The caller passes the program id as the custom parameter periodPrgId. The loaded program
        // is set on taxperiodprg, which is where validateDate and batchGenerateTaxPeriod later
        // read startday and endday from.
        Long periodPrgId = (Long) BaseDataConverter.convert(getFormShowParameter().getCustomParam("periodPrgId"), Long.class);
        DynamicObject dynamicObject = new HRBaseServiceHelper("sitbs_taxperiodprg").loadSingle(periodPrgId);
        getModel().setValue("taxperiodprg",dynamicObject);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // checkField always runs first. validateDate is reached only when the row count is valid
        // and no marker variable is present. Either rejection cancels the operation before
        // anything is built or saved.
        if ("batchgenerate".equals(operateKey)) {
            // 校验填写必填项
            // The variable is present only when batchgenerate was re-invoked from confirmCallBack
            // after the user accepted the declare start date; the date checks are then skipped.
            if (checkField() || (!operate.getOption().tryGetVariableValue("CALLBACK_DATE", new RefObject<>()) && validateDate())) {
                args.setCancel(true);
                return;
            }

            // 生成待保存源数据
            List<DynamicObject> taxPeriods = batchGenerateTaxPeriod();

            // 保存
            OperateOption option = OperateOption.create();
            // All generated rows go through one save of sitbs_taxperiod with a default option, and
            // its result feeds the counts below.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sitbs_taxperiod", taxPeriods.toArray(new DynamicObject[0]), option);

            // 计算结果
            int failCount = operationResult.getValidateResult().getErrorDataIndexs().size();
            // A row counts as successful unless its index is among the validation error indexes.
            // For example, 12 generated rows with 2 error indexes give successCount 10 and
            // failCount 2.
            int successCount = taxPeriods.size() - failCount;
            List<String> messages = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());

            //Build ResultPage
            FormShowParameter formShowParameter = TaxPeriodHelper.getBatchGenerateResultForm(null, taxPeriods.size(), successCount, failCount, newPeriodStartDate, operationResult.isSuccess(), messages);

            //展示结果页
            getView().getParentView().showForm(formShowParameter);
            //刷新父界面
            getView().getParentView().invokeOperation("refresh");
            // sendFormAction pushes the result page and refresh queued on the parent view out with
            // this response, so they take effect even though this view closes next.
            getView().sendFormAction(getView().getParentView());
            //关闭生成期间界面
            getView().close();
        }
    }

    /**
     * 整数校验
     */
    private boolean checkField() {
        // Rejects 0, negatives and anything above 24: 24 passes, while 25 shows an error and
        // returns true. A true result makes the caller cancel.
        int rowCount = this.getModel().getDataEntity().getInt("rowcount");
        //非0整数，不超过24
        if (rowCount <= 0 || rowCount > 24) {
            getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u586b\u5165\u5927\u4e8e0\u4e14\u5c0f\u4e8e\u7b49\u4e8e24\u7684\u6574\u6570\u3002", "TaxPeriodGeneratePlugin_0", "sit-sitbs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 期间生成日期校验
     */
    private boolean validateDate() {
        // isNeedDeclareField returns true here, so the checks below always run unless a subclass
        // overrides it. When it returns false there is no date check and no cancel.
        if (!isNeedDeclareField()) {
            return false;
        }
        boolean needConfirm = false;
        //申报开始日，申报结束日
        int declareStartDay = getDynamicObject().getInt("declarestartday");
        int declareEndDay = getDynamicObject().getInt("declareendday");

        // Compares day numbers only. Start day 15 with end day 10 is rejected with an error and no
        // confirm, while equal days pass.
        if (declareStartDay > declareEndDay) {
            showErrorNotification(ResManager.loadKDString("\u7533\u62a5\u7ed3\u675f\u65e5\u987b\u665a\u4e8e\u6216\u7b49\u4e8e\u7533\u62a5\u5f00\u59cb\u65e5\u3002", "TaxPeriodGeneratePlugin_1", "sit-sitbs-formplugin", new Object[0]));
            return true;
        }

        //校验申报开始日期不能早于区间结束日期
        Date startMonthDate = getDynamicObject().getDate("startdate");
        // The period and declare dates are derived with the same TaxPeriodHelper calls that
        // batchGenerateTaxPeriod uses for its first row, so only the first generated period is
        // checked.
        DynamicObject taxPeriodPrg = getDynamicObject().getDynamicObject("taxperiodprg");
        //期间开始日结束日
        int startDay = taxPeriodPrg.getInt("startday");
        int endDay = taxPeriodPrg.getInt("endday");
        //期间开始日期
        Date startDate = TaxPeriodHelper.getRightDate(startMonthDate, startDay);
        //期间结束日期
        Date endDate = TaxPeriodHelper.getEndDate(startDay, endDay, startMonthDate);
        //期间日  startdate-期间开始日
        String periodDateUseField = this.getDynamicObject().getString("perioddate");
        Date declareMonthDate = TaxPeriodHelper.getDeclareMonthDate(periodDateUseField, startDate, endDate);
        // declareMonthDate is derived from perioddate and the period bounds, and getRightDate then
        // places the declare start day on it.
        Date declareStartDate = TaxPeriodHelper.getRightDate(declareMonthDate, declareStartDay);
        // Equal timestamps count as too early: the declare start must fall strictly after the
        // period end. Otherwise a confirm is shown and this pass is cancelled; OK generates again
        // without the date checks (confirmCallBack).
        if (declareStartDate.getTime() <= endDate.getTime()) {
            getView().showConfirm(ResManager.loadKDString("\u7533\u62a5\u5f00\u59cb\u65e5\u671f\u987b\u665a\u4e8e\u671f\u95f4\u7ed3\u675f\u65e5\u671f\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "TaxPeriodGeneratePlugin_2", "sit-sitbs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CALLBACK_DATE", this));
            needConfirm = true;
        }

        return needConfirm;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only OK generates again. Cancel leaves the earlier pass cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && "CALLBACK_DATE".equals(messageBoxClosedEvent.getCallBackId())) {
            OperateOption operateOption = OperateOption.create();
            // beforeDoOperation tests only whether CALLBACK_DATE is present and never reads the
            // string value. The new batchgenerate call checks the row count again but skips
            // validateDate.
            operateOption.setVariableValue("CALLBACK_DATE", Boolean.TRUE.toString());
            getView().invokeOperation("batchgenerate", operateOption);
        }
    }

    /**
     * 是否需要校验申报日
     */
    protected boolean isNeedDeclareField() {
        // Protected hook: overriding it to return false turns off every declare-day check in
        // validateDate.
        return true;
    }

    /**
     * 批量生成期间
     */
    public List<DynamicObject> batchGenerateTaxPeriod() {
        // Reads every input once, computes the first row's dates, then advances them row by row.
        // It does not check rowcount itself and relies on checkField having run; a rowcount of 0
        // yields an empty list.
        DynamicObject dataEntity = getModel().getDataEntity();

        //期间标准
        DynamicObject taxPeriodPrg = getDynamicObject().getDynamicObject("taxperiodprg");
        //期间开始日结束日
        int startDay = taxPeriodPrg.getInt("startday");
        int endDay = taxPeriodPrg.getInt("endday");
        //申报开始日，申报结束日
        int declareStartDay = dataEntity.getInt("declarestartday");
        int declareEndDay = dataEntity.getInt("declareendday");
        // 生成行数
        int createRowCount = dataEntity.getInt("rowcount");
        // 开始日期
        Date startMonthDate = dataEntity.getDate("startdate");
        // 期间日
        String periodDateUseField = dataEntity.getString("perioddate");
        //期间开始日期标识
        boolean startDayFlag = TaxPeriodHelper.getRightDateFlag(startDay);
        //期间开始日期
        Date startDate = TaxPeriodHelper.getRightDate(startMonthDate, startDay);
        newPeriodStartDate = startDate;

        //期间结束日期标识
        boolean endDayFlag = TaxPeriodHelper.getRightDateFlag(endDay);
        //期间结束日期
        Date endDate = TaxPeriodHelper.getEndDate(startDay, endDay, startMonthDate);
        //先统一计算申报月日期
        Date declareMonthDate = TaxPeriodHelper.getDeclareMonthDate(periodDateUseField, startDate, endDate);
        //申报开始日
        boolean declareStartDayFlag = TaxPeriodHelper.getRightDateFlag(declareStartDay);
        Date declareStartDate = TaxPeriodHelper.getRightDate(declareMonthDate, declareStartDay);
        //申报结束日
        boolean declareEndDayFlag = TaxPeriodHelper.getRightDateFlag(declareEndDay);
        Date declareEndDate = TaxPeriodHelper.getRightDate(declareMonthDate, declareEndDay);

        List<DynamicObject> taxPeriods = new ArrayList<>(16);
        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper("sitbs_taxperiod");
        // Row 0 uses the dates computed above. Each later row moves each of the four dates on from
        // the previous row's value, using calRightDate with that date's own flag from
        // getRightDateFlag, so the rows form one consecutive chain.
        for (int index = 0; index < createRowCount; index++) {
            //根据条件生成日期
            if (index > 0) {
                //期间开始日期
                startDate = TaxPeriodHelper.calRightDate(startDayFlag, startDate);
                //期间结束日期
                endDate = TaxPeriodHelper.calRightDate(endDayFlag, endDate);
                //申报开始日
                declareStartDate = TaxPeriodHelper.calRightDate(declareStartDayFlag, declareStartDate);
                //申报结束日
                declareEndDate = TaxPeriodHelper.calRightDate(declareEndDayFlag, declareEndDate);
            }
            DynamicObject period = periodHelper.generateEmptyDynamicObject();
            period.set("taxperiodprg", taxPeriodPrg);
            period.set("startdate", startDate);
            period.set("enddate", endDate);
            // perioddate takes the start date only when the form's perioddate value is exactly
            // startdate; any other value, null included, takes the end date.
            period.set("perioddate", "startdate".equals(periodDateUseField) ? startDate : endDate);
            period.set("declarestartdate", declareStartDate);
            period.set("declareenddate", declareEndDate);
            taxPeriods.add(period);
        }
        return taxPeriods;
    }

    /**
     * 获取FormShowParameter
     */
    private FormShowParameter getFormShowParameter() {
        return getView().getFormShowParameter();
    }

    /**
     * 显示错误提示
     */
    private void showErrorNotification(String message) {
        getView().showErrorNotification(message);
    }

    /**
     * 获取实体对象
     */
    private DynamicObject getDynamicObject() {
        return getModel().getDataEntity();
    }


}
