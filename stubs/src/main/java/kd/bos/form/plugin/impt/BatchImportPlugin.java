// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin.impt;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * The batch import of one bill form: reads the first sheet of the uploaded .xlsx (row 1 holds the
 * field keys, "group.number" for a reference by number, "a.number" with "n1,n2" for several; row 2
 * the captions; then the data, as the downloaded template lays it out), makes one bill a row (rows
 * with only entry fields add entry rows to it), hands the bills to beforeSave and save in batches,
 * saves what passes and logs what fails. Options: "importtype" (new, override, overridenew) and
 * "KeyFields" (fields that find the record to override).
 */
public class BatchImportPlugin {
    protected ImportContext ctx;
    private final List<Object> results = new ArrayList<>();

    /** Runs the import of the context's file; the result's data are the bill results. */
    public ApiResult importFile(ImportContext context) {
        this.ctx = context;
        ApiResult result = new ApiResult();
        try {
            importData();
        } catch (Throwable e) {
            ctx.getLogger().log(0, String.valueOf(e.getMessage())).fail();
        }
        result.setData(results);
        result.setSuccess(ctx.getLogger().getFailedRows().isEmpty());
        return result;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 500;
    }

    protected void importData() throws Throwable {
        List<ImportBillData> bills = new ArrayList<>();
        for (String url : ctx.getAllUrls()) {
            bills.addAll(read(new File(url), ctx.getBillFormId()));
        }
        int size = isForceBatch() ? getBatchImportSize() : Math.max(bills.size(), 1);
        for (int from = 0; from < bills.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(bills.subList(from, Math.min(bills.size(), from + size)));
            beforeSave(batch, ctx.getLogger());
            ApiResult r = save(batch, ctx.getLogger());
            if (r != null && r.getData() instanceof List) {
                results.addAll((List<?>) r.getData());
            }
        }
    }

