/*
 * Drives the insurance item list of form sitbs_insuranceitem through the test host. setUp clears
 * the store and saves two countries, a country app bound to country 1000001, one welfare type per
 * country (T1 and T2) and one item I1 under T1. Each test opens the list under an app id and
 * checks the type tree, the new, import and delete operations, or the exported file. Because the
 * store is cleared before every test, no record carries over from one test to the next.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.country;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.countryApp;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class InsuranceItemListTest {
    /**
     * Keys of welfare types T1 (country 1000001) and T2 (country 1000002); tests click tree nodes
     * by the string form of these keys.
     */
    private Object cn;
    private Object t2;

    @BeforeEach
    void setUp() {
        Store.clear();
        country(1000001L, "001");
        country(1000002L, "065");
        countryApp("sinsur_cn", 1000001L);
        cn = save("sitbs_welfaretype", "number", "T1", "name", "养老保险", "country", 1000001L).getPkValue();
        t2 = save("sitbs_welfaretype", "number", "T2", "name", "CPF", "country", 1000002L).getPkValue();
        save("sitbs_insuranceitem", "number", "I1", "group", cn);
    }

    /**
     * Sets both the app and the permission-check app to the given id, so one store can be seen
     * once under the country app and once under sitbs.
     */
    private static ListView list(String app) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_insuranceitem");
        p.setAppId(app);
        p.setCheckRightAppId(app);
        p.setCaption("险种项目");
        return (ListView) Host.open(p);
    }

    /**
     * Reads only the root's direct children, in tree order, so deeper nodes never take part in the
     * comparisons.
     */
    private static List<String> nodes(ListView list) {
        return list.getTreeListView().getTreeModel().getRoot().getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void countryAppTreeShowsItsCountryOnly() {
        ListView list = list("sinsur_cn_id");
        assertEquals(List.of("养老保险"), nodes(list));
        // The two tree-scope options and the new, edit and delete buttons must all be hidden; the
        // key is passed as the assertion message, so a failure names the control.
        for (String key : new String[]{"iscontainnow", "iscontainlower", "btnnew", "btnedit", "btndel"}) {
            assertFalse(list.isVisible(key), key);
        }
        assertEquals("请输入险种名称", list.getState("searchap").get("emptytip").toString());
        // Reopened under sitbs, the same store gives both types, T1 then T2, so the narrowing
        // comes from the app id and not from the data.
        assertEquals(List.of("养老保险", "CPF"), nodes(list("sitbs")));
    }

    @Test
    void newItemNeedsAnInsuranceType() {
        ListView list = list("sitbs");
        // With no tree node picked, new only tips and opens no card.
        list.invokeOperation("new");
        assertEquals(List.of("请选择一个险种。"), list.getNotifications("tip"));
        assertTrue(list.getChildren().isEmpty());
        // Clicking T1 narrows the rows to I1, the only item stored under it.
        list.getTreeListView().clickNode(String.valueOf(cn));
        assertEquals(1, list.getRows().size());
        list.getTreeListView().clickNode(String.valueOf(t2));
        // This property is saved after the list has opened; the picker check below still expects
        // to find it.
        save("sitbs_insuranceprop", "name", "CPF rate", "country", 1000002L);
        list.invokeOperation("new");
        // The card takes the clicked type T2 as its group and that type's country 1000002, and its
        // insurancetypeattr picker is expected to list CPF rate.
        FormView card = list.getChildren().get(0);
        assertEquals("CPF", card.getModel().getDataEntity().getString("group.name"));
        assertEquals(1000002L, card.getModel().getDataEntity().getLong("country.id"));
        assertEquals(List.of("CPF rate"), Host.lookupRows(Host.f7(card, "insurancetypeattr", -1)).stream()
                .map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void importOpensTheImportStartAndRefreshesAfter() throws Exception {
        ListView list = list("sitbs");
        // Import opens sitbs_insuimportstart as the list's first child and passes the permission
        // item and the item form id as custom params.
        list.invokeOperation("bar_import");
        FormView start = list.getChildren().get(0);
        FormShowParameter p = start.getFormShowParameter();
        assertEquals("sitbs_insuimportstart", p.getFormId());
        assertEquals("4730fc9f000003ae", p.getCustomParam("PermissionItemId"));
        assertEquals("sitbs_insuranceitem", p.getCustomParam("BillFormId1"));
        // The sheet handed over by path holds two new items, I2 under T1 and I3 under T2.
        start.getModel().setValue("filepath", xlsx(new String[]{"number", "group.number"}, new String[]{"编码", "险种"},
                new String[]{"I2", "T1"}, new String[]{"I3", "T2"}).getPath());
        // After btnok the list still shows 1 row. It shows 3 rows (I1 plus both imports) only once
        // the start form is closed.
        Host.click(start, "btnok");
        assertEquals(1, list.getRows().size());
        start.close();
        assertEquals(3, list.getRows().size());
    }

    @Test
    void deleteIgnoresReferencesOfCalculationTables() {
        ListView list = list("sitbs");
        // Selects I1, the only stored item.
        list.select(Store.query("sitbs_insuranceitem").get(0).getPkValue());
        // The option is created here and passed in, so the test can read back what delete wrote
        // into it.
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        list.invokeOperation("delete", option);
        // The four entity ids are compared as one exact comma-joined string, so a different order
        // fails.
        assertEquals("hcsi_calperson,hcsi_calperson_tpl,hcsi_sinsuradjrec,hcsi_dclperson", option.getVariableValue("ignorerefentityids"));
        assertTrue(Store.query("sitbs_insuranceitem").isEmpty());
    }

    @Test
    void exportedListGetsTheSheetOfInsuranceProperties() throws Exception {
        // P1 has country 1000001, status C and enable 1. P2 has status A and no country, and only
        // one property row is expected in sheet2.
        save("sitbs_insuranceprop", "number", "P1", "name", "单位比例", "country", 1000001L, "status", "C", "enable", "1");
        save("sitbs_insuranceprop", "number", "P2", "name", "未审核", "status", "A", "enable", "1");
        ListView list = list("sitbs");
        // exportlist runs before Host.exportList writes the file. After the export, the page cache
        // entry exportKey is expected to be null.
        list.invokeOperation("exportlist");
        File file = File.createTempFile("items", ".xlsx");
        file.deleteOnExit();
        Host.exportList(list, file);
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            assertEquals(2, wb.getNumberOfSheets());
            // Row 0 of sheet2 is the header and row 1, also the last row, is P1; its third cell
            // shows its country as C001.
            assertEquals("C001", wb.getSheet("sheet2").getRow(1).getCell(2).getStringCellValue());
            assertEquals(1, wb.getSheet("sheet2").getLastRowNum());
        }
        assertEquals(null, list.getPageCache().get("exportKey"));
    }
}
