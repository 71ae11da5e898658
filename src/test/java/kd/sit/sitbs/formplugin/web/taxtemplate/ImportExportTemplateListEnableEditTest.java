/*
 * Tests enabling and disabling templates from the list. One export and two import templates are
 * saved and disabled. Enable then needs a selection, refuses more than one import, and for an
 * export plus an import asks twice before enabling both. Disable asks once.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.template;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class ImportExportTemplateListEnableEditTest {
    private static String enable(Object pk) {
        return Store.load("sitbs_taxtemplate", pk).getString("enable");
    }

    @Test
    void enableAsksTwiceForAnImportAndRefusesSeveral() {
        Store.clear();
        Object export = template("E1", "2", "2");
        Object import1 = template("I1", "1", "3");
        Object import2 = template("I2", "1", "3");
        // All three start disabled so that each enable shows as "0" changing to "1".
        for (Object pk : List.of(export, import1, import2)) {
            update("sitbs_taxtemplate", pk, "enable", "0");
        }
        ListView list = Host.openList("sitbs_taxtemplate");
        list.invokeOperation("enable");
        assertEquals(List.of("请选中一行再进行操作。"), list.getNotifications("tip"));

        list.select(import1, import2);
        list.invokeOperation("enable");
        Host.answer(list, MessageBoxResult.Yes);
        // After the first confirmation, two imports are refused with an error and no further
        // message box follows.
        assertEquals(List.of("导入方案不支持批量启用操作。"), list.getNotifications("error"));
        assertNull(list.getMessageBox());

        list.select(export, import1);
        list.invokeOperation("enable");
        // An export plus one import asks for confirmation twice; the second box comes from the
        // import.
        assertEquals("确定要启用导入导出方案吗？", list.getMessageBox()[0]);
        Host.answer(list, MessageBoxResult.Yes);
        Host.answer(list, MessageBoxResult.Yes);
        // Both selected templates become "1", and the unselected import2 stays "0".
        assertEquals(List.of("1", "1", "0"), List.of(enable(export), enable(import1), enable(import2)));

        list.select(export);
        list.invokeOperation("disable");
        Host.answer(list, MessageBoxResult.Yes);
        assertEquals("0", enable(export));
    }
}
