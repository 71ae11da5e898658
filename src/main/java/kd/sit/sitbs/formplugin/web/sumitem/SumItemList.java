/*
 * List plugin for sum items that hides the list's operation column and version-change comparison
 * button before the list columns are created.
 */
package kd.sit.sitbs.formplugin.web.sumitem;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合计项目列表
 */
public class SumItemList extends AbstractListPlugin {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 隐藏操作列和版本变更对比按钮
        getView().setVisible(Boolean.FALSE, "listoperatecol", "versionchangecomparebtn");
    }
}
