package kd.sit.sitbs.business.socinsurance.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/** The part of a StandardDimDTO of one insurance type: its field keys, rows, options and split switch. */
public class DetailStandardDimDTO {
    private LinkedHashSet<String> fieldSet = new LinkedHashSet<>(16);
    private List<LinkedHashMap<String, String>> valueMaps = new ArrayList<>(16);
    private LinkedHashMap<String, LinkedHashMap<String, Object>> nameMap = new LinkedHashMap<>(16);
    private String useStdDim = "0";

    /** The dto, or a new empty one for null. */
    public static DetailStandardDimDTO updateInstance(DetailStandardDimDTO dto) {
        return dto == null ? new DetailStandardDimDTO() : dto;
    }

    public LinkedHashSet<String> getFieldSet() {
        return fieldSet;
    }

    public List<LinkedHashMap<String, String>> getValueMaps() {
        return valueMaps;
    }

    public LinkedHashMap<String, LinkedHashMap<String, Object>> getNameMap() {
        return nameMap;
    }

    public String getUseStdDim() {
        return useStdDim;
    }

    public void setUseStdDim(String useStdDim) {
        this.useStdDim = useStdDim;
    }
}
