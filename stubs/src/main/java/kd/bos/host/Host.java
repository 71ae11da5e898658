// Stand-in of the host platform (kd.bos), not the real thing: the facade for a caller who plays the user.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Opens forms as the host does (layout, plugins, events in the host's order) and acts as the user on
 * them. What the user sees is read from the returned views.
 */
public final class Host {
    private static String lastCancelMessage;

    private Host() {
    }

    /** Opens a list of the entity. */
    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) open(p);
    }

    /** Opens the edit form of a record by pk, or a new record when pk is null. */
    public static BillView openEdit(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        return (BillView) open(p);
    }

    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    /** The cancel message of the last open that a plugin cancelled. */
    public static String getLastCancelMessage() {
        return lastCancelMessage;
    }

    /** Opens the form of the parameter as a child of parent (or alone); null if a plugin cancelled it. */
    public static FormView open(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        Layout layout = Layouts.get(list ? ((ListShowParameter) p).getBillFormId() : p.getFormId());
        FormView view = list ? new ListView((ListShowParameter) p, layout, parent) : new BillView(p, layout, parent);
        for (String cls : layout.plugins(list)) {
            view.getPlugins().add((IFormPlugin) Layouts.instance(cls, new String[0]));
        }
        view.fire(pl -> pl.setView(view));
        view.fire(IFormPlugin::initialize);
        EventObject e = new EventObject(view);
        view.fire(pl -> pl.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        view.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            lastCancelMessage = pre.getCancelMessage();
            return null;
        }
        if (list) {
            AbstractListView lv = (AbstractListView) view;
            for (String key : layout.listColumns()) {
                lv.getColumns().add(new ListColumn(key));
            }
            BeforeCreateListColumnsArgs cols = new BeforeCreateListColumnsArgs(view, lv.getColumns());
            listFire(view, pl -> pl.beforeCreateListColumns(cols));
            for (String key : layout.filterColumns()) {
                CommonFilterColumn c = new CommonFilterColumn();
                c.setFieldName(key);
                lv.getFilterColumns().add(c);
            }
            FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(view, lv.getFilterColumns()));
            listFire(view, pl -> pl.filterContainerInit(init));
            lv.refresh();
        } else {
            Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
            if (pk != null) {
                view.getModel().load(pk);
                view.fire(pl -> pl.afterLoadData(e));
            } else {
                BizDataEventArgs data = new BizDataEventArgs(view);
                view.fire(pl -> pl.createNewData(data));
                if (data.getDataEntity() != null) {
                    view.getModel().setDataEntity((DynamicObject) data.getDataEntity());
                }
                view.fire(pl -> pl.afterCreateNewData(e));
            }
        }
        view.fire(pl -> pl.beforeBindData(e));
        view.fire(pl -> pl.afterBindData(e));
        return view;
    }

    private static void listFire(FormView view, java.util.function.Consumer<IListPlugin> event) {
        view.fire(pl -> {
            if (pl instanceof IListPlugin) {
                event.accept((IListPlugin) pl);
            }
        });
    }

    /** Clicks a button or other control. */
    public static void click(FormView view, String key) {
        Control c = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        }
    }

    /** Clicks an item of a toolbar; an item bound to an operation runs it afterwards. */
    public static void itemClick(FormView view, String toolbarKey, String itemKey, String operationKey) {
        Control c = view.getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(c.getItemClickListeners())) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : new ArrayList<>(c.getItemClickListeners())) {
            l.itemClick(new ItemClickEvent(c, itemKey, operationKey));
        }
        if (operationKey != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** Answers the open message box (OK of an OK/Cancel box is Yes). */
    public static void answer(FormView view, MessageBoxResult result) {
        Object[] box = view.getMessageBox();
        if (box == null) {
            throw new IllegalStateException("no message box is open");
        }
        view.clearMessageBox();
        ConfirmCallBackListener listener = (ConfirmCallBackListener) box[2];
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener == null ? null : listener.getCallBackId(), result);
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            view.fire(p -> p.confirmCallBack(e));
        }
    }

    /** Opens the lookup (F7) of a reference field; the event holds the lookup's parameter and filters. */
    public static BeforeF7SelectEvent f7(FormView view, String fieldKey, int row) {
        IDataEntityProperty prop = view.getModel().getProperty(fieldKey);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null);
        lookup.setLookUp(true);
        BasedataEdit edit = view.getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, prop, lookup);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        return e;
    }

    /** The rows a lookup offers after its listeners ran. */
    public static List<DynamicObject> lookupRows(BeforeF7SelectEvent e) {
        ListShowParameter lookup = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        return Store.query(lookup.getBillFormId(), filters.toArray(new QFilter[0]));
    }

    /** Clicks the hyperlink of a field in the row of the pk. */
    public static HyperLinkClickArgs hyperLink(AbstractListView view, String fieldName, Object pk) {
        view.select(pk);
        BillList list = view.getControl("billlistap");
        int row = 0;
        for (int i = 0; i < view.getRows().size(); i++) {
            if (Store.same(view.getRows().get(i).getPkValue(), pk)) {
                row = i;
            }
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, row));
        listFire(view, pl -> pl.billListHyperLinkClick(args));
        return args;
    }

    /** Picks values in a filter column of the list's filter panel; the list shows its rows again. */
    public static void filter(AbstractListView view, String fieldName, Object... values) {
        for (FilterColumn c : view.getFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                c.setDefaultValues(values);
            }
        }
        view.refresh();
    }

    /** Opens the lookup of a filter column; the filters its plugins set. */
    public static List<QFilter> filterColumnLookup(AbstractListView view, String fieldName) {
        SetFilterEvent e = new SetFilterEvent(view, fieldName, new ArrayList<>());
        listFire(view, pl -> pl.filterColumnSetFilter(e));
        return e.getQFilters();
    }

    /** The list columns whose fixed flag is set. */
    public static List<String> fixedColumns(AbstractListView view) {
        List<String> keys = new ArrayList<>();
        for (IListColumn c : view.getColumns()) {
            if (c.isFixed()) {
                keys.add(c.getListFieldKey());
            }
        }
        return keys;
    }
}
