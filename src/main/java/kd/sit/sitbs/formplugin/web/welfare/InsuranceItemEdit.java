/*
 * Keeps a sitbs_insuranceitem record consistent with its insurance type (group), insurance-type
 * attribute and country. afterCreateNewData and afterBindData copy the country from the group.
 * beforeF7Select needs that country to build the attribute picker, which hides attributes already
 * used by other items of the same group and country. propertyChanged rejects a chosen attribute
 * whose group pair already exists; otherwise setControlByDataType copies data type, precision and
 * rounding from the attribute and sets precision visibility. Delete operations go to
 * InsuranceItemList.ignoreRefEntityIds first.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

import org.apache.commons.lang.StringUtils;

/**
 * @ClassName InsuranceItemEdit
 * @Description 参保项目编辑
 */
public class InsuranceItemEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**数据类型*/
	private static final String DATA_TYPE = "datatype";
	/**精度*/
	private static final String DATA_PRECISION = "dataprecision";
	/**是否四舍五入*/
	private static final String DATA_ROUND = "dataround";
	/**险种类型*/
	private static final String INSURANCE_TYPE = "group";
	/**国家*/
	private static final String COUNTRY = "country";
	/**险种项目*/
	private static final String INSURANCE_TYPE_ATTR = "insurancetypeattr";

	/**
	 * 事件注册
	 * @param evt
	 */
	@Override
	public void registerListener(EventObject evt) {
		// Only insurancetypeattr gets this class as its F7 listener, so beforeF7Select serves that
		// field's picker.
		super.registerListener(evt);
		BasedataEdit insuranceTypeAttr = this.getControl(INSURANCE_TYPE_ATTR);
		insuranceTypeAttr.addBeforeF7SelectListener(this);
	}

	/**
	 * 属性变更事件
	 * @param args
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Reacts only to insurancetypeattr. Clearing it clears datatype, dataprecision and
		// dataround too. The setValue calls made by setControlByDataType re-enter this handler but
		// fail the name check.
		ChangeData[] changeData = args.getChangeSet();
		IDataEntityProperty property = args.getProperty();
		String controlName = property.getName();
		//险种项目变更
		if (StringUtils.equals(controlName, INSURANCE_TYPE_ATTR)) {
			if (changeData[0].getNewValue() == null) {
				this.getModel().setValue(DATA_TYPE, null);
				this.getModel().setValue(DATA_PRECISION, null);
				this.getModel().setValue(DATA_ROUND, null);
			} else {
				DynamicObject insuranceTypeAttr = (DynamicObject)changeData[0].getNewValue();
				DynamicObject insurTypeDy = this.getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE);
				//选择的险种项目是否已经存在
				if (checkInsurTypeAttrForSameInsurType(insurTypeDy.getLong("id"),
						insuranceTypeAttr.getLong("id"))) {
					// The attribute is rejected if any other insurance item already pairs it with
					// the same insurance type.
					String errInfo = SocInsuranceErrInfoEnum.EXISTS_SAME_INSURE_TYPE_AND_ATTR
							.getErrInfo(insurTypeDy.getString("name"), insuranceTypeAttr.getString("name"));
					// Only the attribute is reset here, between beginInit and endInit. Datatype,
					// precision and rounding are not touched on this path.
					this.getView().showTipNotification(errInfo);
					this.getModel().beginInit();
					this.getModel().setValue(INSURANCE_TYPE_ATTR, null);
					this.getModel().endInit();
					return;
				}
				this.setControlByDataType(insuranceTypeAttr.getDynamicObject(DATA_TYPE), true);
			}
		}
	}

	/**
	 * 判断是否在其他参保项目数据中存在该险种类型和险种项目的组合
	 * @param insurTypeId
	 * @param insurTypeAttrId
	 * @return
	 */
	private boolean checkInsurTypeAttrForSameInsurType(long insurTypeId, long insurTypeAttrId) {
		// The record being edited is excluded by id, so re-saving an item with its own pair is no
		// clash. Example: item 7 with group 5 and attribute 11 clashes only if another id also has
		// 5 and 11.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
		QFilter filter = new QFilter(INSURANCE_TYPE, "=", insurTypeId);
		filter.and(INSURANCE_TYPE_ATTR, "=", insurTypeAttrId);
		filter.and("id", "!=", this.getModel().getDataEntity().getLong("id"));
		return helper.isExists(filter.toArray());
	}

	/**
	 * 创建数据后默认国家
	 * @param event
	 */
	@Override
	public void afterCreateNewData(EventObject event) {
		// Country is filled only when the new record already has a group. Otherwise it stays empty
		// and beforeF7Select refuses the attribute picker.
		DynamicObject insurTypeDy = this.getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE);
		if (!HRObjectUtils.isEmpty(insurTypeDy)) {
			this.getModel().setValue(COUNTRY, insurTypeDy.getDynamicObject(COUNTRY));
		}
	}

	/**
	 * 绑定数据
	 * @param event
	 */
	@Override
	public void afterBindData(EventObject event) {
		// Passing false means loading a record only sets precision visibility and requiredness
		// from its stored data type and copies no values. The group's country then replaces
		// whatever country the record holds.
		super.afterBindData(event);
		DynamicObject dataType = this.getModel().getDataEntity(true).getDynamicObject(DATA_TYPE);
		this.setControlByDataType(dataType, false);
		DynamicObject insurTypeDy = this.getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE);
		if (!HRObjectUtils.isEmpty(insurTypeDy)) {
			this.getModel().setValue(COUNTRY, insurTypeDy.getDynamicObject(COUNTRY));
		}
	}

	/**
	 * 根据数据类型设置属性的显示已经是否可以录入
	 * @param dataType
	 * @param isModifyDataType
	 */
	public void setControlByDataType(DynamicObject dataType, boolean isModifyDataType) {
		// A missing data type hides precision. NUMBER makes precision required and visible, while
		// AMOUNT makes it optional and hidden and copies no precision; any other type changes
		// nothing. Values are copied from the form's current attribute only when isModifyDataType
		// is true and that attribute is set.
		if (Objects.isNull(dataType)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{DATA_PRECISION});
			return;
		}
		long dataTypeId = dataType.getLong("id");
		BasedataEdit accuracyControl = this.getView().getControl(DATA_PRECISION);
		DynamicObject insuranceTypeAttr = this.getModel().getDataEntity(true).getDynamicObject(INSURANCE_TYPE_ATTR);
		if (SitDataTypeEnum.NUMBER.getId() == dataTypeId) {
			accuracyControl.setMustInput(true);
			this.getView().setVisible(Boolean.TRUE, new String[]{DATA_PRECISION});
			if (isModifyDataType && !Objects.isNull(insuranceTypeAttr)) {
				this.getModel().setValue(DATA_TYPE, insuranceTypeAttr.getDynamicObject(DATA_TYPE));
				this.getModel().setValue(DATA_PRECISION, insuranceTypeAttr.getDynamicObject(DATA_PRECISION));
				this.getModel().setValue(DATA_ROUND, insuranceTypeAttr.getDynamicObject(DATA_ROUND));
			}
		} else if (SitDataTypeEnum.AMOUNT.getId() == dataTypeId) {
			accuracyControl.setMustInput(false);
			this.getView().setVisible(Boolean.FALSE, new String[]{DATA_PRECISION});
			if (isModifyDataType && !Objects.isNull(insuranceTypeAttr)) {
				this.getModel().setValue(DATA_TYPE, insuranceTypeAttr.getDynamicObject(DATA_TYPE));
				this.getModel().setValue(DATA_ROUND, insuranceTypeAttr.getDynamicObject(DATA_ROUND));
			}
		}
	}

	/**
	 * F7控件选择事件
	 * @param evt
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// A country.id of 0 means no country is set, and any picker routed here is then cancelled
		// with a tip.
		long id = this.getModel().getDataEntity(true).getLong("country.id");
		if (0L == id) {
			String msg = ResManager.loadKDString("请先维护国家/地区。", "InsuranceTypeProEdit_0", "sit-sitbs-formplugin");
			this.getView().showTipNotification(msg);
			evt.setCancel(true);
		} else {
			BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
			String key = basedataEdit.getKey();
			if (StringUtils.equals(INSURANCE_TYPE_ATTR, key)) {
				QFilter countryFilter = new QFilter(COUNTRY + ".id", "=", id);
				long insurTypeId = this.getModel().getDataEntity(true).getLong("group.id");
				//获取该险种类型下未启用的险种项目
				HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
				// Collects the attributes used by other items with the same group and country.
				// Example: if those items use attributes 11 and 12, the picker shows this
				// country's attributes except those two; with none, only the country filter
				// applies.
				QFilter filter = new QFilter(INSURANCE_TYPE, "=", insurTypeId);
				filter.and(countryFilter);
				filter.and("id", "!=", this.getModel().getDataEntity().getLong("id"));
				DynamicObjectCollection insuranceItemDys = helper.queryOriginalCollection(INSURANCE_TYPE_ATTR + ".id",
						filter.toArray());
				if (insuranceItemDys != null && insuranceItemDys.size() > 0) {
					Set<Long> existedAttrIds = insuranceItemDys.stream()
							.map(insuranceItemDy -> insuranceItemDy.getLong(INSURANCE_TYPE_ATTR + ".id"))
							.collect(Collectors.toSet());
					// The exclusion is added onto countryFilter itself, so the F7 lists attributes
					// of this country that no other item of the same type and country uses yet.
					countryFilter.and("id", "not in", existedAttrIds);
				}
				ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
				listShowParameter.getListFilterParameter().setFilter(countryFilter);
			}
		}
	}

	/**
	 * 操作前
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		// Only delete is handed to InsuranceItemList.ignoreRefEntityIds before it runs; other
		// operations get the superclass handling alone.
		if ("delete".equals(formOperate.getOperateKey())) {
			InsuranceItemList.ignoreRefEntityIds(formOperate);
		}
	}

}
