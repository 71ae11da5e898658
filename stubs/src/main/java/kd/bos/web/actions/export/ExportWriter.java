// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.web.actions.export;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public final class ExportWriter {
    private ExportWriter() {
    }

    /** Writes the template header: row 1 the field keys (what the import reads), row 2 the captions. */
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, List<ExportWriterFormat> format) {
        Row keys = sheet.createRow(0);
        Row names = sheet.createRow(1);
        for (int i = 0; i < format.size(); i++) {
            Cell key = keys.createCell(i);
            key.setCellValue(format.get(i).getKey());
            key.setCellStyle(styles.getHeadStyle());
            Cell name = names.createCell(i);
            name.setCellValue(format.get(i).getName());
            name.setCellStyle(styles.getHeadStyle());
        }
    }
}
