/*
 * Checks which columns the data grade and tax item list pages freeze, and that a tax item list
 * opened for lookup freezes none.
 */
package kd.sit.sitbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class SITBSFixedFieldListPluginTest {

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    @Test
    void freezesNumberNameAndCreateOrgColumns() {
        ListView grades = Host.openList("sitbs_datagrade");
        // On the data grade list, createorg.name is frozen ahead of number and name. The tax item
        // list freezes only number and name, and marks its page cache with param_isfixed set to
        // "true".
        assertEquals(Arrays.asList("createorg.name", "number", "name"), Host.fixedColumns(grades));
        ListView items = Host.openList("sitbs_taxitem");
        assertEquals(Arrays.asList("number", "name"), Host.fixedColumns(items));
        assertEquals("true", items.getPageCache().get("param_isfixed"));
    }

    @Test
    void lookupListKeepsItsColumns() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxitem");
        // This is the same bill form opened as a lookup, and it ends up with an empty list of
        // fixed columns.
        p.setLookUp(true);
        assertTrue(Host.fixedColumns((ListView) Host.open(p)).isEmpty());
    }
}
