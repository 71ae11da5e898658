/*
 * Replaces the default export on the standard list with an export that writes the detail layout
 * sitbs_sinsurstdmd. The exportlist operation checks the selection and then opens the platform
 * export progress form. If nothing is selected, it may first ask the user to confirm exporting all
 * rows; confirmCallBack resumes the export after a permission check. When the export queries rows,
 * afterQueryOfExport queries the standards again and converts each one into a detail object. In
 * that object, sub-entries sharing a register type and category are merged into one row whose
 * columns are keyed by insurance type attribute, and proportion values are truncated to a derived
 * precision.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.export;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.social.InsurTypeAttrEntity;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 社保标准列表导出
 *
 */
public class SInsuranceStandardExportList extends AbstractListPlugin {

	private static final Log LOGGER = LogFactory.getLog(SInsuranceStandardExportList.class);

	/**
	 * 导出确定回调标识
	 */
	private static final String CALLBACK_EXPORT = "callBack_export";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The elapsed time is logged at the end, even when an operation is cancelled early.
		long startTime = System.currentTimeMillis();
		super.beforeDoOperation(args);
		// The cached entitynumber is cleared before every operation, not only the export
		// operations.
		getView().getPageCache().remove("entitynumber");

		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey){
			case "exportlist":
				// Cancelling stops the standard export so that the custom flow below runs instead.
				args.setCancel(true);
				// A true result means no rows were selected, and the check has already shown
				// either a confirm box or a tip. Here the operation simply stops.
				if (this.checkListDataInvalid()){
					return;
				}
				// This template id is passed through unchanged to the export progress form;
				// confirmCallBack passes the same id.
				this.showExportDataProgressView("1560784484213859328");
				break;
			case "exportdetails":
				args.setCancel(true);
				openExportDetail();
				break;
			default:
				break;
		}
		// Logs the elapsed milliseconds since the start of this method.
		LOGGER.info(" SinsurFileExportListPlugin run time: {}", System.currentTimeMillis() - startTime);
	}

	/**
	 * The platform calls this with the rows the export query found. It replaces them with detail
	 * objects built from a fresh query, keeping the same ids.
	 */
	public void afterQueryOfExport(AfterQueryOfExportEvent event) {
		// 从导出事件获取查询结果
		DynamicObject[] stdDyArr = event.getQueryValues();
		List<Long> stdPkIds = Arrays.stream(stdDyArr).map(stdDy -> stdDy.getLong("id")).collect(Collectors.toList());
		// 按主键重新查询社保标准数据
		HRBaseServiceHelper stdHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
		QFilter filter = new QFilter("id", "in", stdPkIds);
		// 添加当前版本过滤
		BaseDataHisHelper.addHisCurrFilter(filter);
		// 从列表获取过滤参数
		List<QFilter> listQFilters = ((BillList) this.getView().getControl("billlistap")).generalFilterParameter().getQFilters();
		if (listQFilters != null) {
			listQFilters.forEach(filter::and);
		}
		String selectProperties = SITBaseDataHelper.getSelectProperties("sitbs_sinsurstd");
		// Results are sorted by number ascending; setCustomOrder(true) below keeps this order in
		// the export.
		stdDyArr = stdHelper.query(selectProperties, filter.toArray(), "number asc");
		// 用于接收导出明细数据
        DynamicObject[] stdMdDyArr = new DynamicObject[stdDyArr.length];

		// 获取各项保险项目的浮点数精度
		Map<Long, Integer> insurItemIdAndPrecisionMap = getInsurItemIdAndAttrInfoMap(stdDyArr);

        // Each standard becomes one empty detail object at the same array index, which
        // copyStdDyToMd then fills in.
        HRBaseServiceHelper stdMdHelper = new HRBaseServiceHelper("sitbs_sinsurstdmd");
		// 构造社保标准数据的导出数据
		for (int i = 0; i < stdDyArr.length; i++) {
			DynamicObject stdMdDy = stdMdHelper.generateEmptyEntryDynamicObject("sitbs_sinsurstdmd");
			copyStdDyToMd(stdDyArr[i], stdMdDy, insurItemIdAndPrecisionMap);
			stdMdDyArr[i] = stdMdDy;
		}
		// 填充导出数据
		event.setQueryValues(stdMdDyArr);
		// 自定义排序
		event.setCustomOrder(true);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Only a Yes answer on the export-all confirm box continues; other message boxes and
		// answers are ignored.
		if (MessageBoxResult.Yes.equals(event.getResult())
				&& "ExportListConfirmCallBack".equals(event.getCallBackId())) {
			// The export continues only when this check returns false. A true result means the
			// user lacks the right or the data is invalid.
			boolean noExportRightAndInvalid = SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true);
			if (noExportRightAndInvalid) {
				return;
			}
			this.showExportDataProgressView("1560784484213859328");
		}
	}

	private void showExportDataProgressView(String templateId) {
		FormShowParameter viewShowParameter = this.getView().getFormShowParameter();
		FormShowParameter formShowParameterExport = new FormShowParameter();
		// The platform export progress form is told to export the detail entity, but it is shown
		// the display name of the standard entity. That is why afterQueryOfExport must supply
		// detail objects.
		formShowParameterExport.setFormId("bos_exportdataprogress");
		formShowParameterExport.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameterExport.setCustomParam("ServiceAppId", viewShowParameter.getServiceAppId());
		formShowParameterExport.setCustomParam("fillparent", null);
        formShowParameterExport.setCustomParam("entitynumber", "sitbs_sinsurstdmd");
		String entityName = EntityMetadataCache.getDataEntityType("sitbs_sinsurstd").getDisplayName().toString();
		formShowParameterExport.setCustomParam("entityname", entityName);
		formShowParameterExport.setCustomParam("templateId", templateId);
		formShowParameterExport.setCustomParam("byList", null);
		formShowParameterExport.setCustomParam("EXPORT_LIST_TYPE", "IMPT");
		formShowParameterExport.setCustomParam("billViewExport", Boolean.FALSE);
		formShowParameterExport.setCloseCallBack(new CloseCallBack(this, CALLBACK_EXPORT));
		this.getView().showForm(formShowParameterExport);
	}

	private void openExportDetail() {
		ListShowParameter showParameter = new ListShowParameter();
		// Opens the export log list in a new main tab, filtered to records whose bizobject equals
		// the standard entity's display name.
		showParameter.setBillFormId("bos_exportlog"); // 导出任务列表
		showParameter.setFormId("bos_list");
		showParameter.setCaption(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_EXPORT_RESULT_CAPTION.getErrInfo());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		QFilter filter = new QFilter("bizobject", "=", EntityMetadataCache.getDataEntityType("sitbs_sinsurstd").getDisplayName().toString());
		ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), null);
		showParameter.setListFilterParameter(filterParameter);
		showParameter.setPageId(this.getView().getPageId() + "bill" + "sitbs_sinsurstdmd");
		this.getView().showForm(showParameter);
	}

    /**
     * 获取各项保险项目的浮点数精度
     * @param stdDyArr 社保标准数据
     * @return 保险项目ID和精度的映射
     */
    private Map<Long, Integer> getInsurItemIdAndAttrInfoMap(DynamicObject[] stdDyArr) {
        // 获取所有保险项目ID
        Set<Long> allInsurItemIdSet = new HashSet<>(16);
        // Collects item ids from every sub-entry of every entry across all standards; the set
        // removes duplicate ids.
        for (DynamicObject stdDy : stdDyArr) {
            DynamicObjectCollection stdEntryEntity = stdDy.getDynamicObjectCollection("stdentryentity");
            collectPayProportionItemIds(allInsurItemIdSet, stdEntryEntity);

        }

        // 查询保险项目基本信息
        DynamicObjectCollection insurItemInfoDyColl = SocInsuranceStandardHelper.queryInsurItemInfoById(allInsurItemIdSet, null);

        // 保险项目id和数据精度的映射关系
        return insurItemInfoDyColl.stream().collect(Collectors.toMap(insurItemInfoDy -> insurItemInfoDy.getLong("id"),
                insurItemInfoDy -> insurItemInfoDy.getInt("dataprecision.scale")));
    }

    /**
     * 遍历社保标准分录, 收集缴费比例类保险项目ID
     */
    private void collectPayProportionItemIds(Set<Long> allInsurItemIdSet, DynamicObjectCollection stdEntryEntity) {
        for (DynamicObject stdEntry : stdEntryEntity) {
            DynamicObjectCollection stdSubEntryEntity = stdEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject stdSubEntry : stdSubEntryEntity) {
                DynamicObject insurItemDy = stdSubEntry.getDynamicObject("insuritem");
                Long insurItemId = insurItemDy.getLong("id");
                long insurTypeAttrId = insurItemDy.getLong("insurancetypeattr.id");
                // 只有企业、个人缴费比例需要进行浮点数精度处理
                if (InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId().equals(insurTypeAttrId) || InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId().equals(insurTypeAttrId)) {
                    allInsurItemIdSet.add(insurItemId);
                }
            }
        }
    }

    /**
     * 将社保标准数据复制到明细对象, 用于导出
     * @param stdDy 标准, 社保标准复杂实体数据
     * @param stdMdDy 标准明细, 社保标准明细复杂实体数据
     * @param insurItemIdAndPrecisionMap 各项保险项目的浮点数精度
     */
    private void copyStdDyToMd(DynamicObject stdDy, DynamicObject stdMdDy, Map<Long, Integer> insurItemIdAndPrecisionMap) {
        // The detail object reuses the standard's primary key, and each entry below reuses its
        // source entry id.
        stdMdDy.set("id", stdDy.getPkValue());
        stdMdDy.set("createorg", stdDy.getDynamicObject("createorg"));
        stdMdDy.set("number", stdDy.getString("number"));
        stdMdDy.set("name", stdDy.get("name"));
        stdMdDy.set("generalenname", stdDy.getString("generalenname"));
        stdMdDy.set("country", stdDy.getDynamicObject("country"));
        stdMdDy.set("insurarea", stdDy.getDynamicObject("insurarea"));
        stdMdDy.set("bsed", stdDy.getDate("bsed"));
        stdMdDy.set("ctrlstrategy", stdDy.getString("ctrlstrategy"));
        stdMdDy.set("description", stdDy.get("description"));

        // 复制三维度实体Cp到Md
        DynamicObjectCollection stdEntryEntity = stdDy.getDynamicObjectCollection("stdentryentity");
        DynamicObjectCollection stdMdEntryEntity = stdMdDy.getDynamicObjectCollection("stdentryentity");
        // Each standard entry becomes one detail entry that carries insurtype, entryboid and id;
        // its sub-entries are merged separately.
        for (DynamicObject stdEntry : stdEntryEntity) {
            DynamicObject stdMdEntry = stdMdEntryEntity.addNew();
            stdMdEntry.set("insurtype", stdEntry.getDynamicObject("insurtype"));
            stdMdEntry.set("entryboid", stdEntry.get("entryboid"));
            stdMdEntry.set("id", stdEntry.getPkValue());
            copySubEntityEntryToMd(stdEntry, stdMdEntry, insurItemIdAndPrecisionMap);

        }
    }

    /**
     * 构造保险项目实体的导出数据
     * @param stdEntry 标准实体
     * @param stdMdEntry 标准明细实体
     * @param insurItemIdAndPrecisionMap 各项保险项目的浮点数精度
     */
    private void copySubEntityEntryToMd(DynamicObject stdEntry, DynamicObject stdMdEntry, Map<Long, Integer> insurItemIdAndPrecisionMap) {
        // 保险类别属性ID和实体的映射
        Map<Long, InsurTypeAttrEntity> insurTypeAttrIdAndEntityMap = SocInsuranceStandardService.getInsurTypeAttrFieldKeyAndEntityMap().values().stream()
                .collect(Collectors.toMap(InsurTypeAttrEntity::getId, val -> val, (oldVal, newVal) -> oldVal));

        DynamicObjectCollection stdSubEntryEntity = stdEntry.getDynamicObjectCollection("subentryentity");
        DynamicObjectCollection stdMdSubEntryEntity = stdMdEntry.getDynamicObjectCollection("subentryentity");

        // 将三维度维度相同的对象分到一组
        Map<String, List<DynamicObject>> stdDimAndDyMap = new LinkedHashMap<>(16);
        for (DynamicObject stdSubEntry : stdSubEntryEntity) {
            // The group key is the register type id and category id, for example 12 and 34 give
            // "12,34". LinkedHashMap keeps groups in their order of first appearance.
            String stdDimKey = stdSubEntry.getLong("registertype.id") + "," + stdSubEntry.getLong("category.id");
            List<DynamicObject> itemDys = stdDimAndDyMap.computeIfAbsent(stdDimKey, key -> new ArrayList<>(10));
            itemDys.add(stdSubEntry);

        }

        // 遍历体保险项目对象
        for (Map.Entry<String, List<DynamicObject>> entry : stdDimAndDyMap.entrySet()) {
            // One detail sub-entry is created per group. Every item in the group writes its value
            // into the column named by its attribute's field key.
            DynamicObject stdMdSubEntry = stdMdSubEntryEntity.addNew();
            List<DynamicObject> stdSubEntrys = entry.getValue();
            boolean registerDim = false;
            for (DynamicObject stdSubEntry : stdSubEntrys) {
                // 同一个三维度维度只需要赋值一遍
                if (!registerDim) {
                    stdMdSubEntry.set("registertype", stdSubEntry.getDynamicObject("registertype"));
                    stdMdSubEntry.set("category", stdSubEntry.getDynamicObject("category"));
                    registerDim = true;
                }
                DynamicObject insurItemDy = stdSubEntry.getDynamicObject("insuritem");
                Long insurItemId = insurItemDy.getLong("id");
                // Items with id 0 or below are skipped. The dimensions are already set, so the row
                // still exists even if every item in it is skipped.
                if (insurItemId <= 0) {
                    continue;
                }
                long insurTypeAttrId = insurItemDy.getLong("insurancetypeattr.id");
                InsurTypeAttrEntity insurTypeAttrEntity = insurTypeAttrIdAndEntityMap.get(insurTypeAttrId);

                // 若保险类别属性标识为空则不处理
                String insurTypeAttrFieldKey;
                // An item is skipped when its attribute id is not in the map or the attribute has
                // no field key, since there is no column to write to.
                if (insurTypeAttrEntity == null || (insurTypeAttrFieldKey = insurTypeAttrEntity.getFieldKey()) == null) {
                    continue;
                }
                String itemVal = stdSubEntry.getString("itemvalue");
                // When itemvalue is empty, the roundtype text is exported in the same column
                // instead.
                if (HRStringUtils.isEmpty(itemVal)) {
                    itemVal = stdSubEntry.getString("roundtype");
                } else {
                    Integer precision = insurItemIdAndPrecisionMap.get(insurItemId);
                    // The precision is two less than the item's scale, with a floor of 0. For
                    // example, scale 4 gives precision 2 and scale 1 gives 0. Items missing from
                    // the map get null and keep their text unchanged.
                    precision = precision != null ? Math.max(precision - 2, 0) : null;
                    // 按精度截断比例值
                    if (precision != null) {
                        // RoundingMode.DOWN truncates toward zero, so "12.3456" at precision 2
                        // becomes "12.34". The text must be numeric, or new BigDecimal throws a
                        // NumberFormatException.
                        BigDecimal insurItemBigVal = new BigDecimal(itemVal).setScale(precision, RoundingMode.DOWN);
                        itemVal = String.valueOf(insurItemBigVal);
                    }
                }
                stdMdSubEntry.set(insurTypeAttrFieldKey, itemVal);
            }
        }
    }

	private boolean checkListDataInvalid(){
		BillList billList = this.getView().getControl("billlistap");
		// Counts only the rows the user has selected.
		int billNum = billList.getSelectedRows().getPrimaryKeyValues().length;
		if (billNum == 0){
			ListUserOption listUserOption = ((ListShowParameter) this.getView().getFormShowParameter()).getListUserOption();
			// A missing user option is treated as a default ListUserOption.
			listUserOption = listUserOption ==  null ? new ListUserOption() : listUserOption;
			// With nothing selected, export-all set as the default and at least one row in the
			// list, the user is asked to confirm. billNum is reassigned to the list's total count,
			// which is shown in the message.
			if (listUserOption.isDefaultExportListAll() && (billNum = billList.queryBillDataCount()) > 0){
				this.getView().showConfirm(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_EXPORT_ALL_CONFIRM.getErrInfo(billNum), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("ExportListConfirmCallBack", this));
			} else {
				// Otherwise a tip says there is no data to export.
				this.getView().showTipNotification(SocInsuranceErrInfoEnum.COMMON_EXPORT_DATA_EMPTY.getErrInfo());
			}
			// Both no-selection branches return true, so the caller stops; the export resumes only
			// through confirmCallBack.
			return true;
		}
		return false;
	}
}
