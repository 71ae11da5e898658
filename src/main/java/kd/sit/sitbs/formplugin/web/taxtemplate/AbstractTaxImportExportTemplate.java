/*
 * Base class for import and export template forms that move through a tab control "tabap" step by
 * step. The fixed map links page numbers 1 to 4 to tab keys. The current page number is kept in
 * the model field "curpage", and the previous and next page helpers move it by one. A move outside
 * the mapped range is ignored.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.form.container.Tab;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 *  导入导出模板界面表单插件,抽象类
 *
 */
public abstract class AbstractTaxImportExportTemplate extends HRDataBaseEdit {
	
	/**
	 *  页面集合  
	 */
	private static final Map<Integer, String> pageMap = Maps.newHashMapWithExpectedSize(6);

	static {
		// The static map is filled once and only read afterward; its size sets the highest page
		// number toPage accepts.
		pageMap.put(1, "pageone");
		pageMap.put(2, "pagetwo");
		pageMap.put(3, "pagethree");
		pageMap.put(4, "pagefour");
	}

	/**
	 * 显示页面
	 */
	protected void showPage(int toPage) {

		String tabKey = pageMap.get(toPage);

		Tab tab = this.getControl("tabap");

		// An unmapped page number or a missing tab control does nothing, so curpage is only
		// written after a tab has been activated.
		if (StringUtils.isNotBlank(tabKey) && null != tab) {
			tab.activeTab(tabKey);

			this.getModel().setValue("curpage", new BigDecimal(String.valueOf(toPage)));
		}
	}

	/**
	 * 跳转到页面
	 */
	private void toPage(int page) {

		int minPage = 1;
		int maxPage = pageMap.size();

		// Out-of-range moves are dropped silently; for example, going to the previous page from
		// page 1 asks for page 0 and leaves the form where it was.
		if (page <= maxPage && page >= minPage) {
			showPage(page);
		}
	}

	/**
	 * 跳转到上一页面
	 */
	protected void toLastPage(){
		int curPage = this.getModel().getDataEntity().getInt("curpage");

		toPage(curPage -1);
	}

	/**
	 * 跳转到下一页面
	 */
	protected void toNextPage(){
		int curPage = this.getModel().getDataEntity().getInt("curpage");

		// 转到指定页面
		toPage(curPage + 1);
	}

	/**
	 * 获取当前 tab页
	 */
	protected String getCurrentTab() {

		Tab tab = this.getControl("tabap");

		return tab.getCurrentTab();
	}

}
