/*
 * Checks that a system-preset tax group opens in its edit form without the main toolbar (tbmain),
 * while a user-made group keeps it.
 */
package kd.sit.sitbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SITBSSysPresetDataLockEditTest {

    private final HRBaseServiceHelper groups = new HRBaseServiceHelper("sitbs_taxgroup");

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /**
     * Saves a new tax group whose issyspreset flag is set from preset, numbered P01 or U01, and
     * returns the id from saveOne.
     */
    private Object group(boolean preset) {
        DynamicObject g = groups.generateEmptyDynamicObject();
        g.set("number", preset ? "P01" : "U01");
        g.set("issyspreset", preset);
        return groups.saveOne(g);
    }

    @Test
    void presetRecordOpensWithoutMainToolbar() {
        assertFalse(Host.openEdit("sitbs_taxgroup", group(true)).isVisible("tbmain"));
        assertTrue(Host.openEdit("sitbs_taxgroup", group(false)).isVisible("tbmain"));
    }
}
