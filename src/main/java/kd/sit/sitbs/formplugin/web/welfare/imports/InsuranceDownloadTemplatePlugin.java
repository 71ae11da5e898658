/*
 * Builds a downloadable Excel import template in a streaming workbook. export writes the
 * metadata-driven header into sheet1 through prepareExportData, then adds sheet2 listing insurance
 * property records, and flushes the workbook through CommonExcelWriter using the view's data
 * entity type. sheet1 is created before sheet2, so the sheets keep that order. Any failure is
 * logged and rethrown as a RuntimeException.
 */
package kd.sit.sitbs.formplugin.web.welfare.imports;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class InsuranceDownloadTemplatePlugin extends AbstractDownloadTemplatePlugin {
    /**
     * Field keys
     */
    private static final String[] FIELD_KEYS = {"number", "name", "country.name", "datatype.name", "dataprecision.name", "dataround.name"};
    private static Log log = LogFactory.getLog(InsuranceDownloadTemplatePlugin.class);

	@Override
	public String export(String templateId, String routeAppId, String formId, String plugin, String extendData,
                         String fileName) {
	    try (SXSSFWorkbook wb = new SXSSFWorkbook(5000)) {
            // An empty template id yields an empty string, and nothing is written.
            if (HRStringUtils.isEmpty(templateId)) {
                return "";
            }
            wb.setCompressTempFiles(true);
            this.prepareExportData(routeAppId, formId, templateId, plugin, extendData, wb);

            // 获取社保/公积金属性值
            InsuranceDownloadTemplatePlugin.createInsurancePropDataRows(wb);
            CommonExcelWriter excelWriter = new CommonExcelWriter(wb);
            InsuranceDownloadTemplatePlugin.log.info("InsuranceDownloadTemplatePlugin.export: end");
            return excelWriter.flush(this.getView().getModel().getDataEntityType(), fileName);
        } catch (Exception e) {
	        InsuranceDownloadTemplatePlugin.log.error("InsuranceDownloadTemplatePlugin.export, export template error:{}", e.getMessage());
	        // Only the message is logged, but wrapping keeps the full cause for the caller.
	        throw new RuntimeException(e);
        }
	}

    public void prepareExportData(String routeAppId, String formId, String templateId, String plugin, String extenddata, SXSSFWorkbook wb) {
        // A null plugin is sent as an empty string. A non-numeric templateId makes Long.parseLong
        // throw, which export catches and rethrows.
        String exportJSon = (String) DispatchServiceHelper.invokeBOSService(routeAppId, "MetadataService", "getExportWriter",
                new Object[]{formId, Long.parseLong(templateId), plugin == null ? "" : plugin, extenddata});
        // The service's JSON reply is parsed into column formats, and writeHeader uses them to
        // build the header of sheet1.
        List<ExportWriterFormat> format = JSON.parseArray(exportJSon, ExportWriterFormat.class);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriter.writeHeader(wb, sheet, styles, format);
    }

	/**
	 * 将社保/公积金属性值写入 sheet2
	 *
	 * @param wb 工作簿
	 */
    public static void createInsurancePropDataRows(Workbook wb) {
        String sqlSelect = String.join(",", FIELD_KEYS);
        List<DynamicObject> insurTypeAttrDys = getInsurancePropData(sqlSelect);
        Sheet sheet = wb.createSheet("sheet2");
        // 表头行
        String[] headCells = {SocInsuranceErrInfoEnum.COMMON_FIELD_NUMBER.getErrInfo(), SocInsuranceErrInfoEnum.COMMON_FIELD_NAME.getErrInfo(),
                SocInsuranceErrInfoEnum.COMMON_FIELD_COUNTRY.getErrInfo(), SocInsuranceErrInfoEnum.COMMON_DATA_TYPE.getErrInfo(),
                SocInsuranceErrInfoEnum.COMMON_DATA_ACCURACY.getErrInfo(), SocInsuranceErrInfoEnum.COMMON_HANDLE_DATA_ACCURACY.getErrInfo()};
        // Uses <= so the loop runs size+1 times: row 0 is the header and row i holds record i-1.
        // For example, 3 records give rows 0 to 3, and no records give the header row alone.
        for (int index = 0; index <= insurTypeAttrDys.size(); index++) {
            Row row = sheet.createRow(index);
            for (int cellIndex = 0; cellIndex < FIELD_KEYS.length; cellIndex++) {
                if (0 == index) {
                    // Widens the name and data precision columns to 3072 units (12 characters,
                    // since the width is in 1/256 of a character). This is done only while writing
                    // the header row.
                    if (1 == cellIndex || 4 == cellIndex) {
                        sheet.setColumnWidth(cellIndex, 3072);
                    }
                }
                String cellVal;
                if (index == 0) {
                    cellVal = headCells[cellIndex];
                } else {
                    // Dotted keys such as country.name read the name of the referenced object.
                    cellVal = insurTypeAttrDys.get(index - 1).getString(FIELD_KEYS[cellIndex]);
                }
                CellStyle style = wb.createCellStyle();
                setBorderStyle(style);
                Cell cell = row.createCell(cellIndex);
                cell.setCellValue(cellVal);
                cell.setCellStyle(style);
            }
        }
    }

    public static List<DynamicObject> getInsurancePropData(String sqlSelect) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceprop");
        // Keeps only records matching the common audit/enable filter, sorted by number in
        // ascending order.
        DynamicObject[] insurTypeAttrDys = helper.query(sqlSelect, SInsuranceCommonService.getAuditAndEnableQFilter().toArray(), "number asc");
        // A null query result becomes an empty list, so the caller's loop still writes the header
        // row.
        return Optional.ofNullable(insurTypeAttrDys).map(Arrays::asList).orElseGet(Collections::emptyList);
    }

    /**
     * Every sheet2 cell gets wrapped text and thin borders on all four sides.
     */
    private static void setBorderStyle(CellStyle cellStyle) {
        cellStyle.setWrapText(true);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }
}
