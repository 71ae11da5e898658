// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.bos.dataentity.entity.DynamicObject;

/** A data grade (rate table) a formula may use; its parent is the root of the data grade tree. */
public class DataGradeItem extends TreeNodeItem {
    public DataGradeItem(String id, String code, String parentId, String name) {
        super(id, code, parentId, name);
    }

    /** The item of a data grade row: its id, unique code and name, without a parent. */
    public static DataGradeItem getDataGradeItem(DynamicObject dataGrade) {
        return new DataGradeItem(dataGrade.getString("id"), dataGrade.getString("uniquecode"), "",
                dataGrade.getString("name"));
    }
}
