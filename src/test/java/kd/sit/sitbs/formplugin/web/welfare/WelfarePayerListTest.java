/*
 * Tests the welfare payer list: the standards column, the relate operation that opens the add or
 * the change page of sitbs_coanddimref, the view relations operation and the base rule filter.
 * setUp saves payers WP1 and WP2 and standards A and B. It then saves a current relation of WP1 to
 * both standards, and an earlier, non-current version of it whose boid points to the current one.
 */
package kd.sit.sitbs.formplugin.web.welfare;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.grant;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class WelfarePayerListTest {
    /**
     * p1 has the relation and p2 has none; ref is the key of the current relation.
     */
    private Object p1;
    private Object p2;
    private Object ref;

    @BeforeEach
    void setUp() {
        Store.clear();
        p1 = save("sitbs_welfarepayer", "number", "WP1").getPkValue();
        p2 = save("sitbs_welfarepayer", "number", "WP2").getPkValue();
        Object a = save("sitbs_sinsurstd", "name", "A", "firstbsed", Date.valueOf("2023-01-01")).getPkValue();
        Object b = save("sitbs_sinsurstd", "name", "B", "firstbsed", Date.valueOf("2023-01-01")).getPkValue();
        ref = save("sitbs_coanddimref", "welfarepayer", p1, "bsed", Date.valueOf("2024-01-01"), "mulsinsurstd", List.of(a, b)).getPkValue();
        save("sitbs_coanddimref", "welfarepayer", p1, "bsed", Date.valueOf("2023-01-01"), "boid", ref, "iscurrentversion", false);
    }

    /**
     * List field keys of the list's columns, in column order.
     */
    private static List<String> columns(ListView list) {
        return list.getColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList());
    }

    @Test
    void standardsColumnShowsTheRelatedStandards() {
        // Without the grant the columns are number and name only. With it the list has four
        // columns, and mulsinsurstd can be read.
        assertEquals(List.of("number", "name"), columns(Host.openList("sitbs_welfarepayer")));
        grant("sitbs_coanddimref", "47150e89000000ac");
        ListView list = Host.openList("sitbs_welfarepayer");
        assertEquals(4, columns(list).size());
        // WP1's standards come out as their names joined by a semicolon, A;B; WP2, which has no
        // relation, gives null rather than an empty string.
        assertEquals("A;B", list.getFormatValue(p1, "mulsinsurstd"));
        assertNull(list.getFormatValue(p2, "mulsinsurstd"));
    }

    @Test
    void relateOpensTheAddOrTheChangePage() {
        ListView list = Host.openList("sitbs_welfarepayer");
        list.select(p2);
        // Before any grant, relate on WP2 only tips about the add right.
        list.invokeOperation("donothing_coanddimref");
        assertEquals(List.of("当前用户不具有参保单位-参保标准关联关系的新增权限，请联系管理员。"), list.getNotifications("tip"));
        // After both permission items are granted, relate on WP2, which has no relation, opens the
        // add page with WP2 as its welfare payer.
        grant("sitbs_coanddimref", "47156aff000000ac");
        grant("sitbs_coanddimref", "4715a0df000000ac");
        list.invokeOperation("donothing_coanddimref");
        FormView add = list.getChildren().get(0);
        assertEquals(p2, add.getModel().getDataEntity().getLong("welfarepayer.id"));
        // WP1 already has a relation, so relate opens the change page as the second child. It gets
        // pageType confirmchangebutton and, as boid, the current relation rather than the older
        // version.
        list.select(p1);
        list.invokeOperation("donothing_coanddimref");
        FormShowParameter change = list.getChildren().get(1).getFormShowParameter();
        assertEquals("confirmchangebutton", change.getCustomParam("pageType"));
        assertEquals(ref, change.getCustomParam("boid"));
        // WP3 is saved while the add page is open; closing that page refreshes the list to 3 rows.
        save("sitbs_welfarepayer", "number", "WP3");
        add.close();
        assertEquals(3, list.getRows().size());
    }

    @Test
    void viewRelationsOpensTheCurrentList() {
        ListView list = Host.openList("sitbs_welfarepayer");
        // View relations opens the relation list as a child. It shows only the current relation
        // ref, not the older version, and hides insertdata_his.
        list.invokeOperation("donothing_viewcoanddimref");
        ListView refs = (ListView) list.getChildren().get(0);
        assertEquals("sitbs_coanddimref", refs.getBillFormId());
        assertEquals(List.of(ref), refs.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        assertFalse(refs.isVisible("insertdata_his"));
    }

    @Test
    void baseRuleFilterFollowsThePermittedOrgs() {
        // The grant is for user 1, the current user id that RequestContext starts with, on
        // sitbs_basecalrule for org 100.
        save(SITPermissionServiceHelper.GRANTS, "user", 1L, "entity", "sitbs_basecalrule", "permitem", "47150e89000000ac", "org", 100L);
        ListView list = Host.openList("sitbs_welfarepayer");
        // The first filter column has no default values. The base rule name lookup is limited to
        // the permitted org 100, and org.name gets no such filter.
        assertNull(list.getFilterColumns().get(0).getDefaultValues());
        assertEquals("createorg.id in [100]", Host.filterColumnLookup(list, "basecalrule.name").get(0).toString());
        assertTrue(Host.filterColumnLookup(list, "org.name").isEmpty());
    }
}
