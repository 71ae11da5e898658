/*
 * Imports payer–standard relations through the list's "importdata" operation in "overridenew"
 * mode. The sheet has three data rows: WP1 already has relation R1, WP2 has no relation, and WP3
 * does not exist. The WP3 row is rejected with an error naming the missing number, and the import
 * carries app id "sitbs". Two relations remain: R1, now holding both S1 and S2, and one more
 * relation.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class CoanddimRefImportPluginTest {

    @Test
    void relationsAreMatchedByWelfarePayer() throws Exception {
        Store.clear();
        Object wp1 = save("sitbs_welfarepayer", "number", "WP1").getPkValue();
        save("sitbs_welfarepayer", "number", "WP2");
        save("sitbs_sinsurstd", "number", "S1");
        save("sitbs_sinsurstd", "number", "S2");
        Object old = save("sitbs_coanddimref", "number", "R1", "welfarepayer", wp1).getPkValue();
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_coanddimref");
        p.setAppId("sitbs");
        ListView list = (ListView) Host.open(p);
        list.invokeOperation("importdata");
        FormView start = list.getChildren().get(0);
        // The first array holds field keys and the second holds column titles; each further array
        // is one data row. The cell "S1,S2" gives WP1 two standards.
        start.getModel().setValue("filepath", xlsx(new String[]{"welfarepayer.number", "mulsinsurstd.number", "bsed"},
                new String[]{"参保单位", "参保标准", "生效日期"}, new String[]{"WP1", "S1,S2", "2024-03-01"},
                new String[]{"WP2", "S2", "2024-03-01"}, new String[]{"WP3", "S1", "2024-03-01"}).getPath());
        // In this mode the WP1 row updates R1 in place rather than adding a second relation for
        // WP1.
        start.getModel().setValue("importtype", "overridenew");
        Host.click(start, "btnok");
        assertEquals("sitbs", Host.getLastImport().getOption().get("appid"));
        assertEquals(List.of("5: welfarepayer.number \"WP3\" does not exist."), start.getNotifications("error"));
        assertEquals(2, Store.query("sitbs_coanddimref").size());
        assertEquals(2, Store.load("sitbs_coanddimref", old).getDynamicObjectCollection("mulsinsurstd").size());
    }
}
