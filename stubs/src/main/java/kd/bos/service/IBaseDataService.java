// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

/** Base-data services of a form's model. */
public interface IBaseDataService {
    /** The base data of the entity that the org may use: here, the rows the org created. */
    default QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }
}
