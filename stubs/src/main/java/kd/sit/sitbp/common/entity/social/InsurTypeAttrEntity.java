// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.entity.social;

/** An insurance type attribute (sitbs_insuranceprop): its id, column key and name. */
public class InsurTypeAttrEntity {
    private final Long id;
    private final String fieldKey;
    private final String name;

    public InsurTypeAttrEntity(Long id, String fieldKey, String name) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getName() {
        return name;
    }
}
