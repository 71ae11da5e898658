// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.formplugin.web.util.newhismodel;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ListColumn;

/** Tools of the lists of history-model data. */
public class HisModelListCommonTool {
    /** A new list column of the field, with the caption. */
    public static ListColumn createListColumn(String fieldKey, String caption) {
        ListColumn column = new ListColumn(fieldKey);
        column.setCaption(new LocaleString(caption));
        return column;
    }
}
