package kd.sit.sitbs.business.socinsurance.dto;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The standard editor's cache of one page, per insurance type id in the order of the tree: the field
 * keys of its grid (bt0_, bt1_, it&lt;item&gt;, rt&lt;item&gt;), its rows (field key to value as a string),
 * whether it is split by dimension ("1"/"0") and the options of each field (field key to value to
 * name). A plain bean, so that it goes through the app cache as JSON.
 */
public class StandardDimDTO {
    private LinkedHashMap<Long, LinkedHashSet<String>> fieldMap = new LinkedHashMap<>(16);
    private LinkedHashMap<Long, List<LinkedHashMap<String, String>>> valueMap = new LinkedHashMap<>(16);
    private LinkedHashMap<Long, String> useStdDimMap = new LinkedHashMap<>(16);
    private LinkedHashMap<Long, LinkedHashMap<String, LinkedHashMap<String, Object>>> nameMap = new LinkedHashMap<>(16);

    /** The dto, or a new empty one for null. */
    public static StandardDimDTO updateInstance(StandardDimDTO dto) {
        return dto == null ? new StandardDimDTO() : dto;
    }

    public void clearData() {
        fieldMap.clear();
        valueMap.clear();
        useStdDimMap.clear();
        nameMap.clear();
    }

    public LinkedHashMap<Long, LinkedHashSet<String>> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(LinkedHashMap<Long, LinkedHashSet<String>> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public LinkedHashMap<Long, List<LinkedHashMap<String, String>>> getValueMap() {
        return valueMap;
    }

    public void setValueMap(LinkedHashMap<Long, List<LinkedHashMap<String, String>>> valueMap) {
        this.valueMap = valueMap;
    }

    public LinkedHashMap<Long, String> getUseStdDimMap() {
        return useStdDimMap;
    }

    public void setUseStdDimMap(LinkedHashMap<Long, String> useStdDimMap) {
        this.useStdDimMap = useStdDimMap;
    }

    public LinkedHashMap<Long, LinkedHashMap<String, LinkedHashMap<String, Object>>> getNameMap() {
        return nameMap;
    }

    public void setNameMap(LinkedHashMap<Long, LinkedHashMap<String, LinkedHashMap<String, Object>>> nameMap) {
        this.nameMap = nameMap;
    }
}
