package kd.sit.sitbs.formplugin.web.taxtemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData;

/** Input of the template tests: records in the store, an uploaded header, the template view. */
final class TaxTemplateFixture {
    static final long CHINA = 1000001L;

    private TaxTemplateFixture() {
    }

    /** Saves a record of the entity with the given field values (name, value, ...); returns its pk. */
    static Object save(String entity, Object... values) {
        return SInsurTestData.save(entity, values).getPkValue();
    }

    /** A template of the type and scene, named after its number, with a row per field key. */
    static Object template(String number, String type, String scene, String... fieldKeys) {
        DynamicObject o = Store.newObject("sitbs_taxtemplate");
        o.set("number", number);
        o.set("name", number);
        o.set("templatetype", type);
        o.set("scene", scene);
        for (String key : fieldKeys) {
            DynamicObject row = o.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldkey", key);
            row.set("taxdisplayname", key);
        }
        return Store.save(o).getPkValue();
    }

    /** Sets field values (name, value, ...) of a stored record. */
    static void update(String entity, Object pk, Object... values) {
        DynamicObject o = Store.load(entity, pk);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        Store.save(o);
    }

    /** An enabled, audited tax item of China in the tax category. */
    static Object taxItem(String name, Object category) {
        return save("sitbs_taxitem", "number", name, "name", name, "status", "C", "country", CHINA,
                "countrytype", "1", "taxcategories", new Object[]{category});
    }

    /** The wizard of a new export template of the tax category on page two. */
    static FormView exportWizard(Object category) {
        FormView wizard = Host.openEdit("sitbs_taxtemplate", null);
        wizard.getModel().setValue("number", "T01");
        wizard.getModel().setValue("name", "Salary");
        wizard.getModel().setValue("templatetype", "2");
        wizard.getModel().setValue("scenetype", "2");
        wizard.getModel().setValue("taxcategory", category);
        wizard.invokeOperation("donothing_nextpage");
        return wizard;
    }

    /** A workbook whose first sheet has the titles in the row of the index. */
    static byte[] xlsx(int row, String... titles) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row r = book.createSheet().createRow(row);
            for (int i = 0; i < titles.length; i++) {
                r.createCell(i).setCellValue(titles[i]);
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    static FormView openView(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_taxtemplateview");
        p.setPkId(pk);
        p.setStatus(status);
        return Host.open(p);
    }
}
