/*
 * Drives the list import of the social-insurance app end to end. Each import opens an entity list
 * under app sinsur_cn, runs a toolbar import operation, points the first child form at a temporary
 * workbook built by xlsx, and confirms it with btnok. The test then reads the host's last import
 * option, the form's error notifications and the store, so Store.clear must run first for the row
 * counts to hold.
 */
package kd.sit.sitbs.formplugin.web.sinsur;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SInsurBatchImportPluginTest {

    /** Opens the list in the app, starts its import operation and imports the rows with OK. */
    private static FormView importFrom(String entity, String operation, String[]... rows) throws Exception {
        // The same id goes into both the app and the permission-check app, so the import runs
        // under sinsur_cn.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setAppId("sinsur_cn");
        p.setCheckRightAppId("sinsur_cn");
        ListView list = (ListView) Host.open(p);
        list.invokeOperation(operation);
        // The import operation opens its start form as the list's first child. The file path and
        // the OK click go to that form, and it is returned so callers can read its notifications.
        FormView start = list.getChildren().get(0);
        start.getModel().setValue("filepath", xlsx(rows).getPath());
        Host.click(start, "btnok");
        return start;
    }

    @Test
    void importsCarryTheAppIdAndLogBadRows() throws Exception {
        Store.clear();
        Object type = save("sitbs_welfaretype", "number", "T1").getPkValue();
        FormView items = importFrom("sitbs_insuranceitem", "bar_import",
                new String[]{"number", "name", "group.number"}, new String[]{"编码", "名称", "险种"},
                new String[]{"I1", "Item 1", "T1"}, new String[]{"I2", "Item 2", "T1"}, new String[]{"I3", "Item 3", "T9"});
        assertEquals("sinsur_cn", Host.getLastImport().getOption().get("appid"));
        // 5 is the sheet row of the I3 line: keys are in row 1, captions in 2, I1 in 3, I2 in 4
        // and I3 in 5. T9 was never saved, so only that row is reported and only I1 and I2 are
        // stored.
        assertEquals(List.of("5: group.number \"T9\" does not exist."), items.getNotifications("error"));
        assertEquals(List.of("I1:" + type, "I2:" + type), Store.query("sitbs_insuranceitem").stream()
                .map(i -> i.getString("number") + ":" + i.getLong("group.id")).collect(Collectors.toList()));

        importFrom("sitbs_welfaretype", "importdata", new String[]{"number", "name"}, new String[]{"编码", "名称"},
                new String[]{"T2", "Type 2"}, new String[]{"T3", "Type 3"});
        assertEquals("sinsur_cn", Host.getLastImport().getOption().get("appid"));
        // T1 saved at the start of the test plus the imported T2 and T3 make three.
        assertEquals(3, Store.query("sitbs_welfaretype").size());
    }
}
