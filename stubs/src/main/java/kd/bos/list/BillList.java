// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The grid of a list form. */
public class BillList extends Control {
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : selection;
    }

    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();

    /** The filters a bill list placed on a form that is no list shows its rows by. */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public java.util.List<kd.bos.list.events.ListRowClickListener> getListRowClickListeners() {
        return rowClickListeners;
    }

    public void clearSelection() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).clearSelection();
        }
        selection.clear();
    }

    /** The user marks rows (by pk) of a bill list placed on a form that is no list. */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            selection.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
    }

    /** The entity listed: a list's bill form, else the form layout's "billListEntity". */
    public String getEntityId() {
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId()
                : ((kd.bos.mvc.form.FormView) getView()).getLayout().getJson().getString("billListEntity");
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }

    /** The filters the list shows its rows by now. */
    public ListFilterParameter generalFilterParameter() {
        return new ListFilterParameter(((kd.bos.mvc.list.AbstractListView) getView()).currentFilters(), null);
    }

    /** The count of the rows the list shows under its filters. */
    public int queryBillDataCount() {
        return ((kd.bos.mvc.list.AbstractListView) getView()).getRows().size();
    }

    private kd.bos.orm.query.QFilter specialDataPermQFilter;
    private java.util.List<kd.bos.orm.query.QFilter> dataPermQFilters;
    private kd.bos.permission.api.FieldControlRules fieldControlRules;

    public void setSpecialDataPermQFilter(kd.bos.orm.query.QFilter filter) {
        specialDataPermQFilter = filter;
    }

    public void setDataPermQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        dataPermQFilters = filters;
    }

    public void setFieldControlRules(kd.bos.permission.api.FieldControlRules rules) {
        fieldControlRules = rules;
    }
}
