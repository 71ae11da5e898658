package kd.sit.sitbs.formplugin.web.sinsurstandard.imported;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.cache.SITAppCache;

class SInsuranceStandardImportTest {
    private static final String HEAD = "number|name|createorg.number|country.number|insurarea.number|bsed|ctrlstrategy"
            + "|insurtype.number|registertype.number|category.number|payproportionofcompany|paybasetopofemployee|paybasebottomofemployee";

    @BeforeEach
    void setUp() {
        StdFixture.seed();
        DynamicObject grant = Store.newObject("sitbp_permgrant");
        grant.set("user", 1L);
        grant.set("entity", "sitbs_sinsurstd");
        grant.set("permitem", "4730fc9f000003ae");
        Store.save(grant);
    }

    /** The import start form as the standards list opens it, with the file, import type and key fields. */
    static FormView start(String importType, String keyFields, String... rows) throws Exception {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_sinsurstdhisimport");
        p.setCheckRightAppId("sitbs");
        p.setCustomParam("BillFormId", "sitbs_sinsurstdmd");
        p.setCustomParam("ImportPlugin", SInsuranceStandardBatchImportPlugin.class.getName());
        FormView view = Host.open(p);
        File file = File.createTempFile("std", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            String[] lines = (HEAD + "\n" + HEAD + "\n" + String.join("\n", rows)).split("\n");
            for (int r = 0; r < lines.length; r++) {
                Row row = sheet.createRow(r);
                String[] cells = lines[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
        }
        view.getModel().setValue("filepath", file.getPath());
        view.getModel().setValue("importtype", importType);
        view.getModel().setValue("keyfields", keyFields);
        return view;
    }

    static List<DynamicObject> stds(String number) {
        return Store.query("sitbs_sinsurstd", new QFilter("number", "=", number));
    }

    @Test
    void startFormOffersTheFourKeyFields() throws Exception {
        FormView view = start("new", null);
        assertEquals("社保标准", ((Label) view.getControl("title")).getText());
        assertEquals("createorg", ((ComboEdit) view.getControl("keyfields")).getComboItems().get(0).getValue());
        assertEquals(4, ((ComboEdit) view.getControl("keyfields")).getComboItems().size());
    }

    @Test
    void importStartsOnlyWithTheImportRight() throws Exception {
        Store.delete("sitbp_permgrant", List.of(Store.query("sitbp_permgrant", new QFilter("permitem", "=", "4730fc9f000003ae")).get(0).getPkValue()));
        FormView view = start("new", null, "S01|Std1|O100|CN|P1|2024-01-01|5|T1|R1|C1|16.129|5000|3000");
        Host.click(view, "btnok");
        assertEquals("[无社保标准引入权限，请联系管理员。]", view.getNotifications("error").toString());
        assertEquals(1, Store.query("bos_log").size());
        assertTrue(stds("S01").isEmpty());
    }

    @Test
    void importAddsNewStandardsWithTheirItems() throws Exception {
        FormView view = start("new", null, "S01|Std1|O100|CN|P1|2024-01-01|5|T1|R1|C1|16.129|5000|3000",
                "S02|Std2|O100|CN|P1|2024-02-01|5|T1|||20|6000|3000");
        Host.click(view, "btnok");
        assertEquals("[引入成功2条。]", view.getNotifications("success").toString(), view.getNotifications().stream().map(n -> n[1]).reduce("", String::concat));
        DynamicObject s1 = stds("S01").get(0);
        assertEquals("A", s1.getString("status"));
        assertEquals(s1.getLong("id"), s1.getLong("boid"));
        assertEquals(StdFixture.CHINA, s1.getLong("country.id"));
        DynamicObject entry = s1.getDynamicObjectCollection("stdentryentity").get(0);
        assertEquals("0,1", entry.getString("stddim"));
        assertEquals("16.1290", entry.getDynamicObjectCollection("subentryentity").get(0).getString("itemvalue"));
        assertNull(stds("S02").get(0).getDynamicObjectCollection("stdentryentity").get(0).getString("stddim"));
        assertNull(SITAppCache.get("cache_key" + view.getModel().getValue("filepath")).get("updatetype", String.class));
    }
}
