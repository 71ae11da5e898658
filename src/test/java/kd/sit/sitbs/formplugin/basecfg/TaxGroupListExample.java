/*
 * Runnable example that saves tax groups G01 and G02 and disables G01 through the tax group list.
 * It prints the confirmation the disable operation asks for, answers Yes, then prints each group's
 * number and enable value.
 */
package kd.sit.sitbs.formplugin.basecfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The README's example: disable one of two tax groups through the list, answering the confirmation. */
public class TaxGroupListExample {
    public static void main(String[] args) {
        HRBaseServiceHelper groups = new HRBaseServiceHelper("sitbs_taxgroup");
        Object first = null;
        for (String number : new String[]{"G01", "G02"}) {
            DynamicObject g = groups.generateEmptyDynamicObject();
            g.set("number", number);
            g.set("name", "Group " + number);
            Object id = groups.saveOne(g);
            // first is set only while it is still null, so it keeps G01's id.
            first = first == null ? id : first;
        }
        ListView list = Host.openList("sitbs_taxgroup");
        list.select(first);
        list.invokeOperation("disable");
        // The disable has not run yet at this point; it waits for the answer, and index 0 of the
        // message box holds the text.
        System.out.println("Confirmation: " + list.getMessageBox()[0]);
        Host.answer(list, MessageBoxResult.Yes);
        // A null filter reads every saved group, so both groups are printed, G01 disabled and G02
        // not.
        for (DynamicObject g : groups.query("id,number,enable", null)) {
            System.out.println(g.getString("number") + " enable=" + g.getString("enable"));
        }
    }
}
