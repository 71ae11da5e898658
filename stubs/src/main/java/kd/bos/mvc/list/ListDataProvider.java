// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Hands out a page of the list's rows. */
public class ListDataProvider {
    List<DynamicObject> rows;

    public DynamicObjectCollection getData(int startIndex, int endIndex) {
        DynamicObjectCollection page = new DynamicObjectCollection(null, null);
        for (int i = startIndex; i < Math.min(endIndex, rows.size()); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
