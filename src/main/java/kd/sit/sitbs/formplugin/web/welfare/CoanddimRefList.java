/*
 * Adapts the list of sitbs_coanddimref records and the history-version list opened from it.
 * isHisList reads the show parameters; in history mode, beforeCreateListColumns rebuilds the
 * toolbar and drops columns, and filterContainerInit replaces the filter panel. beforeDoOperation
 * cancels two operations and runs them here instead. showhisversion opens a new tab of non-current
 * versions of the selected rows. insertdata_his opens the modify page with a close callback, and
 * closedCallBack matches that callback to refresh the list.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.coandDimRef.CoandDimRefHelper;

public class CoanddimRefList extends HRDataBaseList {
	public static final String CURRENT_VERSION = "currentversion";
	/**
	 * Operation key that genModifyBtn binds to the regenerated modify button and that
	 * beforeDoOperation intercepts to run jumpToHisModify.
	 */
	private static final String OP_MODIFY = "insertdata_his";
	private static final String SHOW_HIS_VERSION = "showhisversion";

	/**
	 * Adds notOpenDefaultHyperLink=number to the customParamMap held in the page cache, creating
	 * the map when none is cached and keeping any entries already there.
	 */
	@Override
	public void initialize() {
		super.initialize();
		HRPageCache pageCache = new HRPageCache(this.getPageCache());
		Map customParamMap = pageCache.get("customParamMap", Map.class);
		if (customParamMap == null) {
			customParamMap = new HashMap(16);
		}
		customParamMap.put("notOpenDefaultHyperLink", "number");
		pageCache.put("customParamMap", customParamMap);
	}

	/**
	 * Any non-null currentversion custom parameter hides the insertdata_his button; without it the
	 * button is made visible, overriding any earlier visibility.
	 */
	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		Object customParam = this.getView().getFormShowParameter().getCustomParam("currentversion");
		if (customParam != null){
			this.getView().setVisible(Boolean.FALSE, new String[] { OP_MODIFY });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { OP_MODIFY });
		}
	}

	/**
	 * In history mode the toolbar's modify, refresh and close items are deleted and regenerated
	 * under the same keys, in that order; in normal mode only the modify item is hidden. If the
	 * toolbar control is missing the method returns early, so the columns are not trimmed.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		IFormView view = this.getView();
		boolean isHisList = this.isHisList(this.getView());
		if (isHisList) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "listoperatecol" });
			Container toolBar = view.getControl("toolbarap");
			if (toolBar == null) {
				return;
			}
			this.getView().setVisible(Boolean.FALSE, new String[] { "confirmchange", "deletehisbtn",
					"tblrefreshhis", "tblclosehis"});
			toolBar.deleteControls(new String[] { "modify", "baritemap_refresh", "tblclosehisnew" });
			List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
			this.genModifyBtn(items);
			this.genRefreshBtn(items);
			this.genCloseBtn(items);
			toolBar.addControls(items);
			this.removeOperationColumn(args);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "modify" });
		}
	}

	/**
	 * Runs only for lists opened with option=showhisversion. It replaces the common filters with
	 * one multi-select datastatus filter whose choices come from the entity's datastatus combo
	 * field. The filter preselects the three EventOperateEnums statuses below.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		String option = this.getView().getFormShowParameter().getCustomParam("option");
		if (HRStringUtils.equals(option, "showhisversion")) {
			List<FilterColumn> filterColumns = args.getCommonFilterColumns();
			filterColumns.clear();
			CommonFilterColumn filterColumn = new CommonFilterColumn();
			filterColumn.setFieldName("datastatus");
			filterColumn.setCaption(
					new LocaleString(ResManager.loadKDString("版本状态", "HisLineTimeTplListPlugin_0", "hrmp-hbp-formplugin", new Object[0])));
			ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
			List<ComboItem> combos = new ArrayList<>(10);
			List<ValueMapItem> valueMapItemList = ((ComboProp)EntityMetadataCache.getDataEntityType(parameter.getBillFormId())
					.getFields().get("datastatus")).getComboItems();
			valueMapItemList.forEach(valueMapItem -> {
				ComboItem item = new ComboItem();
				item.setCaption(valueMapItem.getName());
				item.setValue(valueMapItem.getValue());
				combos.add(item);
			});
			filterColumn.setComboItems(combos);
			List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
			defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue());
			defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue());
			defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue());
			filterColumn.setDefaultValues(defaultValues);
			filterColumn.setMulti(true);
			filterColumn.setMustInput(false);
			filterColumn.setCustom(true);
			filterColumns.add(filterColumn);
			if (Objects.nonNull(this.getPageCache().get("customfilter"))) {
				this.getPageCache().remove("customfilter");
			}
		}
	}

	/**
	 * Both intercepted keys are cancelled before the standard operation runs. Any other key passes
	 * through with only the superclass handling. Example: clicking the regenerated modify button,
	 * bound to insertdata_his, ends in jumpToHisModify.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
		String operateKey = op.getOperateKey();
		if (OP_MODIFY.equals(operateKey)) {
			args.setCancel(true);
			this.jumpToHisModify();
		} else if (HRStringUtils.equals("showhisversion", operateKey)) {
			args.setCancel(true);
			this.showHisVersion();
		}
	}

	/**
	 * Every hyperlink click is cancelled. Only the number field then opens a page:
	 * CoandDimRefHelper's view page for the focused row's primary key, so links on other fields
	 * open nothing.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);
		String fieldName = args.getFieldName();
		if (HRStringUtils.equals(fieldName, "number")) {
			FormShowParameter formShowParameter = CoandDimRefHelper.openViewPage(getFocusRowPkId(), null);
			getView().showForm(formShowParameter);
		}
	}

	/**
	 * The action id matches the CloseCallBack set in jumpToHisModify, so closing the modify page
	 * refreshes this list.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("sitbs_coanddimref".equals(actionId)) {
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Opens a main tab listing sitbs_coanddimref rows with iscurrentversion '0'. With a selection,
	 * the list is narrowed to boid in the selected primary keys, e.g. rows 1001 and 1002 give boid
	 * in (1001, 1002). With no selection the boid filter is skipped and non-current versions of
	 * every record are listed.
	 */
	private void showHisVersion() {
		ListSelectedRowCollection listSelectedData = ((ListView)this.getView()).getSelectedRows();
		List<Long> coandDimRefIds = new ArrayList<>(listSelectedData.size());

		for(ListSelectedRow listSelectedDatum : listSelectedData){
			coandDimRefIds.add((Long)listSelectedDatum.getPrimaryKeyValue());
		}

		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("sitbs_coanddimref");
		showParameter.setFormId("bos_list");
		showParameter.setCaption(ResManager.loadKDString("参保单位关联参保标准版本", "CoanddimRefList_4", "sit-sitbs-formplugin"));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (coandDimRefIds.size() > 0) {
			QFilter boIdFilter = new QFilter("boid", "in", coandDimRefIds);
			showParameter.getListFilterParameter().getQFilters().add(boIdFilter);
		}

		QFilter notCurrentFilter = new QFilter("iscurrentversion", "=", '0');
		showParameter.getListFilterParameter().getQFilters().add(notCurrentFilter);
		// option=showhisversion is the value isHisList and filterContainerInit test to switch a
		// list into history mode.
		showParameter.setCustomParam("option", "showhisversion");
		showParameter.setCustomParam("notOpenDefaultHyperLink", "number");
		this.getView().showForm(showParameter);
	}

	private void jumpToHisModify() {
		// Permission is checked first. Then exactly one selected row is required, and it is
		// reloaded so a row deleted since the list loaded is reported instead of opened.
		if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
				"17/+7RIW4SCJ", "sitbs_coanddimref", "4715a0df000000ac")) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户不具有参保单位-参保标准关联关系的修改权限，请联系管理员。",
					"WelfarePayerEdit_4", "sit-sitbs-formplugin"));
		} else {
			IListView listview = (IListView)this.getView();
			ListSelectedRowCollection selectIds = listview.getSelectedRows();
			// Only one row at a time can be modified. No selection and batch selection are
			// rejected before any lookup.
			if (selectIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
						"CoanddimRefList_6", "sit-sitbs-formplugin"));
				return;
			}
			if (selectIds.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据。",
						"CoanddimRefList_5", "sit-sitbs-formplugin"));
				return;
			}

			Object pkId = selectIds.getPrimaryKeyValues()[0];
			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
			DynamicObject coandDimRef = hrBaseServiceHelper.queryOne("id, boid, datastatus", pkId);
			if (coandDimRef == null) {
				listview.showTipNotification(
						ResManager.loadKDString("您选择的数据可能被删除！", "CoanddimRefList_3", "sit-sitbs-formplugin"));
				return;
			}

			// A boid of 0 sends the row's own primary key as boid. Example: row 1001 with boid 0
			// sends boid 1001; row 2002 with boid 1001 sends boid 1001 and currentDataId 2002.
			long boid = coandDimRef.getLong("boid");
			Map<String, Object> customParamMap = new HashMap<>(16);
			if (boid == 0L) {
				customParamMap.put("boid", pkId);
			} else {
				customParamMap.put("boid", boid);
			}

			customParamMap.put("currentDataId", pkId);
			FormShowParameter parameter = CoandDimRefHelper.openModifyPage(customParamMap);
			// This action id must equal the one checked in closedCallBack, or the list is not
			// refreshed after the page closes.
			parameter.setCloseCallBack(new CloseCallBack(this, "sitbs_coanddimref"));
			this.getView().showForm(parameter);
		}
	}

	private void genCloseBtn(List<Map<String, Object>> items) {
		BarItemAp closeBtn = new BarItemAp();
		closeBtn.setKey("tblclosehisnew");
		closeBtn.setName(
				new LocaleString(ResManager.loadKDString("退出", "CoanddimRefList_0", "sit-sitbs-formplugin")));
		closeBtn.setOperationKey("close");
		items.add(closeBtn.createControl());
	}

	private void genRefreshBtn(List<Map<String, Object>> items) {
		BarItemAp refreshBtn = new BarItemAp();
		refreshBtn.setKey("baritemap_refresh");
		refreshBtn.setName(
				new LocaleString(ResManager.loadKDString("刷新", "CoanddimRefList_1", "sit-sitbs-formplugin")));
		refreshBtn.setOperationKey("refresh");
		items.add(refreshBtn.createControl());
	}

	/**
	 * Binding OP_MODIFY routes the click through beforeDoOperation to jumpToHisModify instead of a
	 * standard operation.
	 */
	private void genModifyBtn(List<Map<String, Object>> items) {
		BarItemAp modifyBtn = new BarItemAp();
		modifyBtn.setKey("modify");
		modifyBtn.setName(
				new LocaleString(ResManager.loadKDString("变更", "CoanddimRefList_2", "sit-sitbs-formplugin")));
		modifyBtn.setOperationKey(OP_MODIFY);
		items.add(modifyBtn.createControl());
	}

	/**
	 * True when the hisinfolist parameter holds the string hisinfolist, or when option is
	 * showhisversion as set by showHisVersion.
	 */
	private boolean isHisList(IFormView view) {
		Map<String, Object> params = view.getFormShowParameter().getCustomParams();
		return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"));
	}

	/**
	 * Iterator.remove lets columns be dropped while walking the list. The operation, enable and
	 * name columns are removed wherever they appear.
	 */
	private void removeOperationColumn(BeforeCreateListColumnsArgs args) {
		List<IListColumn> columnList = args.getListColumns();
		Iterator<IListColumn> iterator = columnList.iterator();

		while(iterator.hasNext()) {
			IListColumn next = iterator.next();
			String listFieldKey = next.getListFieldKey();
			if ("listoperatecol".equals(listFieldKey) 
					|| "enable".equals(listFieldKey) 
					|| HRStringUtils.equals("name", listFieldKey)) {
				iterator.remove();
			}
		}
	}
}
