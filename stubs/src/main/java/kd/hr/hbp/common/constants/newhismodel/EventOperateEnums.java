// Stand-in of the HR base layer (kd.hr.hbp), not the real thing.
package kd.hr.hbp.common.constants.newhismodel;

/** The version states (datastatus) of history-model data. */
public enum EventOperateEnums {
    CHANGE_BEFORE_STATUS_TOBEEFFECT("0"),
    CHANGE_BEFORE_STATUS_EFFECTING("1"),
    CHANGE_BEFORE_STATUS_INVALIDED("2");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
