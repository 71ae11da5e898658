// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The orgs a user has a right in: all of them, or the listed ones. */
public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgs) {
        this.allOrgs = allOrgs;
        this.orgs = orgs == null ? new ArrayList<>() : orgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
