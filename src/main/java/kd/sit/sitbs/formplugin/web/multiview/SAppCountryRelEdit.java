/*
 * Reuses the parent edit plugin for the entity sitbs_sappcountryrel.
 */
package kd.sit.sitbs.formplugin.web.multiview;

public class SAppCountryRelEdit extends AppCountryRelEdit {

    @Override
    protected String getEntityName() {
        return "sitbs_sappcountryrel";
    }

}
