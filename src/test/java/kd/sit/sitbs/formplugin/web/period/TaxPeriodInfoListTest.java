/*
 * Checks the caption of the period lookup list opened from another list. A changeF7caption entry
 * in the opener's page cache gives one lookup the caption "期间" and is gone afterwards, so the next
 * lookup has no caption.
 */
package kd.sit.sitbs.formplugin.web.period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class TaxPeriodInfoListTest {

    /**
     * The lookup is taken as the opener's last child, so each call returns the view it just
     * showed.
     */
    private static FormView lookup(ListView opener) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_taxperiod");
        p.setLookUp(true);
        opener.showForm(p);
        return opener.getChildren().get(opener.getChildren().size() - 1);
    }

    @Test
    void captionSwitchesOnceOnRequestOfTheOpener() {
        PeriodSeed.taxPeriods();
        ListView opener = TaxPeriodTreeListPluginTest.open("sitbs");
        opener.getPageCache().put("changeF7caption", "1");
        assertEquals("期间", lookup(opener).getFormShowParameter().getCaption());
        assertNull(opener.getPageCache().get("changeF7caption"));
        assertNull(lookup(opener).getFormShowParameter().getCaption());
    }
}
