/*
 * Keeps the app–country cache in step with list views of relation entities. A toolbar button
 * clears the cached mapping. After a disable, the app numbers of the selected rows go to the cache
 * service and the list is refreshed. Both paths call getBillFormId, which returns the list's bill
 * form only when it is one of the relation entities named in AppAndCountryRefEnum, and null
 * otherwise.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbs.business.multiview.AppAndCountryRefEnum;
import kd.sit.sitbs.business.multiview.AppCountryCacheService;

public class AppCountryRelListPlugin extends HRDataBaseList {

    @Override
    public void registerListener(final EventObject ex) {
        super.registerListener(ex);
        // Only clicks on the toolbar control reach itemClick.
        this.addItemClickListeners("toolbar");
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        // Only the clearcache item is handled; any other item key does nothing here.
        switch (itemKey) {
            case "clearcache":
                this.clearCache();
                break;
            default:
                break;
        }
    }

    private void clearCache() {
        // When the list is not a recognised relation entity, the form id is null and is passed on
        // as is.
        AppCountryCacheService.getInstance().clearCache(this.getBillFormId());
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        String billFormId;
        // The update runs only for disable on a recognised relation entity. The assignment inside
        // the condition captures the form id for the query below.
        if ("disable".equals(operateKey) && (billFormId = this.getBillFormId()) != null) {
            final Object[] primaryKeyValues = ((FormOperate) afterDoOperationEventArgs.getSource()).getListSelectedData().getPrimaryKeyValues();
            final HRBaseServiceHelper helper = new HRBaseServiceHelper(billFormId);
            // The rows are reloaded by the selected primary keys because the selection carries
            // only ids, while the cache update needs app numbers.
            final DynamicObject[] dys = helper.query("id,app.number", new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
            final List<String> appNumbers = new ArrayList<>(dys.length);
            for (final DynamicObject dy : dys) {
                appNumbers.add(dy.getString("app.number"));
            }
            // Example: disabling two rows for apps A and B sends [A, B], so only those apps'
            // entries are updated, and the refresh then redraws the list.
            AppCountryCacheService.getInstance().updateAppCountryMap(appNumbers, billFormId);
            this.getView().invokeOperation("refresh");
        }
    }

    private String getBillFormId() {
        final String billFormId = ((ListView) this.getView()).getBillFormId();
        // The allowed set is rebuilt from the enum's relation entity names on every call.
        final Set<String> billFormScope = Arrays.stream(AppAndCountryRefEnum.values()).map(AppAndCountryRefEnum::getAppCountryRelEntityName).collect(Collectors.toSet());
        return billFormScope.contains(billFormId) ? billFormId : null;
    }

}
