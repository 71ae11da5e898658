/*
 * Backs the add and edit form for tax item categories. When a new category is added it fills in
 * the country, country type and parent from the caller's custom parameters, then hides or locks
 * fields according to those values. It limits the parent picker to categories of the same country.
 * On save, beforeDoOperation first rejects a number or name that contains a dot, then checks the
 * level of the edited node and all its stored descendants against MAX_CREATED_LEVEL. If that check
 * passes, it leaves the shifted nodes in GlobalParam under "allNodes". On close it hands the
 * entity's id and name back to the parent form.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * 个税项目类别新增或编辑页面，校验编码、名称及层级
 */
public class TaxItemTypeEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

	/**
	 * 允许创建的最大层级
	 */
	private static final int MAX_CREATED_LEVEL = 9;
	/**
	 * Matches a whole string that holds at least one dot, so "A.B" matches and "AB" does not;
	 * checkNumberAndName relies on matches() needing the full string.
	 */
	private static final String REGEXP = ".*\\.+.*";
	private static final Pattern pattern = Pattern.compile(REGEXP);

	private static final String KEY_COUNTRY = "country";
	private static final String KEY_PARENT = "parent";
	private static final String KEY_COUNTRYTYPE = "countrytype";

	/**
	 * 通用国别类型
	 */
	private static final String FIELD_COUNTRYTYPE_GENERAL = "0";
	/**
	 * 指定国别类型
	 */
	private static final String FIELD_COUNTRYTYPE_ASSIGN = "1";


	/**
	 * 保存按钮
	 */
	private static final String BTN_SAVE = "btnsave";
	/**
	 * 取消按钮
	 */
	private static final String BTN_CANCEL = "btncancel";

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);

		// The parent picker gets this plugin as its F7 listener, so beforeF7Select can filter it
		// by country.
		BasedataEdit parentBE = this.getControl(KEY_PARENT);
		parentBE.addBeforeF7SelectListener(this);

		this.addClickListeners(new String[]{BTN_SAVE,BTN_CANCEL});
	}

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		// 新增时组织国别类型单据状态
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Defaults are only prefilled for a new record; edited records keep their stored country,
		// type and parent.
		if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
			String currentNodeId = formShowParameter.getCustomParam("id");
			String countryId = formShowParameter.getCustomParam("countryId");

			// Any country id other than null or "999" gives the assigned type "1", and null or
			// "999" gives the general type "0"; the raw countryId is stored in country either way.
			if (!"999".equals(countryId) && null!=countryId) {
				this.getModel().setValue(KEY_COUNTRYTYPE,FIELD_COUNTRYTYPE_ASSIGN);
			}else{
				this.getModel().setValue(KEY_COUNTRYTYPE,FIELD_COUNTRYTYPE_GENERAL);
			}

			this.getModel().setValue(KEY_COUNTRY,countryId);
			this.getModel().setValue(KEY_PARENT,currentNodeId);
		}
		// Clears the change flag so that the prefilled defaults alone do not mark the form as
		// edited.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		// 设置属性是否可编辑
		setPropertyEnable();
		// 设置属性是否可见
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 新增时，根据所选的上级进行部分字段显隐
		if(formShowParameter.getStatus().equals(OperationStatus.ADDNEW)){
			// Only a new record can have no parent from the caller, and then the empty parent
			// field is hidden.
			setPropertyVisible();
		}

		// The close button is shown only in view status.
		if(formShowParameter.getStatus().equals(OperationStatus.VIEW)){
			this.getView().setVisible(Boolean.TRUE, "btnclose");
		}

		// Runs in every status, after the ADDNEW defaults have been bound, so the type it reads is
		// final.
		setCountryPropertyVisible();

		// 从基础资料时屏蔽上级个税项目类别
		if("1000001".equals(this.getView().getFormShowParameter().getCustomParam("countryId"))){
			// This countryId value hides the parent field, even after setPropertyVisible may have
			// shown it.
			this.getView().setVisible(Boolean.FALSE,KEY_PARENT);
		}

	}

	/**
	 * 根据国别类型 设置对应国别字段显隐
	 */
	private void setCountryPropertyVisible(){
		// 根据国别类型组织对应的国别字段属性
		String countryType = this.getModel().getDataEntity().getString(KEY_COUNTRYTYPE);
		// Exactly one of countrytype and country is visible: the general type shows countrytype,
		// and any other value, null included, shows country.
		if(FIELD_COUNTRYTYPE_GENERAL.equals(countryType)){
			this.getView().setVisible(Boolean.TRUE, KEY_COUNTRYTYPE);
			this.getView().setVisible(Boolean.FALSE, KEY_COUNTRY);
		}else{
			this.getView().setVisible(Boolean.FALSE, KEY_COUNTRYTYPE);
			this.getView().setVisible(Boolean.TRUE, KEY_COUNTRY);
		}
	}

	/**
	 * 设置字段的显隐
	 */
	private void setPropertyVisible() {

		// 无上级时隐藏上级个税项目类别
		String parentId=this.getModel().getDataEntity().getString(KEY_PARENT);
		// getString gives null when no parent is bound, and only then is the field hidden.
		if(null==parentId){
			this.getView().setVisible(Boolean.FALSE,KEY_PARENT);
		}
	}

	/**
	 * 设置字段的可编辑性
	 */
	private void setPropertyEnable() {
		// Both fields come from the caller or the stored record, so they stay read-only in every
		// status.
		this.getView().setEnable(Boolean.FALSE,KEY_COUNTRY);
		this.getView().setEnable(Boolean.FALSE,KEY_COUNTRYTYPE);
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
		String key = basedataEdit.getKey();

		// 上级只能选择同一国别的类别
		if(KEY_PARENT.equals(key)){
			// Reads the id through the country reference path; with no country set, it falls back
			// to "0", so the list filters on country 0.
			String countryId = this.getModel().getDataEntity().getString("country.id");

			countryId = countryId==null ?"0":countryId;

			QFilter qFilter = new QFilter("country","=",Long.valueOf(countryId));

			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

			listShowParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operate = (FormOperate)args.getSource();
		// Only the save operation is checked; other operations pass through untouched.
		if (HRStringUtils.equals(operate.getOperateKey(),"save")) {
			// 检查编码和名称中不允含有 "."
			checkNumberAndName(args);
			// 处理新增的层级最多为 9级
			checkLevel(args);

		}


	}

	/**
	 * 检查编码和名称中不允含有 "."
	 * @param args
	 */
	private void checkNumberAndName(BeforeDoOperationEventArgs args) {
		IFormView view = this.getView();
		IDataModel model = getModel();

		// 编码与名称
		String number = model.getDataEntity().getString("number");
		String name = model.getDataEntity().getString("name");

		// Null number or name values are not guarded here, since the check assumes both fields
		// hold text.
		Matcher numMatcher = pattern.matcher(number);
		Matcher nameMatcher = pattern.matcher(name);

		if (numMatcher.matches() || nameMatcher.matches()){
			view.showErrorNotification(ResManager.loadKDString("编码或名称不允许含有字符\".\"。",
					"TaxItemTypeEdit_2", "sit-sitbs-formplugin"));
			args.setCancel(true);
			return;
		}

	}

	/**
	 * 处理新增的层级最多为 9级
	 * @param args
	 */
	private void checkLevel(BeforeDoOperationEventArgs args) {
		// checkLevel runs after checkNumberAndName and stops if that check has already cancelled,
		// so the user sees only one error.
		if(args.isCancel()){
			return;
		}

		DynamicObject currentTaxItemType = this.getModel().getDataEntity();

		int currentNodeLevel = currentTaxItemType.getInt("level");
		// Checks the level the form holds now before any query; for example, level 10 cancels at
		// once.
		if (currentNodeLevel > MAX_CREATED_LEVEL) {
			args.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("个税项目类别层级超过限制，不允许新增操作。",
				"TaxItemTypeEdit_0", "sit-sitbs-formplugin"));
			return;
		}

		String currentId = currentTaxItemType.getString("id");

		DynamicObject country =  currentTaxItemType.getDynamicObject(KEY_COUNTRY);
		String countryId = country == null ? "0" : country.getString("id");

		HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitemtype");
		QFilter countryFilter= new QFilter("country","=",Long.valueOf(countryId));
		// Loads every category of the same country, because descendants can only be found by
		// walking parent ids within that set.
		DynamicObject[] dynamicObjects = helper.query("id,name,parent,longnumber,level", new QFilter[] {countryFilter});

		// Sorting by depth puts each parent before its children, so the single pass below can find
		// every descendant by checking whether its parent id was already collected.
		List<DynamicObject> results =  Arrays.stream(dynamicObjects).sorted(new dyComparator()).collect(Collectors.toList());
		List<Long> taxItemTypeIds = new ArrayList<>(dynamicObjects.length);
		List<DynamicObject> currentDyAndChildDys = new ArrayList<>(dynamicObjects.length);

		// 收集当前节点及其所有下级节点
		Iterator<DynamicObject> iterator = results.iterator();
		// Collected rows are removed from results as they are found; the check sees only ids
		// collected earlier in the pass.
		while (iterator.hasNext()){
			DynamicObject dy = iterator.next();
			if(currentId.equals(dy.getString("id"))){
				currentDyAndChildDys.add(dy);
				taxItemTypeIds.add(dy.getLong("id"));
				iterator.remove();
				continue;
			}
			if(taxItemTypeIds.contains(dy.getLong("parent.id"))){
				taxItemTypeIds.add(dy.getLong("id"));
				currentDyAndChildDys.add(dy);
				iterator.remove();
			}
		}

		// 根据长次排序
		List<DynamicObject> sortedCurrentDyAndChildDys =  currentDyAndChildDys.stream().sorted(new dyComparator()).collect(Collectors.toList());

		// The new level comes from the form, and the old level comes from the stored row with the
		// same id; if no stored row matches, the old level stays 0.
		int currentNewLevel = currentTaxItemType.getInt("level");
		int currentOldLevel = 0;
		for(DynamicObject sortedCurrentDyAndChildDy : sortedCurrentDyAndChildDys){
			if(currentId.equals(sortedCurrentDyAndChildDy.getString("id"))){
				currentOldLevel = sortedCurrentDyAndChildDy.getInt("level");
			}
		}

		boolean isPass = true;
		// For example, a stored level of 3 and a form level of 5 give a diff of 2, so a descendant
		// at level 8 becomes 10 and cancels the save.
		int diffLevel = currentNewLevel - currentOldLevel;
		for(DynamicObject sortedCurrentDyAndChildDy : sortedCurrentDyAndChildDys){

			int level = sortedCurrentDyAndChildDy.getInt("level");
			int newLevel = level + diffLevel;

			if (newLevel > MAX_CREATED_LEVEL) {
				args.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("个税项目类别层级超过限制，不允许变更操作。",
					"TaxItemTypeEdit_1", "sit-sitbs-formplugin"));
				isPass = false;
				break;
			}

			// Levels are shifted on the queried objects in memory; the loop stops at the first
			// node that breaks the limit, so earlier nodes may already be shifted.
			sortedCurrentDyAndChildDy.set("level",newLevel);

		}

		if(isPass){
			// The shifted list is published only when every node fits, under the key "allNodes".
			GlobalParam.set("allNodes",sortedCurrentDyAndChildDys);
		}
	}

	// 根据长次排序
	static class dyComparator implements java.util.Comparator<DynamicObject> {

		@Override
		public int compare(DynamicObject d1, DynamicObject d2) {
			// Depth is the number of dot-separated segments in longnumber; "01.02.03" gives 3, so
			// shallower nodes sort first.
			int d1Level = d1.getString("longnumber").split("\\.").length;
			int d2Level = d2.getString("longnumber").split("\\.").length;
			return d1Level - d2Level;
		}
	}


	/**
	 * 窗口关闭时，将当前个税项目类别返回给父窗体
	 *
	 * @param event 事件对象
	 * @see BeforeClosedEvent
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent event) {


		// 返回数据
		Map<String, Object> returnData = new HashMap<>(2);

		// 数据实体
		DynamicObject dy = this.getModel().getDataEntity();

		// 当前个税项目类别
		long id = dy.getLong("id");
		String name = dy.getString("name");

		// The id and name are returned on every close of this form, whether or not a save
		// happened.
		returnData.put("id", id);
		returnData.put("name", name);

		// 返回给父窗体
		this.getView().returnDataToParent(returnData);
	}
}
