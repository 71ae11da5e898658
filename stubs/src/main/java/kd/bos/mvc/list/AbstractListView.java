// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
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
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private TreeListView treeListView;
    private final java.util.Map<Object, java.util.Map<String, Object>> formatValues = new java.util.HashMap<>();

    protected AbstractListView(ListShowParameter parameter, Layout layout, FormView parentView) {
        super(parameter, layout, parentView);
        // a base-data list keeps the org it works in (the request's org) for the records it opens
        if (kd.bos.host.Layouts.type(parameter.getBillFormId()) instanceof kd.bos.entity.BasedataEntityType) {
            String org = String.valueOf(kd.bos.context.RequestContext.get().getOrgId());
            getPageCache().put("createOrg", org);
            getPageCache().put("useOrg", org);
        }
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

    /** The columns of the filter schemes, after the plugins' filterContainerInit. */
    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    private String filterOrderBy;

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
            // a blank default value means nothing chosen
            Object[] values = c.getDefaultValues() == null ? null
                    : java.util.Arrays.stream(c.getDefaultValues()).filter(v -> v != null && !"".equals(v)).toArray();
            if (values != null && values.length > 0) {
                String field = c.getFieldName();
                if (c instanceof CommonFilterColumn && !((CommonFilterColumn) c).getComboItems().isEmpty()
                        && field.endsWith(".name")) {
                    field = field.substring(0, field.length() - 5) + ".id";
                }
                filters.add(new QFilter(field, "in", values));
            }
        }
        if (treeListView != null) {
            treeListView.getNodeFilters().forEach(f -> filters.add(f.copy()));
        }
        SetFilterEvent e = new SetFilterEvent(this, null, filters);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(e);
            }
        });
        filterOrderBy = e.getOrderBy();
        return filters;
    }

    public void refresh() {
        rows = Store.query(getBillFormId(), currentFilters().toArray(new QFilter[0]));
        // the order a plugin set in setFilter wins over the parameter's
        Store.sort(rows, filterOrderBy != null ? filterOrderBy
                : ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getOrderBy());
        packagePage();
    }

    /** The page goes through the plugins' data provider, then each cell through packageData. */
    private void packagePage() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.rows = rows;
        rows = new ArrayList<>(provider.getData(0, rows.size()));
        formatValues.clear();
        kd.bos.entity.datamodel.events.BeforePackageDataEvent page = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(
                this, new kd.bos.dataentity.entity.DynamicObjectCollection(null, null, rows));
        fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforePackageData(page);
            }
        });
        for (DynamicObject row : rows) {
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(key), row, row.get(key));
                fire(p -> {
                    if (p instanceof IListPlugin) {
                        ((IListPlugin) p).packageData(e);
                    }
                });
                formatValues.computeIfAbsent(row.getPkValue(), k -> new java.util.HashMap<>()).put(key, e.getFormatValue());
            }
        }
    }

    /** The value a cell of the shown page displays, after packageData. */
    public Object getFormatValue(Object pk, String fieldKey) {
        for (java.util.Map.Entry<Object, java.util.Map<String, Object>> e : formatValues.entrySet()) {
            if (Store.same(e.getKey(), pk)) {
                return e.getValue().get(fieldKey);
            }
        }
        return null;
    }

    /** The tree of the list, made on first use; its control is "treeview". */
    public TreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = new TreeListView(this);
        }
        return treeListView;
    }

    public kd.bos.entity.datamodel.IDataModel getListModel() {
        return getModel();
    }

    /** Opens the form of a record from the list, after the plugins' beforeShowBill. */
    public void showBill(kd.bos.bill.BillShowParameter p) {
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        fire(pl -> {
            if (pl instanceof IListPlugin) {
                ((IListPlugin) pl).beforeShowBill(e);
            }
        });
        showForm(p);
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
