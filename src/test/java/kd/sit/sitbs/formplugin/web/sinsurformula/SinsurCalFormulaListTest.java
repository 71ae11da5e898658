package kd.sit.sitbs.formplugin.web.sinsurformula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListView;

class SinsurCalFormulaListTest {

    private static String lookupEntity(ListView list, String refEntityId) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(list, "resultitem.name", new ArrayList<>());
        e.setRefEntityId(refEntityId);
        list.fire(p -> ((IListPlugin) p).filterContainerBeforeF7Select(e));
        return e.getRefEntityId();
    }

    @Test
    void listHidesCompareClearsOrgDefaultAndRedirectsResultLookup() {
        Store.clear();
        SinsurCalFormulaEditTest.save("sitbs_sinsurformula", "number", "F1");
        SinsurCalFormulaEditTest.save("sitbs_sinsurformula", "number", "F2");
        ListView list = Host.openList("sitbs_sinsurformula");
        assertFalse(list.isVisible("versionchangecomparebtn"));
        FilterColumn org = list.getFilterColumns().get(0);
        assertEquals("createorg.name", org.getFieldName());
        assertArrayEquals(new Object[]{""}, org.getDefaultValues());
        assertEquals(2, list.getRows().size());
        assertEquals("sitbs_insuranceitem", lookupEntity(list, "sitbs_sinsurcalresult"));
        assertEquals("sitbs_welfaretype", lookupEntity(list, "sitbs_welfaretype"));
    }
}
