// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The lookup of a filter panel column is about to open; listeners add its filters. */
public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> qfilters;
    private String refEntityId;
    private final List<QFilter> customQFilters = new java.util.ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    /** Filters the listeners add to the lookup. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** The entity whose rows the lookup offers. */
    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }
}
