/*
 * Tests the import start form sitbs_insuimportstart for insurance items, with
 * InsuranceDownloadTemplatePlugin as its custom plugin. Template download is refused without the
 * import permission. The downloaded template carries a second sheet listing the enabled insurance
 * properties, and newtemplate opens an import template for the item form. setUp clears the store
 * and opens the start form with the same custom params each time.
 */
package kd.sit.sitbs.formplugin.web.welfare.imports;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.country;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.grant;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

class ImportStartInsurancePluginTest {
    /**
     * The start form opened in setUp; tests find the forms it opens among its children.
     */
    private FormView start;

    @BeforeEach
    void setUp() {
        Store.clear();
        // PermissionItemId and BillFormId1 match what the list's import passes in
        // InsuranceItemListTest; BillFormId is the item form as well.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_insuimportstart");
        p.setCustomParam("BillFormId", "sitbs_insuranceitem");
        p.setCustomParam("BillFormId1", "sitbs_insuranceitem");
        p.setCustomParam("CheckRightAppId", "sitbs");
        p.setCustomParam("RealPermissionEntityId", "sitbs_insuranceitem");
        p.setCustomParam("PermissionItemId", "4730fc9f000003ae");
        p.setCustomParam("OperateName", "引入");
        p.setCustomParam("CustPlugin", InsuranceDownloadTemplatePlugin.class.getName());
        p.setCustomParam("VisibleField", JSONArray.parseArray("[\"btnok\"]"));
        start = Host.open(p);
    }

    /**
     * Grants the permission item first, so the download click passes the right check and the
     * download form becomes the start form's first child.
     */
    private FormView downloadForm() {
        grant("sitbs_insuranceitem", "4730fc9f000003ae");
        Host.click(start, "btndownload");
        return start.getChildren().get(0);
    }

    @Test
    void templateDownloadNeedsTheImportRight() {
        // Without the grant, btnok is hidden and the download click only tips, opening nothing.
        assertFalse(start.isVisible("btnok"));
        Host.click(start, "btndownload");
        assertEquals(List.of("无“引入”的权限，请联系管理员。"), start.getNotifications("tip"));
        assertTrue(start.getChildren().isEmpty());

        FormView download = downloadForm();
        assertEquals("bos_downloadtemplate", download.getFormShowParameter().getFormId());
        assertEquals("sitbs_insuranceitem", download.getFormShowParameter().getCustomParam("BillFormId"));
        assertEquals("IMPT", download.getFormShowParameter().getCustomParam("TemplateType"));
    }

    @Test
    void downloadedTemplateListsTheInsuranceProperties() throws Exception {
        country(1000001L, "001");
        // P2 is saved before P1, but P1 is expected first in sheet2. P3 is disabled and has no
        // country.
        save("sitbs_insuranceprop", "number", "P2", "name", "个人比例", "country", 1000001L, "status", "C", "enable", "1");
        save("sitbs_insuranceprop", "number", "P1", "name", "单位比例", "country", 1000001L, "status", "C", "enable", "1");
        save("sitbs_insuranceprop", "number", "P3", "name", "停用", "status", "C", "enable", "0");
        FormView download = downloadForm();
        Host.click(download, "btnok");
        // The file name ends with the month and day, two digits each: month 3, day 5 gives
        // _0305.xlsx.
        LocalDate now = LocalDate.now();
        String url = download.getDownloads().get(0);
        assertTrue(url.endsWith(String.format("/数据模板_险种项目_%02d%02d.xlsx", now.getMonthValue(), now.getDayOfMonth())), url);
        // The file is read back from the attachment file service by the download url.
        try (Workbook wb = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            // Row 0 of sheet1 holds field keys, group.number among them; sheet2 holds a caption
            // header, then one row per property.
            assertTrue(cells(wb.getSheet("sheet1"), 0).contains("group.number"));
            Sheet props = wb.getSheet("sheet2");
            assertEquals(List.of("编码", "名称", "国家/地区", "数据类型", "数据精度", "精度处理（舍入）"), cells(props, 0));
            assertEquals(List.of("P1", "单位比例", "C001"), cells(props, 1).subList(0, 3));
            assertEquals("P2", cells(props, 2).get(0));
            // Last row index 2 means two property rows after the header, so P3 is absent.
            assertEquals(2, props.getLastRowNum());
        }
    }

    @Test
    void newTemplateOpensAnImportTemplateOfTheForm() {
        FormView download = downloadForm();
        Host.click(download, "newtemplate");
        // newtemplate opens bos_importtemplate as the download form's child, in ADDNEW status,
        // bound to the item form.
        FormShowParameter p = download.getChildren().get(0).getFormShowParameter();
        assertEquals("bos_importtemplate", p.getFormId());
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        assertEquals("sitbs_insuranceitem", p.getCustomParam("bindEntityId"));
    }

    /**
     * Reads cells 0 up to getLastCellNum, which POI gives as one past the last cell index. Every
     * cell in that range must exist and hold text, or the read throws.
     */
    private static List<String> cells(Sheet sheet, int row) {
        List<String> values = new ArrayList<>();
        Row r = sheet.getRow(row);
        for (int c = 0; c < r.getLastCellNum(); c++) {
            values.add(r.getCell(c).getStringCellValue());
        }
        return values;
    }
}
