package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.Host;
import kd.bos.host.Store;

class CoanddimRefImportPluginTest {

    @Test
    void relationsAreMatchedByWelfarePayer() throws Exception {
        Store.clear();
        Object wp1 = save("sitbs_welfarepayer", "number", "WP1").getPkValue();
        save("sitbs_welfarepayer", "number", "WP2");
        save("sitbs_sinsurstd", "number", "S1");
        save("sitbs_sinsurstd", "number", "S2");
        Object old = save("sitbs_coanddimref", "number", "R1", "welfarepayer", wp1).getPkValue();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_insuimportstart");
        p.setAppId("sitbs");
        p.setCustomParam("BillFormId", "sitbs_coanddimref");
        p.setCustomParam("ImportPlugin", CoanddimRefImportPlugin.class.getName());
        ImportContext ctx = Host.importFile(Host.open(p), xlsx(new String[]{"welfarepayer.number", "mulsinsurstd.number", "bsed"},
                new String[]{"参保单位", "参保标准", "生效日期"}, new String[]{"WP1", "S1,S2", "2024-03-01"},
                new String[]{"WP2", "S2", "2024-03-01"}, new String[]{"WP3", "S1", "2024-03-01"}), "overridenew");
        assertEquals("sitbs", ctx.getOption().get("appid"));
        assertEquals("welfarepayer", ctx.getOption().get("KeyFields"));
        assertEquals(List.of(5), ctx.getLogger().getFailedRows());
        assertEquals(2, Store.query("sitbs_coanddimref").size());
        assertEquals(2, Store.load("sitbs_coanddimref", old).getDynamicObjectCollection("mulsinsurstd").size());
        assertEquals("参保单位", new CoanddimRefImportPlugin().getOverrideFieldsConfig().get(0).getCaption().toString());
    }
}
