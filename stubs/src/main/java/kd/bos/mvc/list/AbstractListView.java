// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Layout;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * An open list: the rows of its entity in the store under the show parameter's filters, the filter
 * panel's chosen values and the filters its plugins set; its columns and the user's selection.
 */
public abstract class AbstractListView extends FormView implements IListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private Object focusRowPkId;

    protected AbstractListView(ListShowParameter parameter, Layout layout, FormView parentView) {
        super(parameter, layout, parentView);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The filters the list shows its rows by: parameter, filter panel, then the plugins' setFilter. */
    public List<QFilter> currentFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters()) {
            filters.add(f.copy());
        }
        for (FilterColumn c : filterColumns) {
            Object[] values = c.getDefaultValues();
            if (values != null && values.length > 0) {
                String field = c.getFieldName();
                if (c instanceof CommonFilterColumn && !((CommonFilterColumn) c).getComboItems().isEmpty()
                        && field.endsWith(".name")) {
                    field = field.substring(0, field.length() - 5) + ".id";
                }
                filters.add(new QFilter(field, "in", values));
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, null, filters);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(e);
            }
        });
        return filters;
    }

    public void refresh() {
        rows = Store.query(getBillFormId(), currentFilters().toArray(new QFilter[0]));
        Store.sort(rows, ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getOrderBy());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    /** The user marks these rows (by pk); the first becomes the focused row. */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject r : rows) {
                if (Store.same(r.getPkValue(), pk)) {
                    row.setNumber(r.getString("number"));
                    row.setName(r.getString("name"));
                    row.setRowKey(rows.indexOf(r));
                }
            }
            selection.add(row);
        }
        focusRowPkId = pks.length > 0 ? pks[0] : null;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selection.isEmpty() ? null : selection.get(0);
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void clearSelection() {
        selection.clear();
        focusRowPkId = null;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }
}
