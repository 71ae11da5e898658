/*
 * Drives a batch import of tax items from a generated spreadsheet under two apps and checks which
 * rows get stored. importIn writes a three-column workbook into a JUnit temporary directory and
 * opens the tax item list for the app. It then starts importdata and confirms the first child form
 * with the file path. saved() reads back the stored numbers in sorted order. Before each test the
 * user is granted the country permission for China only.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import static kd.sit.sitbs.formplugin.web.taxitemlibrary.TaxItemSeed.CN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class TaxItemBatchImportPluginTest {
    @TempDir
    File dir;

    @BeforeEach
    void setUp() {
        TaxItemSeed.countries();
        // Limiting the grant to China makes the Singapore row fail the permission check in both
        // apps.
        TaxItemSeed.grant(TaxItemSeed.COUNTRY_PERM, CN);
    }

    private FormView importIn(String app) throws Exception {
        File xlsx = new File(dir, app + ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet();
            // Row one holds field keys and row two captions; data rows three to five are I1
            // (general), I2 (specified, China) and I3 (specified, Singapore), and errors are
            // prefixed with these sheet row numbers.
            String[][] rows = {{"number", "countrytype", "country.number"}, {"编码", "国家/地区类型", "国家/地区"}, {"I1", "0", ""}, {"I2", "1", "CN"}, {"I3", "1", "SG"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                // Each row has exactly three cells, matching the width of the header rows.
                for (int c = 0; c < 3; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxitem");
        p.setAppId(app);
        p.setCheckRightAppId(app);
        ListView list = (ListView) Host.open(p);
        list.invokeOperation("importdata");
        FormView start = list.getChildren().get(0);
        start.getModel().setValue("filepath", xlsx.getPath());
        Host.click(start, "btnok");
        return start;
    }

    private static List<String> saved() {
        return Store.query("sitbs_taxitem").stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void dropsRowsTheUserMayNotImport() throws Exception {
        // Under itc, row 3 (I1) is refused because only China-specified rows are allowed, and row
        // 5 (I3) for lack of Singapore permission, so only I2 is stored.
        assertEquals(List.of("3: 中国个税下只能导入国家/地区类型为指定，且国家/地区为中国的数据。", "5: 无当前国家/地区业务数据权限，请联系管理员。"),
                importIn("itc").getNotifications("error"));
        assertEquals(List.of("I2"), saved());
        // Removing every stored item lets the sitbs import start from nothing; there I1 is
        // accepted while I3 still fails on permission, leaving I1 and I2.
        Store.delete("sitbs_taxitem", Store.query("sitbs_taxitem").stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        importIn("sitbs");
        assertEquals(List.of("I1", "I2"), saved());
    }
}
