package kd.sit.sitbs.business.multiview;

/**
 * The app-country relation entities: tax apps and social insurance apps each relate to their
 * country in an entity of their own.
 */
public enum AppAndCountryRefEnum {
    TAX("sitbs_appcountryrel"),
    SOCIAL_INSURANCE("sitbs_sappcountryrel");

    private final String appCountryRelEntityName;

    AppAndCountryRefEnum(String appCountryRelEntityName) {
        this.appCountryRelEntityName = appCountryRelEntityName;
    }

    public String getAppCountryRelEntityName() {
        return appCountryRelEntityName;
    }
}
