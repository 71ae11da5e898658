package kd.sit.sitbs.formplugin.web.sinsur;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbs.formplugin.web.sinsurtype.SocInsuranceTypeBatchImportPlugin;

class SInsurBatchImportPluginTest {

    private static ImportContext importFile(String entity, Class<?> plugin, String[]... rows) throws Exception {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_insuimportstart");
        p.setAppId("sinsur_cn");
        p.setCustomParam("BillFormId", entity);
        p.setCustomParam("ImportPlugin", plugin.getName());
        FormView start = Host.open(p);
        return Host.importFile(start, xlsx(rows), "new");
    }

    @Test
    void importsCarryTheAppIdAndLogBadRows() throws Exception {
        Store.clear();
        Object type = save("sitbs_welfaretype", "number", "T1").getPkValue();
        ImportContext items = importFile("sitbs_insuranceitem", SInsurBatchImportPlugin.class,
                new String[]{"number", "name", "group.number"}, new String[]{"编码", "名称", "险种"},
                new String[]{"I1", "Item 1", "T1"}, new String[]{"I2", "Item 2", "T1"}, new String[]{"I3", "Item 3", "T9"});
        assertEquals("sinsur_cn", items.getOption().get("appid"));
        assertEquals(List.of(5), items.getLogger().getFailedRows());
        assertEquals(List.of("I1:" + type, "I2:" + type), Store.query("sitbs_insuranceitem").stream()
                .map(i -> i.getString("number") + ":" + i.getLong("group.id")).collect(Collectors.toList()));

        ImportContext types = importFile("sitbs_welfaretype", SocInsuranceTypeBatchImportPlugin.class,
                new String[]{"number", "name"}, new String[]{"编码", "名称"}, new String[]{"T2", "Type 2"});
        assertEquals("sinsur_cn", types.getOption().get("appid"));
        assertEquals(2, Store.query("sitbs_welfaretype").size());
    }
}
