/*
 * List page for tax data grades that hides the insertdatabtn button before list columns are built
 * and the versionchangecomparebtn button once data is bound.
 */
package kd.sit.sitbs.formplugin.web.datagrade;

import java.util.EventObject;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表界面
 *
 */
public class TaxDataGradeList extends AbstractListPlugin {

    /**
     * 在创建列表操作列之前。
     * 将操作栏上的按钮设置不可见
     * @param args BeforeCreateListColumnsArgs
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args)
    {
        this.getView().setVisible(Boolean.FALSE, new String[] {"insertdatabtn"});
    }

    /**
     * 在列表数据绑定完成后。
     * 将操作栏上的按钮设置不可见
     * @param event 事件对象
     */
    @Override
    public void afterBindData(EventObject event)
    {
        super.afterBindData(event);
        // This runs after the base class binding, on each data bind of the list.
        this.getView().setVisible(Boolean.FALSE, new String[] {"versionchangecomparebtn"});
    }
}
