/*
 * Checks exporting social insurance standards from their list. An exportlist operation opens a
 * progress form as the list's first child; that form writes the workbook download and a
 * bos_exportlog row. read parses the download back into header-keyed maps for value checks, and
 * exportdetails then opens the log list as the next child. setUp reseeds StdFixture data with two
 * standards.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbs.formplugin.web.sinsurstandard.imported.StdFixture;

class SInsuranceStandardExportListTest {
    /**
     * Primary keys of the two standards, as returned by StdFixture.std.
     */
    private Object s1;
    private Object s2;

    @BeforeEach
    void setUp() {
        StdFixture.seed();
        // S02 is saved before S01 and is also selected first, yet the export lists S01 first, so
        // row order follows neither save order nor selection order.
        s2 = StdFixture.std("S02", "20");
        s1 = StdFixture.std("S01", "12.3456");
    }

    @Test
    void exportOfSelectedRowsOpensTheProgressThatWritesFileAndLog() {
        ListView list = Host.openList("sitbs_sinsurstd");
        list.select(s1);
        list.invokeOperation("exportlist");
        FormView progress = list.getChildren().get(0);
        FormShowParameter p = progress.getFormShowParameter();
        assertEquals("bos_exportdataprogress", p.getFormId());
        // Fixed template id passed to the progress form.
        assertEquals("1560784484213859328", p.getCustomParam("templateId"));
        assertEquals("sitbs_sinsurstdmd", p.getCustomParam("entitynumber"));
        assertEquals(1, progress.getDownloads().size());
        // The log counts exported rows, so one selected standard gives 1.
        assertEquals(1, Store.query("bos_exportlog").get(0).getInt("count"));
    }

    @Test
    void exportWritesEachStandardInTheDetailShape() throws Exception {
        ListView list = Host.openList("sitbs_sinsurstd");
        list.select(s2, s1);
        list.invokeOperation("exportlist");
        List<Map<String, String>> rows = read(list.getChildren().get(0).getDownloads().get(0));
        assertEquals(2, rows.size());
        assertEquals("S01", rows.get(0).get("number"));
        assertEquals("T1", rows.get(0).get("insurtype.number"));
        assertEquals("R1", rows.get(0).get("registertype.number"));
        // The rate saved as 12.3456 reads 12.34 and S02's 20 reads 20.00, so the rate is written
        // with two decimals.
        assertEquals("12.34", rows.get(0).get("payproportionofcompany"));
        // The fixture gives the base top an empty value and round type 2, and the cell reads 2.
        assertEquals("2", rows.get(0).get("paybasetopofemployee"));
        assertEquals("20.00", rows.get(1).get("payproportionofcompany"));
    }

    @Test
    void exportWithoutSelectionExportsAllAfterConfirmOrTellsThereIsNothing() {
        ListView list = Host.openList("sitbs_sinsurstd");
        list.invokeOperation("exportlist");
        // With nothing selected and default options, the list only shows a tip that there is no
        // data to export.
        assertEquals("[没有可导出的数据。]", list.getNotifications("tip").toString());
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_sinsurstd");
        p.setListUserOption(new ListUserOption());
        p.getListUserOption().setDefaultExportListAll(true);
        list = (ListView) Host.open(p);
        list.invokeOperation("exportlist");
        // With defaultExportListAll the list asks whether to export all 2 rows, and it opens no
        // progress child until the answer comes.
        assertEquals("未选择数据，是否导出全部2条？", list.getMessageBox()[0]);
        assertTrue(list.getChildren().isEmpty());
        Host.answer(list, MessageBoxResult.Yes);
        assertEquals(2, Store.query("bos_exportlog").get(0).getInt("count"));
    }

    @Test
    void exportDetailsListsTheExportLogsOfStandards() {
        // A log of another business object, which the details list must leave out.
        StdFixture.save("bos_exportlog", 0, "other", o -> o.set("bizobject", "other"));
        ListView list = Host.openList("sitbs_sinsurstd");
        list.select(s1);
        list.invokeOperation("exportlist");
        list.invokeOperation("exportdetails");
        // Index 1 because the progress form opened by exportlist is child 0.
        ListView logs = (ListView) list.getChildren().get(1);
        assertEquals("bos_exportlog", logs.getBillFormId());
        assertEquals(1, logs.getRows().size());
        // The log's bizobject holds the standards' display name, not the entity key.
        assertEquals("社保标准", logs.getRows().get(0).getString("bizobject"));
    }

    /**
     * Row 0 supplies the column keys and row 1 is skipped, so data starts at row 2. LinkedHashMap
     * keeps sheet column order, and DataFormatter returns the displayed text, which is why numbers
     * come back as formatted strings.
     */
    private static List<Map<String, String>> read(String path) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(new File(path))) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++) {
                    Row line = sheet.getRow(r);
                    row.put(sheet.getRow(0).getCell(c).getStringCellValue(), new DataFormatter().formatCellValue(line.getCell(c)));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
