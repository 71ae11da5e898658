/*
 * Builds the value columns of the standard grid, the keys "it" followed by an item id. Each column
 * holds a decimal property. Its editor is chosen from the item's data type, read from
 * sitbs_insuranceitem, and its caption comes from the detail's name map.
 */
package kd.sit.sitbs.business.socinsurance.standard.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.dto.DetailStandardDimDTO;

/** The value columns it&lt;item&gt;: a number for an item of the NUMBER data type, else an amount. */
public class ItemDyStandardEntityService extends DyStandardEntityService {
    public ItemDyStandardEntityService(DetailStandardDimDTO detail) {
        super(detail);
    }

    @Override
    protected boolean accepts(String fieldKey) {
        // Only keys starting with "it" reach the methods below.
        return fieldKey.startsWith("it");
    }

    @Override
    protected DynamicProperty newProperty(String fieldKey) {
        // A DecimalProp with default settings; precision is not set here.
        return new DecimalProp();
    }

    @Override
    protected EntryFieldAp newFieldAp(String fieldKey) {
        // The text after "it" is parsed as the item id, so "it123" reads item 123. A non-numeric
        // remainder throws NumberFormatException. Each column costs one query.
        DynamicObject item = new HRBaseServiceHelper("sitbs_insuranceitem").queryOne(Long.valueOf(fieldKey.substring(2)));
        // A missing item, or any data type other than NUMBER, gives an AmountEdit.
        boolean number = item != null && item.getLong("datatype.id") == SitDataTypeEnum.NUMBER.getId();
        Map<String, Object> names = detail.getNameMap().get(fieldKey);
        // With no map for the key, the caption is the key itself. With a map that has no "name"
        // entry, String.valueOf(null) makes the caption "null".
        String caption = names == null ? fieldKey : String.valueOf(names.get("name"));
        return new EntryFieldAp(fieldKey, new LocaleString(caption), number ? DecimalEdit.class : AmountEdit.class);
    }
}
