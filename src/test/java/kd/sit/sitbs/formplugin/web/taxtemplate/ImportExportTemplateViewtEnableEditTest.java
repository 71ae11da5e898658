/*
 * Tests enable and disable on an open import template. Disable asks once and then stores "0".
 * Enable asks twice, the second time about keeping one import per scene. Cancelling that second
 * box leaves the template disabled, and answering Yes to both stores "1".
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.openView;
import static kd.sit.sitbs.formplugin.web.taxtemplate.TaxTemplateFixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class ImportExportTemplateViewtEnableEditTest {
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    private static String enable(Object pk) {
        return Store.load("sitbs_taxtemplate", pk).getString("enable");
    }

    @Test
    void enableAndDisableTheOpenTemplateAfterConfirmation() {
        Object imports = template("I01", "1", "3");
        FormView view = openView(imports, OperationStatus.EDIT);
        view.invokeOperation("disable");
        assertEquals("确定要禁用导入导出方案吗？", view.getMessageBox()[0]);
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("0", enable(imports));

        view.invokeOperation("enable");
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("只能启用一个相同适用场景下的数据导入方案，确定要启用该方案并禁用其他方案吗？", view.getMessageBox()[0]);
        // Cancel at the second box stops the enable, so the stored value stays "0".
        Host.answer(view, MessageBoxResult.Cancel);
        assertEquals("0", enable(imports));
        // A fresh enable asks both questions again; two Yes answers store "1".
        view.invokeOperation("enable");
        Host.answer(view, MessageBoxResult.Yes);
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals("1", enable(imports));
    }
}
