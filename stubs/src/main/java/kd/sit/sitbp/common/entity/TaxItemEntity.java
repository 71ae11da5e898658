// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.entity;

import java.util.Map;

/** A tax item (sitbs_taxitem) as the tax item service hands it out. */
public class TaxItemEntity {
    private Long id;
    private Map<String, String> name;
    private long datatypeId;
    private int dataPrecisionScale;
    private int dataLength;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The name by language. */
    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public int getDataPrecisionScale() {
        return dataPrecisionScale;
    }

    public void setDataPrecisionScale(int dataPrecisionScale) {
        this.dataPrecisionScale = dataPrecisionScale;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }
}
