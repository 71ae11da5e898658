package kd.sit.sitbs.business.coandDimRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Opens the pages of the relations of welfare payers and standards (sitbs_coanddimref). */
public final class CoandDimRefHelper {
    private CoandDimRefHelper() {
    }

    /** The list of the current relations in a new tab of this page id, with these custom params. */
    public static FormShowParameter showCurrentList(Map<String, Object> params, String pageId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_coanddimref");
        p.setPageId(pageId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParams(params);
        p.getListFilterParameter().setFilter(new QFilter("iscurrentversion", "=", "1"));
        return p;
    }

    /** A new relation; the params (welfarePayerId) go to the page, which fills the payer from them. */
    public static FormShowParameter openAddNewPage(Map<String, Object> params) {
        return page(params, "addNew", null, OperationStatus.ADDNEW);
    }

    /** A new version of a relation: the page copies the history row currentDataId (of the business object boid). */
    public static FormShowParameter openModifyPage(Map<String, Object> params) {
        return page(params, "confirmchangebutton", null, OperationStatus.ADDNEW);
    }

    /** The relation of the pk, to look at; customParams may be null. */
    public static FormShowParameter openViewPage(Object pkId, Map<String, Object> customParams) {
        return page(customParams, "view", pkId, OperationStatus.VIEW);
    }

    private static FormShowParameter page(Map<String, Object> params, String pageType, Object pkId, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sitbs_coanddimref");
        p.setPkId(pkId);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            p.setCustomParams(params);
        }
        p.setCustomParam("pageType", pageType);
        return p;
    }

    /**
     * The standards of the current, effective relations of the payers: payer id to the referenced
     * standards (sitbs_sinsurstd). Payers without any have no key.
     */
    public static Map<Long, List<DynamicObject>> querySinSurStd(List<Object> welfarePayerIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (welfarePayerIds == null || welfarePayerIds.isEmpty()) {
            return result;
        }
        Date today = new Date();
        QFilter filter = new QFilter("welfarepayer", "in", welfarePayerIds).and("iscurrentversion", "=", "1")
                .and("bsed", "<=", today).and(new QFilter("bsled", ">=", today).or("bsled", "is null", null));
        for (DynamicObject ref : new HRBaseServiceHelper("sitbs_coanddimref").query("welfarepayer,mulsinsurstd", filter.toArray())) {
            for (DynamicObject row : ref.getDynamicObjectCollection("mulsinsurstd")) {
                result.computeIfAbsent(ref.getLong("welfarepayer.id"), k -> new ArrayList<>()).add(row.getDynamicObject("fbasedataid"));
            }
        }
        return result;
    }

    /** The current relation of the payer of the selected row (its pk), or null. */
    public static DynamicObject getCoandDimRef(ListSelectedRow row) {
        QFilter filter = new QFilter("welfarepayer", "=", row.getPrimaryKeyValue()).and("iscurrentversion", "=", "1");
        return new HRBaseServiceHelper("sitbs_coanddimref").queryOne("id,boid", filter.toArray());
    }
}
