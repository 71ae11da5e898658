/*
 * Hides countries that are already set up for the same business type from the country picker on a
 * belong-country form. Registration hooks the country field's before-selection event. The handler
 * then queries belong-country rows that are enabled, in status C and of the form's current
 * business type, and excludes their countries from the picker.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class BelongCountryEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String KEY_COUNTRY = "country";

    @Override
    public void registerListener(final EventObject ex) {
        super.registerListener(ex);
        final BasedataEdit country = this.getControl(KEY_COUNTRY);
        country.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        final String key = basedataEdit.getKey();
        // The key check makes sure only the country field gets this filter.
        if (KEY_COUNTRY.equals(key)) {
            final HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_belongcountry");
            final QFilter enableFilter = new QFilter("enable", "=", "1");
            final QFilter auditFilter = new QFilter("status", "=", "C");
            // The business type is read when the picker opens, so changing it on the form changes
            // which countries are hidden. Rows that are disabled or not in status C do not block a
            // country.
            final QFilter businessTypeFilter = new QFilter("businesstype", "=", this.getModel().getValue("businesstype"));
            // Only the country reference is loaded, and its id is then read as country.id.
            final DynamicObject[] countries = helper.query("country", new QFilter[] { enableFilter, auditFilter, businessTypeFilter });
            final ArrayList<Long> ids = new ArrayList<>(countries.length);
            for (final DynamicObject country : countries) {
                ids.add(country.getLong("country.id"));
            }
            // Example: if qualifying rows hold countries 1 and 2, the picker lists every country
            // except 1 and 2, including the country already saved on this record.
            final QFilter countryFilter = new QFilter("id", "not in", ids);
            // 排除同一业务间受益的国家设置
            final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(countryFilter);
        }
    }


}
