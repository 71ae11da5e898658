// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.filter;

/** A column of the list's filter panel. */
public class FilterColumn {
    private String fieldName;
    private Object[] defaultValues;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValues(java.util.List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? null : defaultValues.toArray();
    }

    /** One default value, or none for null. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValues = defaultValue == null ? null : new Object[]{defaultValue};
    }
}
