/*
 * Builds the dimension columns of the standard grid, the keys starting with "bt". Each column is a
 * combo whose options come from the detail's name map. Only the key "bt0_" is captioned as the
 * register type; every other bt key gets the residence-permit caption.
 */
package kd.sit.sitbs.business.socinsurance.standard.service;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.sit.sitbs.business.socinsurance.dto.DetailStandardDimDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

/** The dimension columns: bt0_ the register type, bt1_ the residence-permit category, combos of their rows. */
public class DimDyStandardEntityService extends DyStandardEntityService {
    public DimDyStandardEntityService(DetailStandardDimDTO detail) {
        super(detail);
    }

    @Override
    protected boolean accepts(String fieldKey) {
        // Any key starting with "bt" is accepted, not only bt0_ and bt1_.
        return fieldKey.startsWith("bt");
    }

    @Override
    protected DynamicProperty newProperty(String fieldKey) {
        // The options come from getNameMap() under this key. A key with no entry gets a combo with
        // no items.
        return comboOf(fieldKey);
    }

    @Override
    protected EntryFieldAp newFieldAp(String fieldKey) {
        // This is an exact match, so bt1_ and any other bt key fall to HOUSEHOLD_TYPE. The caption
        // is resolved in the language current while the grid is built.
        SocInsuranceErrInfoEnum caption = "bt0_".equals(fieldKey) ? SocInsuranceErrInfoEnum.CENSUS_REGISTER_TYPE
                : SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE;
        return new EntryFieldAp(fieldKey, new LocaleString(caption.getErrInfo()), ComboEdit.class);
    }
}
