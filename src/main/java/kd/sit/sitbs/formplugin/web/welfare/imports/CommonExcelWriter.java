/*
 * Lets an existing streaming POI workbook back the platform's Excel writer by assigning it in the
 * constructor.
 */
package kd.sit.sitbs.formplugin.web.welfare.imports;

import kd.bos.mvc.export.ExcelWriter;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * ExcelWriter 的子类
 */
public class CommonExcelWriter extends ExcelWriter {
    public CommonExcelWriter(SXSSFWorkbook wb) {
        this.wb = wb;
    }
}
