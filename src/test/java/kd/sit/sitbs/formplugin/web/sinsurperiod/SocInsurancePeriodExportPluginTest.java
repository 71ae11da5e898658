/*
 * Checks the list export of periods: the reference status column is written as readable text,
 * "已引用" for the period a calculation result points to and "未引用" for one saved with refstatus "0".
 * It then checks that a digit-only name is still exported as text after that column is hidden.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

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

class SocInsurancePeriodExportPluginTest {

    @Test
    void exportShowsReferenceStatusNames(@TempDir File dir) throws Exception {
        SinsurPeriodSeed.seed();
        save("sitbs_sinsurperiod", 3011L, "name", "CN 2024-01", "periodtype", 1010L, "refstatus", "0");
        // A calculation result pointing at period 3010 makes 3010 the referenced row 1, while 3011
        // becomes row 2.
        save("sitbs_sinsurcalresult", 9001L, "period", Store.load("sitbs_sinsurperiod", 3010L));
        ListView list = SinsurPeriodSeed.open("sitbs");
        File file = new File(dir, "periods.xlsx");
        Host.exportList(list, file);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("引用状态", sheet.getRow(0).getCell(4).getStringCellValue());
            assertEquals("已引用", sheet.getRow(1).getCell(4).getStringCellValue());
            assertEquals("未引用", sheet.getRow(2).getCell(4).getStringCellValue());
        }

        // Renaming 3011 to "1" and hiding refstatus checks that the first column still holds the
        // string "1", read with getStringCellValue.
        save("sitbs_sinsurperiod", 3011L, "name", "1", "periodtype", 1010L, "refstatus", "0");
        Host.hideColumn(list, "refstatus");
        list.refresh();
        Host.exportList(list, file);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            assertEquals("1", wb.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
    }
}
