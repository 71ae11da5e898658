// Stand-in of the host platform (kd.bos), not the real thing: what each operation type does to the store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

/**
 * The effect of an operation by its type: save, submit, audit, unsubmit, unaudit, enable, disable
 * and delete on the store (a list acts on its selected rows, an edit form on its record); refresh,
 * new and close on the view. Other types do nothing and succeed. Before the store is touched, the
 * operation plugins that the entity's layout names for the operation key ("opPlugins": key to class
 * names) get the operation's option and its data.
 */
public final class Operations {
    private Operations() {
    }

    /** Adds a row to the form's first entry grid, or deletes or moves one place the rows marked in its entry grids. */
    private static void entryOperation(FormView view, String type) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp
                    && view.getControl(p.getName()) instanceof kd.bos.form.control.EntryGrid) {
                if ("newentry".equals(type)) {
                    view.getModel().createNewEntryRow(p.getName());
                    return;
                }
                int[] rows = ((kd.bos.form.control.EntryGrid) view.getControl(p.getName())).getSelectRows();
                if (rows.length == 0) {
                    continue;
                }
                if ("deleteentry".equals(type)) {
                    view.getModel().deleteEntryRows(p.getName(), rows);
                } else if ("moveentryup".equals(type)) {
                    view.getModel().moveEntryRowsUp(p.getName(), rows);
                } else {
                    view.getModel().moveEntryRowsDown(p.getName(), rows);
                }
            }
        }
    }

    public static OperationResult execute(FormView view, FormOperate op) {
        OperationResult result = new OperationResult();
        String type = op.getType();
        boolean list = view instanceof AbstractListView;
        switch (type) {
            case "refresh":
                if (list) {
                    ((AbstractListView) view).refresh();
                } else if (view.getModel().getDataEntity().getPkValue() != null) {
                    view.getModel().load(view.getModel().getDataEntity().getPkValue());
                }
                return result;
            case "close":
                view.close();
                return result;
            case "newentry":
            case "deleteentry":
            case "moveentryup":
            case "moveentrydown":
                entryOperation(view, type);
                return result;
            case "new":
                if (list) {
                    BaseShowParameter p = new BaseShowParameter();
                    p.setFormId(((AbstractListView) view).getBillFormId());
                    p.setStatus(OperationStatus.ADDNEW);
                    ((AbstractListView) view).showBill(p);
                }
                return result;
            case "importdata":
                if (list) {
                    // the host's import start form, with the import plugin that the entity's layout registers
                    String bill = ((AbstractListView) view).getBillFormId();
                    kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
                    p.setFormId("bos_importstart");
                    p.setCustomParam("BillFormId", bill);
                    p.setCustomParam("ImportPlugin", Layouts.get(bill).getJson().getString("importPlugin"));
                    view.showForm(p);
                }
                return result;
            case "copy":
                if (list && !op.getListSelectedData().isEmpty()) {
                    BaseShowParameter p = new BaseShowParameter();
                    p.setFormId(((AbstractListView) view).getBillFormId());
                    p.setPkId(op.getListSelectedData().get(0).getPrimaryKeyValue());
                    p.setStatus(OperationStatus.ADDNEW);
                    ((AbstractListView) view).showBill(p);
                }
                return result;
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "enable":
            case "disable":
            case "delete":
                break;
            default:
                return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        String entity = list ? ((AbstractListView) view).getBillFormId() : view.getEntityId();
        if (list) {
            for (ListSelectedRow row : op.getListSelectedData()) {
                DynamicObject obj = Store.load(entity, row.getPrimaryKeyValue());
                if (obj != null) {
                    targets.add(obj);
                }
            }
        } else {
            targets.add(view.getModel().getDataEntity());
        }
        runPlugins(entity, op, targets);
        for (DynamicObject obj : targets) {
            if ("delete".equals(type)) {
                Store.delete(entity, java.util.Collections.singletonList(obj.getPkValue()));
            } else {
                apply(obj, type);
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (list) {
            ((AbstractListView) view).refresh();
        } else {
            view.getModel().setDataChanged(false);
        }
        return result;
    }

    private static void runPlugins(String entity, FormOperate op, List<DynamicObject> targets) {
        com.alibaba.fastjson.JSONObject named = Layouts.get(entity).getJson().getJSONObject("opPlugins");
        if (named == null || named.getJSONArray(op.getOperateKey()) == null) {
            return;
        }
        for (Object cls : named.getJSONArray(op.getOperateKey())) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Layouts.instance(cls.toString(), new String[0]);
            plugin.setOption(op.getOption());
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(targets.toArray(new DynamicObject[0])));
        }
    }

    public static void apply(DynamicObject obj, String type) {
        // the first version of history-versioned data gets its first date, as the host's history save does
        if (("save".equals(type) || "submit".equals(type)) && obj.getDataEntityType().getProperty("firstbsed") != null
                && obj.get("firstbsed") == null) {
            obj.set("firstbsed", obj.get("bsed"));
        }
        switch (type) {
            case "save":
                if (obj.get("status") == null) {
                    obj.set("status", "A");
                }
                break;
            case "submit":
                obj.set("status", "B");
                break;
            case "audit":
                obj.set("status", "C");
                break;
            case "unsubmit":
            case "unaudit":
                obj.set("status", "A");
                break;
            case "enable":
                obj.set("enable", "1");
                break;
            case "disable":
                obj.set("enable", "0");
                break;
            default:
                break;
        }
    }
}
