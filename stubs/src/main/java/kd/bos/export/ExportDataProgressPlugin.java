// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

/**
 * The export progress form of a list (bos_exportdataprogress): on opening it exports the list's
 * selected rows (all its rows when none is selected). The rows of the list's entity are handed to
 * the list plugins' afterQueryOfExport, then written to an .xlsx in the shape of the entity of the
 * parameter "entitynumber": row 1 holds the field keys ("field.number" for a reference), row 2 the
 * captions; a bill's fields stand on its first row, each entry row and sub-entry row on a row of its
 * own. The form
 * offers the file as a download, and an export log row (bos_exportlog: bizobject = the parameter
 * "entityname", filename, fileurl, count, creator, createtime) is saved.
 */
public class ExportDataProgressPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        FormView view = (FormView) getView();
        AbstractListView list = (AbstractListView) view.getParentView();
        FormShowParameter p = view.getFormShowParameter();
        List<Object> pks = new ArrayList<>();
        list.getSelectedRows().forEach(row -> pks.add(row.getPrimaryKeyValue()));
        if (pks.isEmpty()) {
            list.getRows().forEach(row -> pks.add(row.getPkValue()));
        }
        List<DynamicObject> rows = Store.query(list.getBillFormId(), new QFilter("id", "in", pks));
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(list, rows.toArray(new DynamicObject[0]));
        list.fire(pl -> {
            if (pl instanceof IListPlugin) {
                ((IListPlugin) pl).afterQueryOfExport(event);
            }
        });
        String entity = p.getCustomParam("entitynumber") == null ? list.getBillFormId() : p.getCustomParam("entitynumber");
        String name = p.getCustomParam("entityname") == null ? entity : p.getCustomParam("entityname");
        try {
            File file = File.createTempFile(entity + "_", ".xlsx");
            write(Store.newObject(entity).getDynamicObjectType(), event.getQueryValues(), file);
            view.download(file.getPath());
            DynamicObject log = Store.newObject("bos_exportlog");
            log.set("bizobject", name);
            log.set("filename", file.getName());
            log.set("fileurl", file.getPath());
            log.set("count", event.getQueryValues().length);
            log.set("creator", RequestContext.get().getCurrUserId());
            log.set("createtime", new Date());
            Store.save(log);
        } catch (IOException ex) {
            view.showErrorNotification(String.valueOf(ex.getMessage()));
        }
    }

    private static void write(DynamicObjectType type, DynamicObject[] values, File file) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            List<String> keys = new ArrayList<>();
            header(type, keys);
            Row head = sheet.createRow(0);
            Row captions = sheet.createRow(1);
            for (int c = 0; c < keys.size(); c++) {
                head.createCell(c).setCellValue(keys.get(c));
                IDataEntityProperty prop = find(type, keys.get(c).split("\\.")[0]);
                LocaleString caption = prop instanceof FieldProp ? ((FieldProp) prop).getDisplayName() : null;
                captions.createCell(c).setCellValue(caption == null ? keys.get(c) : caption.toString());
            }
            for (DynamicObject value : values) {
                rows(sheet, keys, type, value, sheet.createRow(sheet.getLastRowNum() + 1));
            }
            wb.write(out);
        }
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        for (IDataEntityProperty prop : type.getProperties()) {
            IDataEntityProperty found = prop instanceof EntryProp ? find(((EntryProp) prop).getItemType(), name) : prop;
            if (found != null && found.getName().equals(name)) {
                return found;
            }
        }
        return null;
    }

    private static void header(DynamicObjectType type, List<String> keys) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                header(((EntryProp) prop).getItemType(), keys);
            } else if (!(prop instanceof MulBasedataProp)) {
                keys.add(prop instanceof BasedataProp ? prop.getName() + ".number" : prop.getName());
            }
        }
    }

    /** Writes the object's fields on the row, and its entry rows from that row on (one row each). */
    private static void rows(Sheet sheet, List<String> keys, DynamicObjectType type, DynamicObject obj, Row row) {
        cells(row, keys, type, obj);
        boolean used = false;
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(prop.getName())) {
                    rows(sheet, keys, ((EntryProp) prop).getItemType(), entryRow,
                            used ? sheet.createRow(sheet.getLastRowNum() + 1) : row);
                    used = true;
                }
            }
        }
    }

    private static void cells(Row row, List<String> keys, DynamicObjectType type, DynamicObject obj) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                continue;
            }
            Object v = obj.get(prop.getName());
            String key = prop instanceof BasedataProp ? prop.getName() + ".number" : prop.getName();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getString("number");
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            }
            if (v != null && keys.contains(key)) {
                row.createCell(keys.indexOf(key)).setCellValue(v.toString());
            }
        }
    }
}
