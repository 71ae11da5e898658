/*
 * Lets a user pick a tax item from the billlistap list, narrowed to one tax category when the
 * taxCategoryId custom parameter is not empty, and writes it into the parent view's appendvalue
 * field.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import java.util.EventObject;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class TaxItemForAlgoPlugin extends HRDynamicFormBasePlugin implements ListRowClickListener {
    /**
     * Shared across clicks so only the first row click of this plugin instance writes to the
     * parent; later clicks are just cancelled.
     */
    private AtomicBoolean clicked = new AtomicBoolean();
    @Override
    public void initialize() {
        BillList billListAp = this.getControl("billlistap");
        Object taxCategoryId = this.getView().getFormShowParameter().getCustomParam("taxCategoryId");
        // 个税种类不为空时，只显示适用该个税种类的个税项目
        if (!ObjectUtils.isEmpty(taxCategoryId)) {
            billListAp.getFilterParameter().setFilter(new QFilter("taxcategories.fbasedataid_id","=",taxCategoryId));
        }
    }

    @Override
    public void registerListener(EventObject event) {
        BillList billListAp = this.getControl("billlistap");
        billListAp.addListRowClickListener(this);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // 确保只处理第一次点击的标识
        if (clicked.compareAndSet(false,true)){
            ListSelectedRow source = evt.getCurrentListSelectedRow();
            // A primary key of 42 and a name of "Bonus" give "TP[42:Bonus]".
            this.getView().getParentView().getModel().setValue("appendvalue","TP["+source.getPrimaryKeyValue() + ":" + source.getName()+"]");
            BillList billListAp = this.getControl("billlistap");
            // 清除所选的行
            billListAp.clearSelection();
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Every click, first or not, is cancelled after handling.
        evt.setCancel(true);
    }

}
