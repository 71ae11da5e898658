// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** The apps (rows of bos_devportal_bizapp with id and number). */
public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app of the number, or null. */
    public static AppInfo getAppInfo(String number) {
        List<DynamicObject> apps = Store.query("bos_devportal_bizapp", new QFilter("number", "=", number));
        return apps.isEmpty() ? null : new AppInfo(apps.get(0).getString("id"), number);
    }
}
