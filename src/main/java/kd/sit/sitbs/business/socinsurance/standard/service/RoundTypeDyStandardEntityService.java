/*
 * Builds the round-type columns of the standard grid, the keys "rt" followed by an item id. Each
 * column is a combo whose options come from the detail's name map. Its caption is the item's name,
 * read from sitbs_insuranceitem.
 */
package kd.sit.sitbs.business.socinsurance.standard.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.dto.DetailStandardDimDTO;

/** The round type columns rt&lt;item&gt;: combos of the round types, captioned with the item's name. */
public class RoundTypeDyStandardEntityService extends DyStandardEntityService {
    public RoundTypeDyStandardEntityService(DetailStandardDimDTO detail) {
        super(detail);
    }

    @Override
    protected boolean accepts(String fieldKey) {
        // Only keys starting with "rt" reach the methods below.
        return fieldKey.startsWith("rt");
    }

    @Override
    protected DynamicProperty newProperty(String fieldKey) {
        // The options are the value-to-name pairs under this key in getNameMap(). A key with no
        // entry yields an empty combo.
        return comboOf(fieldKey);
    }

    @Override
    protected EntryFieldAp newFieldAp(String fieldKey) {
        // The id after "rt" is parsed, and a non-numeric rest throws. Unlike the value columns,
        // the caption is read from the database for each column. A missing item gives the key
        // itself as the caption.
        DynamicObject item = new HRBaseServiceHelper("sitbs_insuranceitem").queryOne(Long.valueOf(fieldKey.substring(2)));
        return new EntryFieldAp(fieldKey, new LocaleString(item == null ? fieldKey : item.getString("name")), ComboEdit.class);
    }
}
