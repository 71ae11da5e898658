/*
 * Tests the tax group list: disable and enable wait for a confirmation, a name link opens the
 * categories of that group, and a link to a deleted group reports an error.
 */
package kd.sit.sitbs.formplugin.basecfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TaxGroupListTest {

    private final HRBaseServiceHelper groups = new HRBaseServiceHelper("sitbs_taxgroup");
    private Object salary;
    private Object labour;

    @BeforeEach
    void setUp() {
        Store.clear();
        salary = save("sitbs_taxgroup", "G01", null);
        labour = save("sitbs_taxgroup", "G02", null);
    }

    /**
     * Saves a record of the given entity with name number + " name", links it to group only when
     * group is not null, and returns the new id. TaxCategoryListTest reuses it for both groups and
     * categories.
     */
    static Object save(String entity, String number, Object group) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject o = helper.generateEmptyDynamicObject();
        o.set("number", number);
        o.set("name", number + " name");
        if (group != null) {
            o.set("group", group);
        }
        return helper.saveOne(o);
    }

    @Test
    void disableAsksFirstAndRunsOnYes() {
        ListView list = Host.openList("sitbs_taxgroup");
        list.select(salary);
        list.invokeOperation("disable");
        assertNotNull(list.getMessageBox());
        assertEquals("1", groups.queryOne(salary).getString("enable"));
        Host.answer(list, MessageBoxResult.Yes);
        assertEquals("0", groups.queryOne(salary).getString("enable"));
        assertEquals("1", groups.queryOne(labour).getString("enable"));

        list.select(salary);
        list.invokeOperation("enable");
        Host.answer(list, MessageBoxResult.Cancel);
        assertEquals("0", groups.queryOne(salary).getString("enable"));
    }

    @Test
    void nameLinkOpensCategoriesOfTheGroup() {
        save("sitbs_taxcategory", "C01", salary);
        save("sitbs_taxcategory", "C02", labour);
        ListView list = Host.openList("sitbs_taxgroup");
        assertTrue(Host.hyperLink(list, "name", salary).isCancel());
        FormView child = list.getChildren().get(0);
        ListShowParameter p = child.getFormShowParameter();
        assertEquals("sitbs_taxcategory", p.getBillFormId());
        assertEquals(salary, p.getCustomParam("taxgroupid"));
        assertEquals(Collections.singletonList("C01"),
                ((ListView) child).getRows().stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void linkToDeletedGroupReportsIt() {
        ListView list = Host.openList("sitbs_taxgroup");
        Store.delete("sitbs_taxgroup", Collections.singletonList(labour));
        Host.hyperLink(list, "name", labour);
        assertEquals(1, list.getNotifications("error").size());
        assertTrue(list.getChildren().isEmpty());
        assertNull(list.getRows().stream().filter(r -> labour.equals(r.getPkValue())).findAny().orElse(null));
    }
}
