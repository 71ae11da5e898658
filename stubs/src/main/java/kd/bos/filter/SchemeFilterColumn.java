// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.filter;

import java.util.Objects;

/** A column of the filter schemes; two columns of the same field are equal. */
public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        setFieldName(fieldName);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchemeFilterColumn && Objects.equals(getFieldName(), ((SchemeFilterColumn) o).getFieldName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getFieldName());
    }
}
