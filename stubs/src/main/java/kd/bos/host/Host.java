// Stand-in of the host platform (kd.bos), not the real thing: the facade for a caller who plays the user.
package kd.bos.host;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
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
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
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
    private static ImportContext lastImport;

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

    private static FormView portal;

    /**
     * The host's home page of an app (page id: the app id and the main page's id), inside the host's
     * main page, made when first needed; a list opened in the app sits in it, as a tab of "_submaintab_".
     */
    private static FormView appHome(String app) {
        if (portal == null) {
            FormShowParameter main = new FormShowParameter();
            main.setFormId("bos_portal");
            portal = new FormView(main, new Layout("bos_portal", null), null);
        }
        FormView home = FormView.page(app + portal.getPageId());
        if (home == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_apphome");
            p.setPageId(app + portal.getPageId());
            home = new FormView(p, new Layout("bos_apphome",
                    com.alibaba.fastjson.JSON.parseObject("{\"controls\": {\"_submaintab_\": \"Tab\"}}")), portal);
        }
        return home;
    }

    /** The cancel message of the last open that a plugin cancelled. */
    public static String getLastCancelMessage() {
        return lastCancelMessage;
    }

    /** Opens the form of the parameter as a child of parent (or alone); null if a plugin cancelled it. */
    public static FormView open(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        String app = p.getCheckRightAppId() != null ? p.getCheckRightAppId() : p.getAppId();
        if (list && parent == null && app != null) {
            parent = appHome(app);
        }
        // a list opened with a list form of its own (a layout with "entity") runs that form's plugins
        boolean ownListForm = list && p.getFormId() != null && Layouts.exists(p.getFormId());
        Layout layout = Layouts.get(list && !ownListForm ? ((ListShowParameter) p).getBillFormId() : p.getFormId());
        FormView view = list ? new ListView((ListShowParameter) p, layout, parent) : new BillView(p, layout, parent);
        List<String> classes = new ArrayList<>(layout.plugins(list));
        classes.addAll(p.getCustPlugins());
        for (String cls : classes) {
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
            if (parent != null) {
                parent.getNotifications().addAll(view.getNotifications());
            }
            return null;
        }
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
        view.fire(pl -> pl.loadCustomControlMetas(metas));
        view.getCustomControlMetas().addAll(metas.getItems());
        if (!list) {
            kd.bos.entity.datamodel.events.GetEntityTypeEventArgs types =
                    new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(view.getModel().getDataEntityType());
            view.fire(pl -> pl.getEntityType(types));
            if (types.getNewEntityType() != null) {
                view.getModel().setDataEntityType(types.getNewEntityType());
            }
        }
        if (list) {
            AbstractListView lv = (AbstractListView) view;
            for (String key : layout.listColumns()) {
                lv.getColumns().add("listoperatecol".equals(key) ? new kd.bos.list.ListOperationColumn(key) : new ListColumn(key));
            }
            BeforeCreateListColumnsArgs cols = new BeforeCreateListColumnsArgs(view, lv.getColumns());
            listFire(view, pl -> pl.beforeCreateListColumns(cols));
            for (String key : layout.filterColumns()) {
                CommonFilterColumn c = new CommonFilterColumn();
                c.setFieldName(key);
                lv.getFilterColumns().add(c);
            }
            FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(view, lv.getFilterColumns()));
            for (String key : layout.schemeFilterColumns()) {
                init.getFilterContainerInitEvent().getSchemeFilterColumns().add(new kd.bos.filter.SchemeFilterColumn(key));
            }
            listFire(view, pl -> pl.filterContainerInit(init));
            if (view.getControl("filtercontainerap") instanceof FilterContainer) {
                FilterContainer panel = view.getControl("filtercontainerap");
                panel.getFilterContainerInitListeners().forEach(l -> l.filterContainerInit(init.getFilterContainerInitEvent()));
            }
            lv.getSchemeFilterColumns().addAll(init.getFilterContainerInitEvent().getSchemeFilterColumns());
            lv.refresh();
        } else {
            Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
            if (pk != null) {
                view.getModel().load(pk);
                view.getModel().setDataLoaded(true);
                if (p.getStatus() == kd.bos.bill.OperationStatus.ADDNEW) {
                    view.getModel().getDataEntity().set("id", null);
                }
                view.fire(pl -> pl.afterLoadData(e));
            } else {
                BizDataEventArgs data = new BizDataEventArgs(view);
                view.fire(pl -> pl.createNewData(data));
                if (data.getDataEntity() != null) {
                    view.getModel().setDataEntity((DynamicObject) data.getDataEntity());
                }
                view.getModel().setDataLoaded(true);
                treeNodeDefault(view, parent);
                view.fire(pl -> pl.afterCreateNewData(e));
            }
        }
        view.bindData();
        return view;
    }

    /** A new record of a tree list's entity takes the list's current node (not the root) in the layout's "treeField". */
    private static void treeNodeDefault(FormView view, FormView parent) {
        String field = parent instanceof AbstractListView ? parent.getLayout().getJson().getString("treeField") : null;
        if (field == null || !view.getEntityId().equals(((AbstractListView) parent).getBillFormId())) {
            return;
        }
        kd.bos.entity.tree.TreeNode root = ((AbstractListView) parent).getTreeListView().getTreeModel().getRoot();
        Object node = ((AbstractListView) parent).getTreeListView().getTreeModel().getCurrentNodeId();
        if (node != null && root != null && !node.equals(root.getId())) {
            view.getModel().getDataEntity().set(field, node);
        }
    }

    private static void listFire(FormView view, java.util.function.Consumer<IListPlugin> event) {
        view.fire(pl -> {
            if (pl instanceof IListPlugin) {
                event.accept((IListPlugin) pl);
            }
        });
    }

    /** The context of the last import that the host started (its options, log and result). */
    public static ImportContext getLastImport() {
        return lastImport;
    }

    /**
     * Starts the import of an import start form (the host's import start plugin runs it after a click
     * on OK): the uploaded file (field "filepath") with the import type ("importtype") and key fields
     * ("keyfields") of the form, run by the import plugin that the parameter ImportPlugin names on the
     * bill form BillFormId. The form then shows a success
     * notification with the count of imported bills and an error notification for each failed row
     * ("row: messages").
     */
    public static void startImport(FormView view) {
        String url = (String) view.getModel().getValue("filepath");
        if (url == null || url.isEmpty()) {
            view.showTipNotification("请上传引入文件。");
            return;
        }
        FormShowParameter p = view.getFormShowParameter();
        String checkRightAppId = p.getCustomParam("CheckRightAppId");
        ImportContext ctx = new ImportContext(p.getCustomParam("BillFormId"), p.getAppId(),
                checkRightAppId == null ? p.getCheckRightAppId() : checkRightAppId, new File(url));
        ctx.addOption("importtype", view.getModel().getValue("importtype"));
        Object keyFields = view.getModel().getValue("keyfields");
        if (keyFields != null && !keyFields.toString().isEmpty()) {
            ctx.addOption("KeyFields", keyFields.toString());
        }
        BatchImportPlugin plugin = (BatchImportPlugin) Layouts.instance(p.getCustomParam("ImportPlugin"), new String[0]);
        lastImport = ctx;
        ctx.setResult(plugin.importFile(ctx));
        Object data = ctx.getResult().getData();
        view.showSuccessNotification("引入成功" + (data instanceof List ? ((List<?>) data).size() : 0) + "条。");
        for (java.util.Map.Entry<Integer, List<ImportLogger.ImportLog>> row : ctx.getLogger().getLogCache().entrySet()) {
            if (ctx.getLogger().getFailedRows().contains(row.getKey())) {
                StringBuilder text = new StringBuilder(row.getKey() + ": ");
                row.getValue().forEach(log -> text.append(log.getMessage()));
                view.showErrorNotification(text.toString());
            }
        }
    }

    /** Clicks a button or other control; a button that the layout binds to an operation runs it after the click. */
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
            String operation = view.getLayout().buttonOperation(key);
            if (operation != null) {
                view.invokeOperation(operation);
            }
        }
        view.runJobs();
    }

    /** Clicks an item of a toolbar; an item bound to an operation runs it afterwards. */
    public static void itemClick(FormView view, String toolbarKey, String itemKey, String operationKey) {
        Control c = view.getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey, operationKey);
        List<ItemClickListener> listeners = new ArrayList<>(c.getItemClickListeners());
        if (view instanceof AbstractListView) {
            // a list hands the clicks of its toolbar to its plugins
            view.getPlugins().stream().filter(pl -> pl instanceof ItemClickListener && !listeners.contains(pl))
                    .forEach(pl -> listeners.add((ItemClickListener) pl));
        }
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(c, itemKey, operationKey));
        }
        if (operationKey != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** Picks the rows of the pks in an open lookup list and confirms: the list returns them and closes. */
    public static void pick(AbstractListView lookup, Object... pks) {
        lookup.select(pks);
        kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        picked.addAll(lookup.getSelectedRows());
        lookup.returnDataToParent(picked);
        lookup.close();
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
        if (box.length > 3) {
            e.setCustomVaule((String) box[3]);
        }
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
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName));
        listFire(view, pl -> pl.billListHyperLinkClick(args));
        return args;
    }

    /** Clicks the row of the pk (a record of the list's entity) in the bill list "billlistap" of a form. */
    public static kd.bos.list.events.ListRowClickEvent rowClick(FormView view, Object pk) {
        BillList list = view.getControl("billlistap");
        list.select(pk);
        kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(pk);
        DynamicObject record = Store.load(list.getEntityId(), pk);
        row.setName(record == null ? null : record.getString("name"));
        row.setNumber(record == null ? null : record.getString("number"));
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(list, row);
        for (kd.bos.list.events.ListRowClickListener l : new ArrayList<>(list.getListRowClickListeners())) {
            l.listRowClick(e);
        }
        return e;
    }

    /** Double-clicks the row of the pk in a list. */
    public static kd.bos.list.events.ListRowClickEvent doubleClick(AbstractListView view, Object pk) {
        view.select(pk);
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(view.getControl("billlistap"),
                view.getCurrentSelectedRowInfo());
        listFire(view, pl -> pl.listRowDoubleClick(e));
        return e;
    }

    /** Opens the record of a row as the list does, in view status, after the plugins' beforeShowBill. */
    public static void openRow(AbstractListView view, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(view.getBillFormId());
        p.setPkId(pk);
        p.setStatus(kd.bos.bill.OperationStatus.VIEW);
        view.showBill(p);
    }

    /** Clicks a page of a tab control. */
    public static void selectTab(FormView view, String tabKey, String pageKey) {
        ((kd.bos.form.container.Tab) view.getControl(tabKey)).activeTab(pageKey);
    }

    /** Types the text into a search box and presses enter. */
    public static void search(FormView view, String key, String text) {
        kd.bos.form.control.Search search = view.getControl(key);
        kd.bos.form.control.events.SearchEnterEvent e = new kd.bos.form.control.events.SearchEnterEvent(search, text);
        new ArrayList<>(search.getEnterListeners()).forEach(l -> l.search(e));
    }

    /** Uploads a file through a button: it goes to the attachment file service, the listeners get its url. */
    public static kd.bos.form.control.events.UploadEvent upload(FormView view, String key, String fileName, byte[] content) {
        kd.bos.form.control.Button button = view.getControl(key);
        String url = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload("/attachments/" + fileName, content);
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(button, new Object[]{url});
        new ArrayList<>(button.getUploadListeners()).forEach(l -> l.upload(e));
        return e;
    }

    /**
     * Picks values in a filter column of the list's filter panel and searches: the list shows its rows
     * again, then the plugins hear filterContainerAfterSearchClick with the panel's values ("customfilter").
     */
    public static void filter(AbstractListView view, String fieldName, Object... values) {
        for (FilterColumn c : view.getFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                c.setDefaultValues(values);
            }
        }
        view.refresh();
        java.util.Map<String, List<java.util.Map<String, List<Object>>>> panel = new java.util.HashMap<>();
        panel.put("customfilter", List.of(java.util.Map.of("FieldName", List.of(fieldName), "Value", List.of(values))));
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(view, panel);
        listFire(view, pl -> pl.filterContainerAfterSearchClick(args));
    }

    /** Opens the lookup of a filter column; the filters its plugins set. */
    public static List<QFilter> filterColumnLookup(AbstractListView view, String fieldName) {
        SetFilterEvent e = new SetFilterEvent(view, fieldName, new ArrayList<>());
        listFire(view, pl -> pl.filterColumnSetFilter(e));
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(view, fieldName, e.getQFilters());
        listFire(view, pl -> pl.filterContainerBeforeF7Select(f7));
        return e.getQFilters();
    }

    /**
     * Opens the lookup of a filter panel column: the lookup offers the rows of the column's entity
     * ("filterRefs" of the layout, else the entity of the field), as the plugins leave it.
     */
    public static BeforeFilterF7SelectEvent filterF7(AbstractListView view, String fieldName) {
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(view, fieldName, new ArrayList<>());
        com.alibaba.fastjson.JSONObject refs = view.getLayout().getJson().getJSONObject("filterRefs");
        IDataEntityProperty prop = view.getModel().getProperty(fieldName.split("\\.")[0]);
        f7.setRefEntityId(refs != null && refs.containsKey(fieldName) ? refs.getString(fieldName)
                : prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null);
        listFire(view, pl -> pl.filterContainerBeforeF7Select(f7));
        return f7;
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

    /** The user hides the list's column of the field; an export then leaves it out. */
    public static void hideColumn(AbstractListView view, String fieldKey) {
        view.getColumns().removeIf(c -> fieldKey.equals(c.getListFieldKey()));
    }

    /**
     * Exports the rows the list shows to the .xlsx file: a header row of the columns' display names
     * (else their keys), then one row of cell texts per list row; then afterExportFile.
     */
    public static void exportList(AbstractListView view, java.io.File file) throws java.io.IOException {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
            List<IListColumn> cols = view.getColumns();
            for (int c = 0; c < cols.size(); c++) {
                IDataEntityProperty prop = view.getModel().getProperty(cols.get(c).getListFieldKey());
                Object name = prop instanceof kd.bos.entity.property.FieldProp
                        ? ((kd.bos.entity.property.FieldProp) prop).getDisplayName() : null;
                header.createCell(c).setCellValue(name == null ? cols.get(c).getListFieldKey() : name.toString());
            }
            for (int r = 0; r < view.getRows().size(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                for (int c = 0; c < cols.size(); c++) {
                    Object v = view.getFormatValue(view.getRows().get(r).getPkValue(), cols.get(c).getListFieldKey());
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).get("name");
                    }
                    if (v != null) {
                        row.createCell(c).setCellValue(v.toString());
                    }
                }
            }
            wb.write(out);
        }
        kd.bos.form.events.ExportFileEvent e = new kd.bos.form.events.ExportFileEvent(view, file);
        listFire(view, pl -> pl.afterExportFile(e));
    }
}
