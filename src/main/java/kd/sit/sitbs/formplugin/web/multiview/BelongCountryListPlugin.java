/*
 * Keeps the belong-country cache in step with its list. A toolbar button clears the whole cache.
 * After a successful disable, the countries of the selected rows go to the cache service and the
 * list is refreshed. One static helper bound to sitbs_belongcountry serves the lookup for every
 * instance.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbs.business.multiview.BelongCountryCacheService;

public class BelongCountryListPlugin extends HRDataBaseList {

    /**
     * The helper is static, so it is created once when the class loads and is shared by all list
     * views.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_belongcountry");

    @Override
    public void registerListener(final EventObject ex) {
        super.registerListener(ex);
        this.addItemClickListeners("toolbar");
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Only clearcache is handled; other item keys do nothing here.
            case "clearcache":
                this.clearCache();
                break;
            default:
                break;
        }
    }

    private void clearCache() {
        BelongCountryCacheService.getInstance().clearCache();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The success check leaves the cache unchanged when the disable failed.
        if ("disable".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            final Object[] primaryKeyValues = ((FormOperate) afterDoOperationEventArgs.getSource()).getListSelectedData().getPrimaryKeyValues();
            // The selected keys identify belong-country rows, and each row yields one country
            // reference.
            final DynamicObject[] dys = helper.query("country", new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
            final List<String> countryIds = new ArrayList<>(16);
            for (final DynamicObject dy : dys) {
                // The country's id is read as a string, and these strings are what the cache
                // update receives.
                countryIds.add(String.valueOf(dy.getLong("country.id")));
            }
            // Example: disabling rows for countries 1001 and 1002 sends ["1001", "1002"], and the
            // refresh then shows the new states.
            BelongCountryCacheService.getInstance().updateBelongCountryMap(countryIds);
            this.getView().invokeOperation("refresh");
        }
    }
}
