/*
 * Checks the net tax algorithm form's expression button. With a tax category set, it opens the
 * expression designer with a caption built from the category name, the tax item extra element, the
 * category id and the current expression, and writes the returned text back. Without a category it
 * posts a tip and opens nothing.
 */
package kd.sit.sitbs.formplugin.web.nettaxalgo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;

class NetTaxAlgoEditTest {

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    @Test
    void editsTheExpressionInTheDesigner() {
        DynamicObject cat = Store.newObject("sitbs_taxcategory");
        // The category name is what appears between the brackets of the designer caption.
        cat.set("name", "综合所得");
        Store.save(cat);
        BillView view = Host.openEdit("sitbs_nettaxalgo", null);
        view.getModel().setValue("taxcategory", cat.getPkValue());
        view.getModel().setValue("expression", "A");
        Host.click(view, "btn_editexpression");
        FormView designer = view.getChildren().get(0);
        FormShowParameter p = designer.getFormShowParameter();
        assertEquals("sitbp_expression", p.getFormId());
        assertEquals("净税收【综合所得】公式定制", p.getCaption());
        // The designer gets a one-item list of extra elements, and the category id inside the
        // expressionParam map.
        assertEquals(Collections.singletonList("taxitem"), p.getCustomParam("extraElements"));
        assertEquals(cat.getPkValue(), ((Map<?, ?>) p.getCustomParam("expressionParam")).get("taxCategoryId"));
        assertEquals("A", p.getCustomParam("expression"));
        // Text returned by the designer replaces the model's expression when it closes.
        designer.returnDataToParent("A-B");
        designer.close();
        assertEquals("A-B", view.getModel().getValue("expression"));

        // The first designer stays in the child list, so the second one is at index 1; closing it
        // without returning data leaves the expression as it was.
        Host.click(view, "btn_editexpression");
        view.getChildren().get(1).close();
        assertEquals("A-B", view.getModel().getValue("expression"));
    }

    @Test
    void needsATaxCategory() {
        BillView view = Host.openEdit("sitbs_nettaxalgo", null);
        // Without a category the button only posts a tip, and no designer child is created.
        Host.click(view, "btn_editexpression");
        assertEquals(Collections.singletonList("请先填写个税种类"), view.getNotifications("tip"));
        assertTrue(view.getChildren().isEmpty());
    }
}
