/*
 * Records, for each base data field of a standard import, which property ("number", "name" or
 * "id") the file uses for it, read either through the named getters or by field key through
 * getBasePropBy.
 */
package kd.sit.sitbs.business.socinsurance.dto;

/** The property ("number", "name" or "id") by which an import file gives each base data field. */
public class StandardImportBasePropDTO {
    /**
     * Each property is null until its setter runs.
     */
    private String createOrgProp;
    private String countryProp;
    private String insurAreaProp;
    private String insurTypeProp;
    private String registerTypeProp;
    private String categoryProp;

    /**
     * A fresh instance whose six properties are all null.
     */
    public static StandardImportBasePropDTO createInstance() {
        return new StandardImportBasePropDTO();
    }

    /** The property of the base data field (createorg, country, insurarea, insurtype, registertype, category). */
    public String getBasePropBy(String baseFieldKey) {
        // A switch on a String throws NullPointerException for a null key; any key other than the
        // six listed returns null, the same as an unset property. For example, after
        // setInsurTypeProp("number"), getBasePropBy("insurtype") returns "number" and
        // getBasePropBy("insuritem") returns null.
        switch (baseFieldKey) {
            case "createorg":
                return createOrgProp;
            case "country":
                return countryProp;
            case "insurarea":
                return insurAreaProp;
            case "insurtype":
                return insurTypeProp;
            case "registertype":
                return registerTypeProp;
            case "category":
                return categoryProp;
            default:
                return null;
        }
    }

    public String getCreateOrgProp() {
        return createOrgProp;
    }

    public void setCreateOrgProp(String createOrgProp) {
        this.createOrgProp = createOrgProp;
    }

    public String getCountryProp() {
        return countryProp;
    }

    public void setCountryProp(String countryProp) {
        this.countryProp = countryProp;
    }

    public String getInsurAreaProp() {
        return insurAreaProp;
    }

    public void setInsurAreaProp(String insurAreaProp) {
        this.insurAreaProp = insurAreaProp;
    }

    public String getInsurTypeProp() {
        return insurTypeProp;
    }

    public void setInsurTypeProp(String insurTypeProp) {
        this.insurTypeProp = insurTypeProp;
    }

    public String getRegisterTypeProp() {
        return registerTypeProp;
    }

    public void setRegisterTypeProp(String registerTypeProp) {
        this.registerTypeProp = registerTypeProp;
    }

    public String getCategoryProp() {
        return categoryProp;
    }

    public void setCategoryProp(String categoryProp) {
        this.categoryProp = categoryProp;
    }
}
