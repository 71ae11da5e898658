/*
 * Checks how a welfare-type list and a new card follow the country bound to the app they are
 * opened in. setUp clears the store, saves two countries, binds sinsur_sg to the second one
 * through countryApp, and saves one Chinese and two Singapore types. list opens the welfaretype
 * list with the given id as both app and permission-check app. numbers reads the number of each
 * shown row in order.
 */
package kd.sit.sitbs.formplugin.web.sinsur;

import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.country;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.countryApp;
import static kd.sit.sitbs.formplugin.web.sinsur.SInsurTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.Host;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SInsurCountryHandelTest {

    @BeforeEach
    void setUp() {
        kd.bos.host.Store.clear();
        country(1000001L, "001");
        country(1000002L, "065");
        countryApp("sinsur_sg", 1000002L);
        save("sitbs_welfaretype", "number", "CN1", "country", 1000001L);
        save("sitbs_welfaretype", "number", "SG1", "country", 1000002L);
        save("sitbs_welfaretype", "number", "SG2", "country", 1000002L);
    }

    private static ListView list(String app) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_welfaretype");
        p.setAppId(app);
        p.setCheckRightAppId(app);
        return (ListView) Host.open(p);
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void countryAppListIsLockedToItsCountry() {
        // sinsur_sg is bound to country 1000002, so only SG1 and SG2 show. The country column at
        // index 2 can neither be filtered nor sorted, the filter panel keeps only enable, and the
        // scheme filter is empty.
        ListView list = list("sinsur_sg");
        assertEquals(List.of("SG1", "SG2"), numbers(list));
        ListColumn countryColumn = (ListColumn) list.getColumns().get(2);
        assertFalse(countryColumn.isColumnFilter());
        assertFalse(countryColumn.isColumnOrderAndFilter());
        assertEquals(List.of("enable"), list.getFilterColumns().stream().map(c -> c.getFieldName()).collect(Collectors.toList()));
        assertTrue(list.getSchemeFilterColumns().isEmpty());

        // The base app sitbs has no country binding here, so the same list shows all three types,
        // keeps the country column filter, and has two filter columns and one scheme filter.
        ListView base = list("sitbs");
        assertEquals(3, base.getRows().size());
        assertTrue(((ListColumn) base.getColumns().get(2)).isColumnFilter());
        assertEquals(2, base.getFilterColumns().size());
        assertEquals(1, base.getSchemeFilterColumns().size());
    }

    @Test
    void newCardTakesTheCountryOfItsApp() {
        // The card is opened under sinsur_sg, so its new data takes that app's country 1000002.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_placeofwelfare");
        p.setAppId("sinsur_sg");
        FormView card = Host.open(p);
        assertEquals(1000002L, card.getModel().getDataEntity().getLong("country.id"));

        // A record saved straight to the store and opened by pk, with no app given, keeps country
        // id 0; the app's country is filled in only for the new card.
        Object pk = save("sitbs_placeofwelfare", "number", "P1").getPkValue();
        FormView saved = Host.openEdit("sitbs_placeofwelfare", pk);
        assertEquals(0L, saved.getModel().getDataEntity().getLong("country.id"));
    }
}
