/*
 * Backs a dialog for picking an enabled tax template and returning its id to the calling form. The
 * filter comes from the caller's custom parameters: the "scene" value is always applied, and the
 * tax category only when it is given. selectTemplate runs before binding. It sets up the count tip
 * bar or a message label, and it preselects the template when exactly one matches. The F7 picker
 * uses the same filter as that preselection, so the preselected template is always one the user
 * could pick by hand. OK returns the chosen id and closes the dialog, and Cancel closes it without
 * returning anything.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 模板选择使用表单插件
 */
public class ExportTemplateUsingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);

		// These keys must match the switch in click, or the buttons do nothing.
		this.addClickListeners(new String[]{"btnok", "btncancel"});

		BasedataEdit taxTemplate = this.getView().getControl("taxtemplate");
		taxTemplate.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		selectTemplate();
	}

	/**
	 * 按钮点击事件
	 *
	 * @param evt 事件对象
	 *            <p>
	 *            浏览器端事件
	 *            <ul>
	 *            <li>{@link kd.bos.form.control.Button}</li>
	 *            <li>{@link kd.bos.form.control.HyperLink}</li>
	 *            </ul>
	 *            </p>
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String key = ((Control) evt.getSource()).getKey();
		switch (key) {

			case "btnok":
				clickOk();
				break;
			case "btncancel":
				clickCancel();
				break;
			default:
				break;
		}
	}

	/**
	 * F7单据属性过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {

		// The field is chosen by property name rather than by control key; only the template field
		// gets a filter.
		String fieldKey = arg.getProperty().getName();

		if ("taxtemplate".equals(fieldKey)) {

			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();

			Object taxCategory = formShowParameter.getCustomParam("taxcategory");
			String scene = formShowParameter.getCustomParam("scene");

			QFilter qFilter = new QFilter("enable", "=", "1");

			if (null != taxCategory) {
				qFilter.and("taxcategory", "=", taxCategory);
			}
			// Scene is added even when the caller passed none, so the filter then compares scene
			// with null.
			qFilter.and("scene", "=", scene);

			param.getListFilterParameter().setFilter(qFilter);
		}

	}

	private void selectTemplate() {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		Object count = formShowParameter.getCustomParam("count");
		String msg = formShowParameter.getCustomParam("msg");

		String countTipsFlag = formShowParameter.getCustomParam("countTipsFlag");// 是否需要显示提示条的标志

		// The tip bar's visibility is set only when no message came and a count did; countTipsFlag
		// is turned into a boolean through YesOrNoEnum.
		if (StringUtils.isEmpty(msg) && null != count) {
			this.getView().setVisible(YesOrNoEnum.toBoolean(countTipsFlag), "tipflex");
		}

		// A message that is not empty replaces the label text, whether or not a count was passed.
		if (!StringUtils.isEmpty(msg)) {
			Label label = this.getView().getControl("counttips");
			label.setText(msg);
		}

		Object taxCategory = formShowParameter.getCustomParam("taxcategory");
		String scene = formShowParameter.getCustomParam("scene");

		String selectProperties = "id";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");

		// This filter must match the one in beforeF7Select, so the preselected template is one the
		// user could also pick.
		QFilter qFilter = new QFilter("enable", "=", "1");

		if (null != taxCategory) {
			qFilter.and("taxcategory", "=", taxCategory);
		}
		qFilter.and("scene", "=", scene);

		QFilter[] qFilters = new QFilter[]{qFilter};
		DynamicObject[] templateArray = helper.query(selectProperties, qFilters);

		// 只有一个可用模板时自动选中
		if (templateArray.length == 1) {
			this.getModel().setValue("taxtemplate", templateArray[0].get("id"));
		}

	}

	private void clickCancel() {
		this.getView().close();
	}

	private void clickOk() {

		Object id = this.getModel().getDataEntity().get("taxtemplate.id");

		// Without a template the dialog stays open and only shows a tip.
		if (null == id) {
			getView().showTipNotification(ResManager.loadKDString("请选择模板", "ExportTemplateUsingPlugin_0", "sit-sitbs-formplugin"));
			return;
		}
		// The data goes to the parent first and the dialog closes after, so the parent receives
		// the id on close.
		getView().returnDataToParent(id);
		getView().close();
	}


}
