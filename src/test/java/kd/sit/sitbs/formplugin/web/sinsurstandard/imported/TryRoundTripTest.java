package kd.sit.sitbs.formplugin.web.sinsurstandard.imported;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class TryRoundTripTest {
    @Test
    void tryIt() {
        StdFixture.seed();
        DynamicObject grant = Store.newObject("sitbp_permgrant");
        grant.set("user", 1L);
        grant.set("entity", "sitbs_sinsurstd");
        grant.set("permitem", "4730fc9f000003ae");
        Store.save(grant);
        Object a = StdFixture.std("S01", "12.3456");
        Object b = StdFixture.std("S02", "7");
        for (Object pk : new Object[]{a, b}) {
            DynamicObject s = Store.load("sitbs_sinsurstd", pk);
            s.set("country", pk == a ? StdFixture.CHINA : null);
            s.set("status", "A");
            Store.save(s);
        }
        ListView list = Host.openList("sitbs_sinsurstd");
        list.select(a, b);
        list.invokeOperation("exportlist");
        String file = list.getChildren().get(0).getDownloads().get(0);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbs_sinsurstdhisimport");
        p.setCheckRightAppId("sitbs");
        p.setCustomParam("BillFormId", "sitbs_sinsurstdmd");
        p.setCustomParam("ImportPlugin", SInsuranceStandardBatchImportPlugin.class.getName());
        FormView view = Host.open(p);
        view.getModel().setValue("filepath", file);
        view.getModel().setValue("importtype", "override");
        view.getModel().setValue("keyfields", "number");
        Host.click(view, "btnok");
        view.getNotifications().forEach(n -> System.out.println("TRY " + n[0] + " " + n[1]));
        Store.query("sitbs_sinsurstd").forEach(s -> System.out.println("TRY " + s.getString("number") + " " + s.getString("status")
                + " " + s.getString("iscurrentversion") + " " + s.getDynamicObjectCollection("stdentryentity").get(0).getDynamicObjectCollection("subentryentity").size()
                + " " + s.getDynamicObjectCollection("stdentryentity").get(0).getDynamicObjectCollection("subentryentity").get(0).getString("itemvalue")));
    }
}
