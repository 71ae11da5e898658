// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Permissions, answered from the grant table: rows of entity {@link #GRANTS} with the fields user,
 * app (empty for every app), entity, permitem, country (0 for every country) and org (0 for every
 * org). Tests and tries put the grants in; a user without a grant has no right.
 */
public class SITPermissionServiceHelper {
    public static final String GRANTS = "sitbp_permgrant";

    private static List<DynamicObject> grants(long userId, String appId, String entity, String permItem) {
        QFilter app = new QFilter("app", "is null", null).or(new QFilter("app", "=", appId));
        return Store.query(GRANTS, new QFilter("user", "=", userId), app, new QFilter("entity", "=", entity),
                new QFilter("permitem", "=", permItem));
    }

    /** The countries the current user may work on; null when granted for every country. */
    public static Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        Set<Long> countries = new HashSet<>();
        for (DynamicObject g : grants(RequestContext.get().getCurrUserId(), appId, entity, permItem)) {
            if (g.getLong("country") == 0L) {
                return null;
            }
            countries.add(g.getLong("country"));
        }
        return countries;
    }

    /** Whether the current user is a full-function (super) user: the "issuperuser" flag of its bos_user row. */
    public static boolean isSuperUser() {
        DynamicObject user = Store.load("bos_user", RequestContext.get().getCurrUserId());
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return !grants(userId, appId, entity, permItem).isEmpty();
    }

    /** The message for a missing right to do the named action. */
    public static String getNoPermTips(String action) {
        return kd.bos.dataentity.resource.ResManager.loadKDString("无“{0}”的功能权限，请联系管理员。",
                "SITPermissionServiceHelper_0", "sit-sitbp-business", action);
    }

    /** The orgs in which the current user has the right; all orgs when a grant has no org (0). */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants(RequestContext.get().getCurrUserId(), appId, entity, permItem)) {
            if (g.getLong("org") == 0L) {
                return new HasPermOrgResult(true, null);
            }
            orgs.add(g.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** The base data of the entity that the org may use, as the host's base-data service has it. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new kd.bos.service.IBaseDataService() {
        }.getBaseDataFilter(entity, orgId);
    }

    /** The base data of the entity that any of the orgs may use (the rows they created). */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeOrgs) {
        return new QFilter("createorg.id", "in", orgIds);
    }

    /** The orgs of the current user's right when it is limited to some orgs; empty when it is for all orgs. */
    public static java.util.Optional<List<Long>> getPermOrgsOpt(String orgViewType, String appId, String entity, String permItem) {
        HasPermOrgResult result = getPermOrgs(orgViewType, appId, entity, permItem);
        return result.hasAllOrgPerm() ? java.util.Optional.empty() : java.util.Optional.of(result.getHasPermOrgs());
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return hasPerm(RequestContext.get().getCurrUserId(), appId, entity, permItem);
    }

    /**
     * True (and a tip shown) when the current user may not export the list's data: no view right
     * (47150e89000000ac) on the list's entity in its app.
     */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean export) {
        FormShowParameter p = view.getFormShowParameter();
        String entity = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : view.getEntityId();
        if (hasPerm(p.getCheckRightAppId(), entity, "47150e89000000ac")) {
            return false;
        }
        view.showTipNotification("无导出权限，请联系管理员。");
        return true;
    }
}