    /**
     * One bill from a row with a bill field filled; a row with only entry fields filled adds an entry
     * row to the bill above (a field of a nested entry adds a row under the last row of its entry).
     * Each bill and entry row holds "rowNum", the index of its sheet row; a reference holds
     * "importprop", the property it is given by; a multilingual text is {"zh_CN": text}.
     */
    private static List<ImportBillData> read(File file, String billFormId) throws Exception {
        List<ImportBillData> bills = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        Map<String, String> pathOf = new HashMap<>();
        Map<String, IDataEntityProperty> propOf = new HashMap<>();
        fields(Store.newObject(billFormId).getDataEntityType(), "", pathOf, propOf);
        try (Workbook wb = WorkbookFactory.create(file)) {
            Sheet sheet = wb.getSheetAt(0);
            Row head = sheet.getRow(0);
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, JSONObject> levels = new TreeMap<>();
                for (int c = 0; row != null && c < head.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    String value = cell == null ? "" : cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC
                            && DateUtil.isCellDateFormatted(cell) ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue())
                            : formatter.formatCellValue(cell).trim();
                    if (!value.isEmpty()) {
                        String[] key = head.getCell(c).getStringCellValue().trim().split("\\.", 2);
                        JSONObject data = levels.computeIfAbsent(pathOf.getOrDefault(key[0], ""), k -> new JSONObject(true));
                        if (key.length > 1) {
                            JSONObject ref = new JSONObject(true);
                            ref.put(key[1], value);
                            ref.put("importprop", key[1]);
                            data.put(key[0], ref);
                        } else if (propOf.get(key[0]) instanceof MuliLangTextProp) {
                            JSONObject text = new JSONObject(true);
                            text.put(LocaleString.CURRENT, value);
                            data.put(key[0], text);
                        } else {
                            data.put(key[0], value);
                        }
                    }
                }
                if (levels.isEmpty() || levels.containsKey("") || bills.isEmpty()) {
                    JSONObject data = levels.getOrDefault("", new JSONObject(true));
                    if (!data.isEmpty() || levels.size() > 0) {
                        data.put("rowNum", r);
                    }
                    bills.add(new ImportBillData(data, r + 1));
                }
                JSONObject bill = bills.get(bills.size() - 1).getData();
                for (Map.Entry<String, JSONObject> level : levels.entrySet()) {
                    if (!level.getKey().isEmpty()) {
                        level.getValue().put("rowNum", r);
                        addEntryRow(bill, level.getKey().split("\\."), 0, level.getValue(), r);
                    }
                }
            }
        }
        return bills;
    }

    private static void fields(DynamicObjectType type, String path, Map<String, String> pathOf,
                               Map<String, IDataEntityProperty> propOf) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                fields(((EntryProp) p).getItemType(), path.isEmpty() ? p.getName() : path + "." + p.getName(), pathOf, propOf);
            } else {
                pathOf.putIfAbsent(p.getName(), path);
                propOf.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** Adds the row to the entry at the path, under the last row of each entry above it. */
    private static void addEntryRow(JSONObject parent, String[] path, int depth, JSONObject row, int rowNum) {
        JSONArray rows = parent.getJSONArray(path[depth]);
        if (rows == null) {
            rows = new JSONArray();
            parent.put(path[depth], rows);
        }
        if (depth == path.length - 1) {
            rows.add(row);
            return;
        }
        if (rows.isEmpty()) {
            JSONObject empty = new JSONObject(true);
            empty.put("rowNum", rowNum);
            rows.add(empty);
        }
        addEntryRow(rows.getJSONObject(rows.size() - 1), path, depth + 1, row, rowNum);
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves each bill of the batch as a new record or over the record its key fields find. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String importType = String.valueOf(ctx.getOption().getOrDefault("importtype", "new"));
        Object keyFields = ctx.getOption().get("KeyFields");
        List<Map<String, Object>> billResults = new ArrayList<>();
        for (int i = 0; i < rowdatas.size(); i++) {
            ImportBillData bill = rowdatas.get(i);
            if (bill.isEmpty()) {
                continue;
            }
            DynamicObject obj = Store.newObject(ctx.getBillFormId());
            String error = fill(obj, bill.getData());
            DynamicObject existing = error == null && keyFields != null ? find(obj, keyFields.toString()) : null;
            if (error == null && existing != null && "new".equals(importType)) {
                error = "The record already exists.";
            } else if (error == null && existing == null && "override".equals(importType)) {
                error = "No record to override was found.";
            }
            if (error != null) {
                logger.log(bill.getStartIndex(), error).fail();
                continue;
            }
            obj.getValues().remove("id");
            if (existing != null) {
                existing.getValues().putAll(obj.getValues());
                obj = existing;
            }
            Store.save(obj);
            Map<String, Object> billResult = new HashMap<>(4);
            billResult.put("dindex", i);
            billResult.put("success", Boolean.TRUE);
            billResult.put("id", obj.getPkValue());
            billResults.add(billResult);
        }
        ApiResult result = new ApiResult();
        result.setData(billResults);
        return result;
    }

    private static String fill(DynamicObject obj, JSONObject data) {
        for (String key : data.keySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(key);
            Object value = data.get(key);
            try {
                if ("rowNum".equals(key)) {
                    continue;
                } else if (p instanceof EntryProp && value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        String error = fill(obj.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
                        if (error != null) {
                            return error;
                        }
                    }
                } else if (p instanceof MuliLangTextProp && value instanceof JSONObject) {
                    obj.set(key, LocaleString.fromMap(((JSONObject) value).toJavaObject(Map.class)));
                } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                    String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                            : ((MulBasedataProp) p).getBaseEntityId();
                    JSONObject ref = (JSONObject) value;
                    String field = ref.getString("importprop") != null ? ref.getString("importprop") : ref.keySet().iterator().next();
                    List<Object> pks = new ArrayList<>();
                    for (String v : ref.getString(field).split(",")) {
                        List<DynamicObject> found = Store.query(entity, new QFilter(field, "=", v.trim()));
                        if (found.isEmpty()) {
                            return key + "." + field + " \"" + v.trim() + "\" does not exist.";
                        }
                        pks.add(found.get(0).getPkValue());
                    }
                    obj.set(key, p instanceof BasedataProp ? pks.get(0) : pks);
                } else if (p instanceof DateProp) {
                    obj.set(key, new SimpleDateFormat("yyyy-MM-dd").parse(value.toString()));
                } else if (p instanceof DecimalProp) {
                    obj.set(key, new BigDecimal(value.toString()));
                } else if (p instanceof BooleanProp) {
                    obj.set(key, "1".equals(value) || "true".equalsIgnoreCase(value.toString()) || "是".equals(value));
                } else {
                    obj.set(key, value);
                }
            } catch (ParseException | NumberFormatException | ClassCastException e) {
                return key + ": \"" + value + "\" is not valid.";
            }
        }
        return null;
    }

    private DynamicObject find(DynamicObject obj, String keyFields) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields.split(",")) {
            if (!key.trim().isEmpty()) {
                filters.add(new QFilter(key.trim(), "=", obj.get(key.trim())));
            }
        }
        List<DynamicObject> found = Store.query(ctx.getBillFormId(), filters.toArray(new QFilter[0]));
        return found.isEmpty() ? null : found.get(0);
    }
}
