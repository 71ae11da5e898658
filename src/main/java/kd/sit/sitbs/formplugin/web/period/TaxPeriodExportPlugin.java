/*
 * Rewrites an exported list workbook in place after export. It looks in row 0 of the first sheet
 * for the header equal to the localized display name of the refstatus field. In that column, it
 * replaces each later cell whose text equals a combo option value with that option's localized
 * name, keeping the cell style. The workbook is then written back over the same file. Any failure
 * is logged and not rethrown, so the export itself still completes.
 */
package kd.sit.sitbs.formplugin.web.period;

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

/**
 * ClassName: TaxPeriodExportPlugin <br>
 * Description: 计税期间列表导出插件，将引用状态列的值转换为显示名称 <br>
 */

public class TaxPeriodExportPlugin extends AbstractListPlugin {

    private static final Log logger =  LogFactory.getLog(TaxPeriodExportPlugin.class);
    @Override
    public void afterExportFile(ExportFileEvent event) {
        // With no exported file there is nothing to convert.
        File file = event.getFile();
        if (file != null) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sitbs_taxperiod");
            ComboProp refStatus = (ComboProp)mainEntityType.getProperty("refstatus");
            List<ValueMapItem> comboItems = refStatus.getComboItems();
            // 获取引用状态字段显示名称
            String fieldName = refStatus.getDisplayName().getLocaleValue();
            Workbook wb = null;
            FileOutputStream out = null;
            try(FileInputStream fis = new FileInputStream(file)) {
                // XSSFWorkbook reads only the .xlsx format; any other content throws, and the
                // catch below logs it, leaving the file unchanged.
                wb = new XSSFWorkbook(fis);
                // Only the first sheet is converted.
                Sheet sheet = wb.getSheetAt(0);
                Iterator<Row> rowIterator = sheet.rowIterator();
                // If no header matches the display name, this stays -1 and no column is converted.
                int columnIndex = -1;
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    int rowNum = row.getRowNum();
                    // The sheet's row iterator returns rows in row-number order, so the header row
                    // 0 sets columnIndex before any data row is checked.
                    if (rowNum == 0) {
                        Iterator<Cell> cellIterator = row.cellIterator();
                        // 获取表头
                        while (cellIterator.hasNext()) {
                            Cell cell = cellIterator.next();
                            // If several headers match, the last one wins. A numeric header cell
                            // makes getStringCellValue throw, which aborts the whole conversion
                            // into the catch.
                            if (fieldName.equals(cell.getStringCellValue())) {
                                // 获取引用状态字段列的索引
                                columnIndex = cell.getColumnIndex();
                            }
                        }
                    } else if (columnIndex >= 0) {
                        // Rows with no cell in that column are left as they are.
                        Cell cell = row.getCell(columnIndex);
                        if (cell == null) {
                            continue;
                        }
                        CellStyle cellStyle = cell.getCellStyle();
                        for (ValueMapItem comboItem : comboItems) {
                            if (comboItem.getValue().equals(cell.getStringCellValue())) {
                                // createCell at an existing index replaces the old cell, so the
                                // saved style is reapplied to keep the column's formatting.
                                cell = row.createCell(columnIndex);
                                cell.setCellStyle(cellStyle);
                                cell.setCellValue(comboItem.getName().getLocaleValue());
                            }
                        }
                    }
                }
                // The input stream has already been read fully into the workbook, so the same file
                // can be overwritten here.
                out = new FileOutputStream(file);
                wb.write(out);
                wb.close();
                out.close();
            } catch (Throwable e) {
                logger.error(e);
            } finally {
                // Each close has its own try, so a failure closing the workbook still lets the
                // output stream close; this path matters when an exception skipped the closes
                // above.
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
}
