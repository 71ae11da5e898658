/*
 * Batch-creates social insurance periods for one period type. When the form opens, it loads the
 * period type id passed by the caller into the model. On the "batchgenerate" operation it runs a
 * chain of checks, each of which can cancel with a message, then builds unsaved period objects
 * with batchGeneratePeriod and stores them with a single "save" on the period entity. It then
 * shows a result form on the parent view, refreshes the parent and closes itself. The
 * newPeriodStartDate field is filled during generation and read when the result form is built, so
 * generation must come before that step.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.FrequencyEnum;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.period.helper.SocInsurancePeriodHelper;

/**
 * 社保期间批量生成插件
 *
 */

public class SocInsurancePeriodGeneratePlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(SocInsurancePeriodGeneratePlugin.class);

    /**
     * Start date of the first generated period. batchGeneratePeriod writes it and the result form
     * reads it; it stays null until a generation has run.
     */
    private Date newPeriodStartDate;

    @Override
    public void afterCreateNewData(EventObject event) {
        // The caller passes the type id as the custom parameter "periodtype.id". BaseDataConverter
        // turns it into a Long before the record is loaded into the periodtype field.
        Long periodTypeId = (Long) BaseDataConverter.convert(getFormShowParameter().getCustomParam("periodtype.id"), Long.class);
        DynamicObject dynamicObject = new HRBaseServiceHelper("sitbs_sinsurperiodtype").loadSingle(periodTypeId);
        this.getModel().setValue("periodtype", dynamicObject);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only this operation key is handled; every other operation passes through with just the
        // base class handling.
        if ("batchgenerate".equals(operateKey)) {
            // 校验当前页面的字段
            if (checkField()) {
                // checkField has already shown its own message. Cancelling here stops the batch
                // before any permission or database lookups run.
                args.setCancel(true);
                return;
            }

            // 前置校验：①是否有新增社保期间的权限 ②是否有所选期间信息的权限
            // 按照用户有无新增权限判断当前用户是否有新增期间的权限
            if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                    AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()),
                    "sitbs_sinsurperiod", "47156aff000000ac")) {
                this.getView().showTipNotification(SocInsuranceErrInfoEnum.PERIOD_WITHOUT_PERMISSION_ADD_NEW.getErrInfo());
                args.setCancel(true);
                return;
            }
            // The type id is read from the model but the record is reloaded by id, so a type
            // deleted after the form opened is caught by the emptiness check below.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long periodTypeId = dataEntity.getLong("periodtype.id");
            // 校验所选的期间类型是否存在
            DynamicObject periodTypeDy = new HRBaseServiceHelper("sitbs_sinsurperiodtype").loadSingle(periodTypeId);
            if (HRObjectUtils.isEmpty(periodTypeDy)) {
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_NOT_EXISTS.getErrInfo());
                args.setCancel(true);
                return;
            }
            // FrequencyEnum.valueOf throws when calfrequency.type is not an exact constant name.
            // Only MONTH types get past this check.
            final FrequencyEnum frequencyEnum = FrequencyEnum.valueOf(periodTypeDy.getString("calfrequency.type"));
            if (FrequencyEnum.MONTH != frequencyEnum) {
                args.setCancel(true);
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.CAN_NOT_ADD_PERIOD_TYPE_FOR_CURR_FREQUENCY.getErrInfo());
                return;
            }

            DynamicObject countryDy;
            // A type with no country, or a country whose id is 0, is rejected before the country
            // permission lookup. This stops a missing country from reaching the id comparison
            // below.
            if((countryDy = periodTypeDy.getDynamicObject("country")) == null || countryDy.getLong("id") == 0L){
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_WITHOUT_PERMISSION_ADD_NEW.getErrInfo());
                args.setCancel(true);
                return;
            }
            Long countryId = countryDy.getLong("id");
            Set<Long> permCountryIdSet = SITPermissionServiceHelper.getCountrySetByPermItem(
                    AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId()), "sitbs_sinsurperiod", "47150e89000000ac");
            // A null set from getCountrySetByPermItem lets any country through. Only a non-null
            // set that lacks the type's country id cancels the operation.
            if (permCountryIdSet != null && !permCountryIdSet.contains(countryId)) {
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION.getErrInfo(new Object[]{countryDy.getString("name")}));
                args.setCancel(true);
                return;
            }

            int createRowCount = dataEntity.getInt("rowcount");
            Date startMonthDate = dataEntity.getDate("startdate");
            // The count must be 1 to 24. checkField already rejected values below 0 or above 24;
            // this check also rejects 0 and a missing start month.
            if (createRowCount <= 0 || createRowCount > 24 || startMonthDate == null) {
                this.getView().showErrorNotification(SocInsuranceErrInfoEnum.COMMON_MUST_INPUT_DES.getErrInfo());
                args.setCancel(true);
                return;
            }

            // 生成期间
            List<DynamicObject> periods = batchGeneratePeriod();
            OperateOption option = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper
                    .executeOperate("save", "sitbs_sinsurperiod", periods.toArray(new DynamicObject[0]), option);
            // 统计成功生成的期间数及跳过的期间数
            int failCount = operationResult.getValidateResult().getErrorDataIndexs().size();
            int successCount = periods.size() - failCount;
            List<String> messages = operationResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage).collect(Collectors.toList());

            // 转向显示生成结果页面
            FormShowParameter formShowParameter = SocInsurancePeriodHelper
                    .getBatchGenerateResultForm(null, periods.size(), successCount,
                            failCount, newPeriodStartDate, operationResult.isSuccess(), messages);
            // The result form opens on the parent view before this form closes, and the parent
            // list is refreshed so the new periods show up. sendFormAction pushes these parent
            // actions out before this view goes away.
            this.getView().getParentView().showForm(formShowParameter);
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    /**
     * Returns true and shows a message when rowcount is below 0 or above 24. A value of 0 passes
     * here and is caught later in beforeDoOperation.
     */
    private boolean checkField() {
        int rowCount = this.getModel().getDataEntity().getInt("rowcount");
        if (rowCount < 0 || rowCount > 24) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("请填入大于0且小于等于24的整数。", "TaxPeriodGeneratePlugin_0", "sit-sitbs-formplugin"));
            return true;
        }

        return false;
    }

    /**
     * 批量生成期间
     *
     */
    public List<DynamicObject> batchGeneratePeriod() {
        // Builds createRowCount unsaved period objects from the model and never saves them; saving
        // is left to the caller. It relies on periodtype, rowcount and startdate having been
        // checked by beforeDoOperation.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject periodTypeDy = dataEntity.getDynamicObject("periodtype");
        int startDay = periodTypeDy.getInt("startday");
        int endDay = periodTypeDy.getInt("endday");
        // 生成的期间数
        int createRowCount = dataEntity.getInt("rowcount");
        Date startMonthDate = dataEntity.getDate("startdate");

        String periodDateUseField = dataEntity.getString("perioddate");

        // 开始日期是否执行calRightDate控制
        boolean startDayFlag = SocInsurancePeriodHelper.getRightDateFlag(startDay);
        // The first period's start comes from getRightDate on the chosen start month and its start
        // day; the end comes from getEndDate using both day settings.
        Date startDate = SocInsurancePeriodHelper.getRightDate(startMonthDate, startDay);

        newPeriodStartDate = startDate;

        // Each flag, derived from its day value, tells calRightDate how to move that date to the
        // next period. The start and end dates advance independently.
        boolean endDayFlag = SocInsurancePeriodHelper.getRightDateFlag(endDay);
        Date endDate = SocInsurancePeriodHelper.getEndDate(startDay, endDay, startMonthDate);
        List<DynamicObject> periods = new ArrayList<>(16);
        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper("sitbs_sinsurperiod");
        for (int index = 0; index < createRowCount; index++) {
            // 计算开始时间及结束时间
            if (index > 0) {
                startDate = SocInsurancePeriodHelper.calRightDate(startDayFlag, startDate);
                endDate = SocInsurancePeriodHelper.calRightDate(endDayFlag, endDate);
            }
            DynamicObject period = periodHelper.generateEmptyDynamicObject();
            period.set("periodtype", periodTypeDy);
            period.set("startdate", startDate);
            period.set("enddate", endDate);
            // perioddate copies the start date only when the perioddate field holds "startdate";
            // any other value, including empty, uses the end date.
            period.set("perioddate", "startdate".equals(periodDateUseField) ? startDate : endDate);
            periods.add(period);
        }
        return periods;
    }

    private FormShowParameter getFormShowParameter() {
        return this.getView().getFormShowParameter();
    }
}
