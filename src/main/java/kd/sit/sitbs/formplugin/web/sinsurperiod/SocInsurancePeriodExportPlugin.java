/*
 * After a list export, rewrites the reference status column of the exported spreadsheet so that it
 * shows each combo option's localized name instead of its stored value. The first sheet of the
 * file is read as an XLSX workbook, and row 0 is searched for the header that equals the refstatus
 * field's display name. In every later row, the cell in that column is replaced when its text
 * equals a combo item value. The workbook is then written back over the same file, and any error
 * is logged but not rethrown.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SocInsurancePeriodExportPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(SocInsurancePeriodExportPlugin.class);

    @Override
    public void afterExportFile(ExportFileEvent exportFileEvent) {
        File file = exportFileEvent.getFile();
        // Without a file there is nothing to rewrite.
        if (file == null) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sitbs_sinsurperiod");
        ComboProp refStatus = (ComboProp) mainEntityType.getProperty("refstatus");
        List<ValueMapItem> comboItems = refStatus.getComboItems();
        // The header text is matched against the display name in the current locale, so the column
        // is found only when the export uses the same language.
        String fieldName = refStatus.getDisplayName().getLocaleValue();
        Workbook wb = null;
        FileOutputStream out = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            wb = new XSSFWorkbook(fis);
            Sheet sheet = wb.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.rowIterator();
            // If no header cell matches the field's display name, no column is rewritten.
            int columnIndex = -1;
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                int rowNum = row.getRowNum();
                // Row 0 is taken as the header; when several header cells match, the last one
                // wins.
                if (rowNum == 0) {
                    Iterator<Cell> cellIterator = row.cellIterator();
                    while (cellIterator.hasNext()) {
                        Cell cell = cellIterator.next();
                        if (fieldName.equals(cell.getStringCellValue())) {
                            columnIndex = cell.getColumnIndex();
                        }
                    }
                } else if (columnIndex >= 0) {
                    // Rows without a cell in that column are left as they are.
                    Cell cell = row.getCell(columnIndex);
                    if (cell == null) {
                        continue;
                    }
                    // The style is read first because createCell below replaces the existing cell
                    // at that index with a new blank one.
                    CellStyle cellStyle = cell.getCellStyle();
                    for (ValueMapItem comboItem : comboItems) {
                        if (comboItem.getValue().equals(cell.getStringCellValue())) {
                            // For example, a cell holding an option's stored value becomes a new
                            // cell holding that option's localized name, in the same style.
                            cell = row.createCell(columnIndex);
                            cell.setCellStyle(cellStyle);
                            cell.setCellValue(comboItem.getName().getLocaleValue());
                        }
                    }
                }
            }
            // The output stream is opened only after the whole sheet has been read from the input,
            // and it overwrites the exported file in place.
            out = new FileOutputStream(file);
            wb.write(out);
            out.close();
        } catch (Throwable e) {
            logger.error(e);
        } finally {
            // Closing here covers failures before the explicit close; closing the stream again
            // after a normal close has no further effect.
            try {
                if (wb != null) {
                    wb.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }
}
