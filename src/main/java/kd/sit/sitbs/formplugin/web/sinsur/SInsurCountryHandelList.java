/*
 * Restricts the country list when it is opened from any app other than "sitbs". The first entry of
 * getCustomCountryName gives the column key "country.name" and the filter field "country". For
 * that column, the column filter and the sort-and-filter option are turned off. The column is also
 * taken out of the scheme and common filter panels. setFilter then adds a fixed condition on the
 * country the service maps to the app. The filter container listener has to be registered in
 * initialize, or filterContainerInit never runs.
 */
package kd.sit.sitbs.formplugin.web.sinsur;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * 社保国别实体-列表插件
 *
 */
public class SInsurCountryHandelList extends HRDataBaseList implements FilterContainerInitListener {

    @Override
    public void initialize() {
        super.initialize();
        // The filter container may be absent from the form, so a listener is only added when it is
        // found.
        final FilterContainer filterContainer = getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        final String appKey = getView().getFormShowParameter().getCheckRightAppId();
        // Only the key of the first map entry is used; the check is skipped when the app is
        // "sitbs".
        if (!HRStringUtils.equals("sitbs", appKey)) {
            // 固定了国家，则不允许筛选
            IListColumn countryListColumn = args.getListColumn(getCustomCountryName().entrySet().iterator().next().getKey());
            // getListColumn can return null when the country column is not in the list.
            if (countryListColumn != null) {
                countryListColumn.setColumnFilter(false);
                countryListColumn.setColumnOrderAndFilter(false);
            }
        }
    }

    @Override
    public void filterContainerInit(final FilterContainerInitEvent evt) {
        final List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        final List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        final String appKey = getView().getFormShowParameter().getCheckRightAppId();
        // Both loops compare field names against the list column key ("country.name"), not the
        // filter field key.
        if (!HRStringUtils.equals("sitbs", appKey)) {
            for (final Iterator<FilterColumn> schemeFilterColumnIterator = schemeFilterColumns.iterator(); schemeFilterColumnIterator.hasNext(); ) {
                FilterColumn schemeFilterColumn = schemeFilterColumnIterator.next();
                if (schemeFilterColumn.getFieldName().equals(getCustomCountryName().entrySet().iterator().next().getKey())) {
                    schemeFilterColumnIterator.remove();
                    // Stops after the first match, so only one country entry per panel is removed.
                    break;
                }
            }

            for (final Iterator<FilterColumn> commonFilterColumnIterator = commonFilterColumns.iterator(); commonFilterColumnIterator.hasNext(); ) {
                final FilterColumn commonFilterColumn = commonFilterColumnIterator.next();
                if (commonFilterColumn.getFieldName().equals(getCustomCountryName().entrySet().iterator().next().getKey())) {
                    commonFilterColumnIterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void setFilter(final SetFilterEvent ex) {
        super.setFilter(ex);
        String appKey = getView().getFormShowParameter().getCheckRightAppId();

        // 非sitbs应用时，按应用对应的国家过滤
        if (!HRStringUtils.equals("sitbs", appKey)) {
            // The country is looked up by the show parameter's app ID, while the check above uses
            // the check-right app ID.
            Long countryId = SInsuranceCommonService.getCountryIdByAppId(getView().getFormShowParameter().getAppId());
            if (countryId != null) {
                List<QFilter> qFilterList = ex.getQFilters();
                // The filter is written against the map value ("country"); with no mapped country,
                // the list stays unfiltered.
                UpdateQFilterHelper.updateQFilter(qFilterList, getCustomCountryName().entrySet().iterator().next().getValue(), countryId);
            }
        }
    }

    /**
     * 国家字段：列表字段标识-过滤字段标识
     */
    protected Map<String, String> getCustomCountryName() {
        // Subclasses must return at least one entry, because callers call next() on the iterator
        // without a check; with several entries, HashMap order decides which one is used.
        Map<String, String> resultMap = new HashMap<>(1);
        resultMap.put("country.name", "country");
        return resultMap;
    }
}
