/*
 * Drives the standards import end to end. start opens the list, runs the import operation, writes
 * a temporary workbook from pipe-separated rows and fills the import form; clicking btnok then
 * imports and posts success and per-row error notifications. Results are checked through the
 * Store, the bos_log table and SITAppCache. setUp seeds StdFixture data and adds a second
 * permission grant, the one importStartsOnlyWithTheImportRight removes to block the import.
 */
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
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.cache.SITAppCache;

class SInsuranceStandardImportTest {
    /**
     * Thirteen column keys. start writes this line as sheet rows 0 and 1, so data rows start at
     * index 2, and error messages are prefixed with that index: the first data row reports as 2
     * and the third as 4.
     */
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

    /** The import start form opened from the standards list, with the file, import type and key fields. */
    static FormView start(String importType, String keyFields, String... rows) throws Exception {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_sinsurstd");
        p.setCheckRightAppId("sitbs");
        ListView list = (ListView) Host.open(p);
        list.invokeOperation("donothing_importdata");
        FormView view = list.getChildren().get(0);
        File file = File.createTempFile("std", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            // With no data rows, String.join gives an empty string and split drops the trailing
            // empty piece, leaving just the two header lines.
            String[] lines = (HEAD + "\n" + HEAD + "\n" + String.join("\n", rows)).split("\n");
            for (int r = 0; r < lines.length; r++) {
                Row row = sheet.createRow(r);
                // Limit -1 keeps empty trailing pieces, so cell positions stay aligned with HEAD.
                String[] cells = lines[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    // Empty fields produce no cell, which the import reads as a missing value.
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

    /**
     * Can return several rows when a standard has more than one version.
     */
    static List<DynamicObject> stds(String number) {
        return Store.query("sitbs_sinsurstd", new QFilter("number", "=", number));
    }

    @Test
    void startFormOffersTheFourKeyFields() throws Exception {
        FormView view = start("new", null);
        assertEquals("社保标准", ((Label) view.getControl("title")).getText());
        // createorg is the first of the four key field options.
        assertEquals("createorg", ((ComboEdit) view.getControl("keyfields")).getComboItems().get(0).getValue());
        assertEquals(4, ((ComboEdit) view.getControl("keyfields")).getComboItems().size());
    }

    @Test
    void importStartsOnlyWithTheImportRight() throws Exception {
        Store.delete("sitbp_permgrant", List.of(Store.query("sitbp_permgrant", new QFilter("permitem", "=", "4730fc9f000003ae")).get(0).getPkValue()));
        FormView view = start("new", null, "S01|Std1|O100|CN|P1|2024-01-01|5|T1|R1|C1|16.129|5000|3000");
        Host.click(view, "btnok");
        assertEquals("[无社保标准引入权限，请联系管理员。]", view.getNotifications("error").toString());
        // The refusal writes one bos_log entry and saves nothing.
        assertEquals(1, Store.query("bos_log").size());
        assertTrue(view.getNotifications("success").isEmpty());
        assertTrue(stds("S01").isEmpty());
    }

    @Test
    void importAddsNewStandardsWithTheirItems() throws Exception {
        FormView view = start("new", null, "S01|Std1|O100|CN|P1|2024-01-01|5|T1|R1|C1|16.129|5000|3000",
                "S02|Std2|O100|CN|P1|2024-02-01|5|T1|||20|6000|3000");
        Host.click(view, "btnok");
        assertEquals("[引入成功2条。]", view.getNotifications("success").toString());
        DynamicObject s1 = stds("S01").get(0);
        // A new import saves with status A and uses the row's own id as boid.
        assertEquals("A", s1.getString("status"));
        assertEquals(s1.getLong("id"), s1.getLong("boid"));
        assertEquals(StdFixture.CHINA, s1.getLong("country.id"));
        DynamicObject entry = s1.getDynamicObjectCollection("stdentryentity").get(0);
        // When register type and category are both given, stddim becomes 0,1; S02, which has
        // neither, gets no stddim.
        assertEquals("0,1", entry.getString("stddim"));
        // 16.129 is stored with the rate's four-decimal precision from the fixture, giving
        // 16.1290.
        assertEquals("16.1290", entry.getDynamicObjectCollection("subentryentity").get(0).getString("itemvalue"));
        assertNull(stds("S02").get(0).getDynamicObjectCollection("stdentryentity").get(0).getString("stddim"));
        // The per-file cache entry, keyed by cache_key plus the file path, has no updatetype for a
        // new import.
        assertNull(SITAppCache.get("cache_key" + view.getModel().getValue("filepath")).get("updatetype", String.class));
    }

    @Test
    void aBadRowFailsAloneWithAllItsMessages() throws Exception {
        // S03 breaks three rules at once: strategy 3, a rate of 150 with three integer digits, and
        // a base top of 6000 below a bottom of 7000. S04 has no item values at all.
        FormView view = start("new", null, "S01|Std1|O100|CN|P1|2024-01-01|5|T1|R1|C1|16.129|5000|3000",
                "S03|Std3|O100|CN|P1|2024-01-01|3|T1|||150|6000|7000", "S04|Std4|O100|CN|P1|2024-01-01|5|T1|||||");
        Host.click(view, "btnok");
        assertEquals("[引入成功1条。]", view.getNotifications("success").toString());
        String error = view.getNotifications("error").get(0);
        assertTrue(error.startsWith("3: 控制策略不合法。"), error);
        // All of S03's messages are joined into one error, while S01 still succeeds on its own.
        assertTrue(error.contains("整数部分不能超过2位") && error.contains("个人缴费基数上限不能小于下限"), error);
        assertTrue(stds("S03").isEmpty());
        assertEquals("4: 第5行险种.编码“T1”：险目明细不能为空。", view.getNotifications("error").get(1));
    }

    @Test
    void overrideChangesSavedStandardsInPlaceAndAuditedOnesByANewVersion() throws Exception {
        Object saved = StdFixture.std("S01", "10");
        Object audited = StdFixture.std("S02", "10");
        StdFixture.std("S03", "10");
        // S01 becomes status A, S03 becomes status B, and S02 stays at C from the fixture.
        for (String[] status : new String[][]{{"S01", "A"}, {"S03", "B"}}) {
            DynamicObject std = stds(status[0]).get(0);
            std.set("status", status[1]);
            Store.save(std);
        }
        FormView view = start("override", "number", "S01|Std1b|O100|CN|P1|2024-03-01|5|T1|R1|C1|30|5000|3000",
                "S02|S02 name|O100|CN|P1|2024-03-01|5|T1|R1|C1|25|5000|3000",
                "S03|S03 name|O100|CN|P1|2024-03-01|5|T1|R1|C1|25|5000|3000");
        Host.click(view, "btnok");
        // S03, the submitted one on sheet row 4, is the only row refused.
        assertEquals("[4: 已提交的数据不允许导入更新。]", view.getNotifications("error").toString());
        DynamicObject s1 = stds("S01").get(0);
        // The saved S01 keeps its primary key and takes the new name and value, with 30 stored as
        // 30.0000.
        assertEquals(saved, s1.getPkValue());
        assertEquals("Std1b", s1.getString("name"));
        assertEquals("30.0000", s1.getDynamicObjectCollection("stdentryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("itemvalue"));
        // The audited S02 gains a second row, and its current version shares the boid, has status
        // C and a new primary key.
        List<DynamicObject> versions = Store.query("sitbs_sinsurstd", new QFilter("boid", "=", audited),
                new QFilter("iscurrentversion", "=", "1"));
        assertEquals(2, stds("S02").size());
        assertEquals("C", versions.get(0).getString("status"));
        assertTrue(!audited.equals(versions.get(0).getPkValue()));
    }

    @Test
    void anAuditedStandardKeepsItsPlace() throws Exception {
        StdFixture.std("S01", "10");
        StdFixture.save("sitbs_placeofwelfare", 0, "P2", o -> o.set("country", StdFixture.CHINA));
        // P2 is a valid place of the same country, so only the change of place on an audited
        // standard is refused.
        FormView view = start("override", "number", "S01|S01 name|O100|CN|P2|2024-03-01|5|T1|R1|C1|25|5000|3000");
        Host.click(view, "btnok");
        assertEquals("[2: 已生效标准不能修改参保地。]", view.getNotifications("error").toString());
        // No new version is written.
        assertEquals(1, stds("S01").size());
    }

    @Test
    void rowsWithoutAllKeyFieldsAreNotShownAsImported() throws Exception {
        StdFixture.std("S01", "10");
        // The row leaves insurarea empty, so with key fields number and insurarea it matches
        // nothing in override mode.
        FormView view = start("override", "number,insurarea", "S01|S01 name|O100|CN||2024-03-01|5|T1|R1|C1|25|5000|3000");
        Host.click(view, "btnok");
        assertEquals("[2: 按匹配字段未找到数据。]", view.getNotifications("error").toString());
        view = start("overridenew", "number,insurarea", "S01|S01 name|O100|CN||2024-03-01|5|T1|R1|C1|25|5000|3000");
        Host.click(view, "btnok");
        // In overridenew mode the unmatched row falls to the new path, where it fails both on the
        // empty place and on repeating S01's number and name.
        assertEquals("[引入成功0条。][2: 参保地不能为空。编码、名称重复。]", view.getNotifications("success") + "" + view.getNotifications("error"));
    }

    @Test
    void aFailedSaveFailsTheRowsOfTheBatch() throws Exception {
        DynamicObject saved = Store.load("sitbs_sinsurstd", StdFixture.std("S01", "10"));
        // The stored S01 is set to boid 0 and status A before the overridenew import.
        saved.set("boid", 0L);
        saved.set("status", "A");
        Store.save(saved);
        FormView view = start("overridenew", "number", "S01|S01 name|O100|CN|P1|2024-03-01|5|T1|R1|C1|30|5000|3000",
                "S05|Std5|O100|CN|P1|2024-03-01|5|T1|R1|C1|20|5000|3000");
        Host.click(view, "btnok");
        // Both rows fail and S05 is not saved, so a failed save in the batch fails all of its
        // rows.
        assertEquals("[引入成功0条。]", view.getNotifications("success").toString());
        assertEquals(2, view.getNotifications("error").size());
        assertTrue(stds("S05").isEmpty());
    }
}
