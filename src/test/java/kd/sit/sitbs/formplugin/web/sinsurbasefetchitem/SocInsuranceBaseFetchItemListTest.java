/*
 * Checks the list of social-insurance base fetch items, whose configuration-name column is filled
 * from, and links to, a fetch configuration. setUp saves two items through HRBaseServiceHelper, I1
 * created at 1000 ms and I2 at 2000 ms, both with the stored name "stored". It also saves an
 * enabled configuration Cfg A whose fetchitem is I1, so no configuration points at I2.
 */
package kd.sit.sitbs.formplugin.web.sinsurbasefetchitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SocInsuranceBaseFetchItemListTest {

    private DynamicObject item1;
    private DynamicObject item2;
    private Object cfg;

    @BeforeEach
    void setUp() {
        Store.clear();
        item1 = item("I1", 1000L);
        item2 = item("I2", 2000L);
        DynamicObject c = Store.newObject("hsbs_sinsbsfetchcfg");
        c.set("name", "Cfg A");
        c.set("enable", "1");
        c.set("fetchitem", item1);
        cfg = Store.save(c).getPkValue();
    }

    private static DynamicObject item(String number, long created) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurbsfetchitem");
        // Items are built and saved through the HR helper rather than Store. The saved object
        // itself is returned, and the tests read its pk from it after saveOne.
        DynamicObject o = helper.generateEmptyDynamicObject();
        o.set("number", number);
        o.set("createtime", new Date(created));
        o.set("sinsurbsfetchcfgname", "stored");
        helper.saveOne(o);
        return o;
    }

    @Test
    void listShowsAndOpensTheLinkedConfiguration() {
        ListView list = Host.openList("sitbs_sinsurbsfetchitem");
        // I2 is listed before I1, the reverse of their creation times of 1000 and 2000 ms, so
        // newer items come first.
        assertEquals(Arrays.asList("I2", "I1"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // I1's column shows the linked configuration's name, while I2, with no linked
        // configuration, keeps its stored value.
        assertEquals("Cfg A", list.getFormatValue(item1.getPkValue(), "sinsurbsfetchcfgname"));
        assertEquals("stored", list.getFormatValue(item2.getPkValue(), "sinsurbsfetchcfgname"));

        // Clicking I2's link is cancelled and opens nothing, since no configuration refers to it.
        assertTrue(Host.hyperLink(list, "sinsurbsfetchcfgname", item2.getPkValue()).isCancel());
        assertTrue(list.getChildren().isEmpty());
        // Clicking I1's link is also cancelled as a click, but it opens the configuration in view
        // status with its id as boid and history versions hidden.
        assertTrue(Host.hyperLink(list, "sinsurbsfetchcfgname", item1.getPkValue()).isCancel());
        BaseShowParameter p = (BaseShowParameter) list.getChildren().get(0).getFormShowParameter();
        assertEquals("hsbs_sinsbsfetchcfg", p.getFormId());
        assertEquals(cfg, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(cfg, p.getCustomParam("boid"));
        assertEquals("true", p.getCustomParam("hideHisversion"));
    }

    @Test
    void deleteIgnoresReferences() {
        ListView list = Host.openList("sitbs_sinsurbsfetchitem");
        list.select(item2.getPkValue());
        OperateOption option = OperateOption.create();
        // Only I2 is selected, so the delete leaves just one of the two items in the store.
        list.invokeOperation("delete", option);
        assertEquals("", option.getVariableValue("ignorerefentityids"));
        assertEquals(1, Store.query("sitbs_sinsurbsfetchitem").size());
    }
}
