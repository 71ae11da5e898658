package kd.sit.sitbs.business.taxtemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Queries of the tax import/export templates (sitbs_taxtemplate) and of the fields of the tax file
 * that a template row may map to.
 */
public final class TaxImportExportTmpDBHelper {
    public static final String TEMPLATE = "sitbs_taxtemplate";
    /** The tax file (of the personal tax app) whose fields a template row may map to. */
    public static final String TAX_FILE = "itc_taxfile";
    private static final String TEMPLATE_FIELDS = "id,templatetype,scene,taxcategory.name,taxgroup.name";

    private TaxImportExportTmpDBHelper() {
    }

    /** The templates of the ids, with the given fields (null: id, type, scene, category and group names). */
    public static DynamicObject[] queryTemplates(Set<Long> ids, String selectFields) {
        return new HRBaseServiceHelper(TEMPLATE).query(selectFields == null ? TEMPLATE_FIELDS : selectFields,
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The first template that matches the filter, or null. */
    public static DynamicObject queryTemplate(String selectFields, QFilter filter) {
        return new HRBaseServiceHelper(TEMPLATE).queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * The fields of the tax file from its metadata: each field of the file ("alias" its name), and
     * each field of an object it refers to ("ref.field"); none when the tax file is not known.
     */
    public static List<QuerySelectField> queryTaxFileFields() {
        List<QuerySelectField> fields = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(TAX_FILE).getProperties()) {
            if (p instanceof BasedataProp) {
                IDataEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                for (IDataEntityProperty q : ref.getProperties()) {
                    if (isPlain(q)) {
                        fields.add(new QuerySelectField(p.getName() + "." + q.getName(),
                                displayName(p) + "." + displayName(q)));
                    }
                }
            } else if (isPlain(p)) {
                fields.add(new QuerySelectField(p.getName(), displayName(p)));
            }
        }
        return fields;
    }

    private static boolean isPlain(IDataEntityProperty p) {
        return p instanceof FieldProp && !(p instanceof BasedataProp) && !(p instanceof MulBasedataProp);
    }

    private static String displayName(IDataEntityProperty p) {
        LocaleString name = ((FieldProp) p).getDisplayName();
        return name == null || name.toString().isEmpty() ? p.getName() : name.toString();
    }
}
