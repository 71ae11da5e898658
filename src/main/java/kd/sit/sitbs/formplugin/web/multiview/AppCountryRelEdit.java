/*
 * Hides apps that are already in a relation record from the app picker on the app–country relation
 * form, and offers only apps whose business cloud number is SIT. Registration hooks both the
 * country and app fields to the same before-selection handler. The handler acts only for the app
 * field: it reads existing relations through the entity returned by getEntityName and turns them
 * into a picker filter.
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

public class AppCountryRelEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    protected static final String KEY_COUNTRY = "country";
    protected static final String KEY_APP = "app";

    @Override
    public void registerListener(final EventObject ex) {
        super.registerListener(ex);
        // The country field shares this handler, but the handler adds no filter for it, so country
        // picks are not narrowed.
        final BasedataEdit country = this.getControl(KEY_COUNTRY);
        country.addBeforeF7SelectListener(this);

        final BasedataEdit app = this.getControl(KEY_APP);
        app.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        final String key = basedataEdit.getKey();
        if (KEY_APP.equals(key)) {
            final HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityName());
            // A null filter reads every relation row. An app used by any record is excluded,
            // including the one already saved on the record being edited.
            final DynamicObject[] apps = helper.query("app.id", null);
            final ArrayList<String> appIds = new ArrayList<>(apps.length);
            for (final DynamicObject app : apps) {
                appIds.add(app.getString("app.id"));
            }
            // Example: if relations exist for apps 10 and 20, the picker lists every SIT app
            // except 10 and 20.
            final QFilter appFilter = new QFilter("id", "not in", appIds);
            appFilter.and(new QFilter("bizcloud.number", "=", "SIT"));
            //应用集过滤，属于某一个应用集只能被新增一次，即不能重复添加相同应用数据
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(appFilter);
        }
    }

    /**
     * This is protected, so a subclass can aim the same duplicate check at another relation
     * entity.
     */
    protected String getEntityName() {
        return "sitbs_appcountryrel";
    }

}
