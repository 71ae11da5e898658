// Stand-in of the SDK (kd.sdk), not the real thing.
package kd.sdk.sit.sitbp.entity;

/** What a social-insurance formula's variable tree is built for: type, country, app, create org and the variable mark. */
public class SInsurFormulaConditionDTO {
    private final long insurTypeId;
    private final long countryId;
    private final String appId;
    private final long createOrgId;
    private final String varMark;

    public SInsurFormulaConditionDTO(long insurTypeId, long countryId, String appId, long createOrgId, String varMark) {
        this.insurTypeId = insurTypeId;
        this.countryId = countryId;
        this.appId = appId;
        this.createOrgId = createOrgId;
        this.varMark = varMark;
    }

    public long getInsurTypeId() {
        return insurTypeId;
    }

    public long getCountryId() {
        return countryId;
    }
}
