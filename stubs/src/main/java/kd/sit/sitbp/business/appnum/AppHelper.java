// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.appnum;

import java.util.List;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class AppHelper {
    private AppHelper() {
    }

    /** The number of the app (bos_devportal_bizapp) with this id; a value that is no app id is taken as the number. */
    public static String getAppNumberById(String appId) {
        List<kd.bos.dataentity.entity.DynamicObject> apps = Store.query("bos_devportal_bizapp", new QFilter("id", "=", appId));
        return apps.isEmpty() ? appId : apps.get(0).getString("number");
    }
}
