/*
 * Exports the period list to an xlsx file in a JUnit temp directory and reads it back with Apache
 * POI. The check is that the refstatus column holds display names rather than codes. After
 * refstatus is hidden, a second export overwrites the same file, and period 2003's name in row 2,
 * column 0 still reads "1".
 */
package kd.sit.sitbs.formplugin.web.period;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class TaxPeriodExportPluginTest {

    @Test
    void exportShowsReferenceStatusNames(@TempDir File dir) throws Exception {
        PeriodSeed.taxPeriods();
        // Period 2003 is named "1", the same text as a status code. Row 2 therefore checks that
        // the name cell stays "1" while the status cell shows the unreferenced name.
        save("sitbs_taxperiod", 2003L, "name", "1", "taxperiodprg", 1001L, "refstatus", "0");
        save("sitbs_taxcalresult", 9001L, "period", Store.load("sitbs_taxperiod", 2001L));
        ListView list = TaxPeriodTreeListPluginTest.open("sitbs");
        File file = new File(dir, "periods.xlsx");
        Host.exportList(list, file);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("引用状态", sheet.getRow(0).getCell(3).getStringCellValue());
            assertEquals("P1 已引用", sheet.getRow(1).getCell(0).getStringCellValue() + " " + sheet.getRow(1).getCell(3).getStringCellValue());
            assertEquals("1 未引用", sheet.getRow(2).getCell(0).getStringCellValue() + " " + sheet.getRow(2).getCell(3).getStringCellValue());
        }
        // With the status column hidden, the name cell must still read "1", so only the status
        // column's values are converted.
        Host.hideColumn(list, "refstatus");
        Host.exportList(list, file);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            assertEquals("1", wb.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
    }
}
