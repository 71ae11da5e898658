package kd.sit.sitbs.business.socinsurance.standard.service;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.sit.sitbs.business.socinsurance.dto.DetailStandardDimDTO;

/**
 * Builds the columns of the standard grid (sitbs_sinsurstandardent) of one insurance type at run time:
 * each kind of field (bt dimensions, it item values, rt round types) has its service, which adds a
 * property per field to the grid's row type and a column per field to the grid.
 */
public abstract class DyStandardEntityService {
    protected final DetailStandardDimDTO detail;

    protected DyStandardEntityService(DetailStandardDimDTO detail) {
        this.detail = detail;
    }

    /** The service of the name (DimDyStandardEntityService, ItemDyStandardEntityService, RoundTypeDyStandardEntityService). */
    public static DyStandardEntityService getService(DetailStandardDimDTO detail, String serviceName) {
        switch (serviceName) {
            case "DimDyStandardEntityService":
                return new DimDyStandardEntityService(detail);
            case "ItemDyStandardEntityService":
                return new ItemDyStandardEntityService(detail);
            case "RoundTypeDyStandardEntityService":
                return new RoundTypeDyStandardEntityService(detail);
            default:
                throw new IllegalArgumentException("no standard entity service " + serviceName);
        }
    }

    /** Whether the field key is of this service's kind. */
    protected abstract boolean accepts(String fieldKey);

    /** The property of the field. */
    protected abstract DynamicProperty newProperty(String fieldKey);

    /** The grid column of the field. */
    protected abstract EntryFieldAp newFieldAp(String fieldKey);

    /** Adds a property per field of this kind to the row type (once). */
    public void createProperties(EntryType entryType) {
        for (String fieldKey : detail.getFieldSet()) {
            if (accepts(fieldKey) && entryType.getProperty(fieldKey) == null) {
                DynamicProperty property = newProperty(fieldKey);
                property.setName(fieldKey);
                entryType.addProperty(property);
            }
        }
    }

    /** Adds a column per field of this kind to the grid. */
    public void createEntryAp(EntityMetadata entityMetadata, EntryAp entryAp) {
        for (String fieldKey : detail.getFieldSet()) {
            if (accepts(fieldKey)) {
                entryAp.getItems().add(newFieldAp(fieldKey));
            }
        }
    }

    /** A combo of the field's options (value to name). */
    protected ComboProp comboOf(String fieldKey) {
        ComboProp combo = new ComboProp();
        Map<String, Object> options = detail.getNameMap().get(fieldKey);
        if (options != null) {
            options.forEach((value, name) -> combo.getComboItems().add(
                    new ValueMapItem("", value, new LocaleString(String.valueOf(name)))));
        }
        return combo;
    }
}
