// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.servicehelper;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Layouts;

public final class SITBaseDataHelper {
    private SITBaseDataHelper() {
    }

    /** The entity's header fields (entries by their name), comma separated, from its layout. */
    public static String getSelectProperties(String entity) {
        StringJoiner fields = new StringJoiner(",");
        fields.add("id");
        for (IDataEntityProperty p : Layouts.type(entity).getProperties()) {
            if (!"id".equals(p.getName())) {
                fields.add(p.getName());
            }
        }
        return fields.toString();
    }
}
