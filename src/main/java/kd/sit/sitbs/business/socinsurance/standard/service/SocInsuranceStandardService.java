package kd.sit.sitbs.business.socinsurance.standard.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.sitbp.common.entity.social.InsurTypeAttrEntity;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.dto.DetailStandardDimDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimDTO;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/** The service behind the social insurance standards: their configurations, items and attributes. */
public class SocInsuranceStandardService {
    /** The app cache of an editor page is named this plus its page id and holds the StandardDimDTO under this key. */
    private static final String INSUR_TYPE_CACHE_KEY = "insur_type_cache_key";
    private static final String FIELD_REGISTER_TYPE = "bt0_";
    private static final String FIELD_CATEGORY = "bt1_";

    public static SocInsuranceStandardService createInstance() {
        return new SocInsuranceStandardService();
    }

    /**
     * The rows a standard may pick from the entity: audited and enabled, of the standard's country
     * (China when it has none); for insurance types, only those not yet in the page's standard.
     */
    public QFilter getCommonQFilter(IFormView view, String entityNumber) {
        long countryId = view.getModel().getDataEntity().getLong("country.id");
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter()
                .and("country.id", "=", countryId == 0L ? SInsuranceConstants.COUNTRY_ID_CHINA : countryId);
        Set<Long> present = getStandardDimDTOFromCache(view.getPageId()).getFieldMap().keySet();
        if ("sitbs_welfaretype".equals(entityNumber) && !present.isEmpty()) {
            filter.and("id", "not in", new ArrayList<>(present));
        }
        return filter;
    }

    /**
     * The cache of a standard's saved insurance types (stdentryentity), in their order: bt0_ and bt1_
     * as its stddim says, then an it&lt;item&gt; (value) or rt&lt;item&gt; (round type, when the row has a
     * round type and no value) field per item; one grid row per register type and category. The saved
     * rows are taken as they are, whatever their status.
     */
    public StandardDimDTO getInsurTypeInfoInResultLinkedMap(DynamicObjectCollection stdEntries, boolean savedOrHis) {
        StandardDimDTO dto = new StandardDimDTO();
        for (DynamicObject entry : stdEntries) {
            Long typeId = entry.getLong("insurtype.id");
            String stdDim = entry.getString("stddim");
            LinkedHashSet<String> fields = new LinkedHashSet<>(16);
            if (stdDim != null && stdDim.contains("0")) {
                fields.add(FIELD_REGISTER_TYPE);
            }
            if (stdDim != null && stdDim.contains("1")) {
                fields.add(FIELD_CATEGORY);
            }
            Map<String, LinkedHashMap<String, String>> rows = new LinkedHashMap<>(16);
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                String itemValue = "".equals(sub.getString("itemvalue")) ? null : sub.getString("itemvalue");
                String roundType = sub.getString("roundtype");
                boolean round = itemValue == null && roundType != null && !roundType.isEmpty();
                String key = (round ? "rt" : "it") + sub.getLong("insuritem.id");
                fields.add(key);
                LinkedHashMap<String, String> row = rows.computeIfAbsent(
                        sub.getLong("registertype.id") + "," + sub.getLong("category.id"), k -> new LinkedHashMap<>(16));
                row.put(FIELD_REGISTER_TYPE, idText(sub.getLong("registertype.id")));
                row.put(FIELD_CATEGORY, idText(sub.getLong("category.id")));
                row.put(key, round ? roundType : itemValue);
            }
            List<LinkedHashMap<String, String>> valueRows = new ArrayList<>(rows.values());
            if (valueRows.isEmpty() && !fields.isEmpty()) {
                valueRows.add(new LinkedHashMap<>(16));
            }
            dto.getFieldMap().put(typeId, fields);
            dto.getValueMap().put(typeId, normaliseRows(valueRows, fields));
            dto.getUseStdDimMap().put(typeId, entry.getBoolean("isstddim") ? "1" : "0");
            dto.getNameMap().put(typeId, buildNameMap(fields));
        }
        return dto;
    }

    /**
     * The reverse of getInsurTypeInfoInResultLinkedMap: the cache goes into stdentryentity in the
     * tree's order, one entry per type with its split, its dimensions and its current configuration,
     * and per grid row one subentryentity row per item (its value, or its round type).
     */
    public void setInsurTypeInfoToStdEntries(StandardDimDTO dto, DynamicObjectCollection stdEntries) {
        Map<Long, DynamicObject> cfgs = new HashMap<>(16);
        getSInsurStdCfgMap(dto.getFieldMap().keySet(), new LinkedHashSet<>(16), false, cfgs, HashBasedTable.create());
        stdEntries.clear();
        dto.getFieldMap().forEach((typeId, fields) -> {
            DynamicObject entry = stdEntries.addNew();
            entry.set("insurtype", typeId);
            entry.set("isstddim", dto.getUseStdDimMap().get(typeId));
            entry.set("stddim", fields.contains(FIELD_REGISTER_TYPE) ? (fields.contains(FIELD_CATEGORY) ? "0,1" : "0")
                    : fields.contains(FIELD_CATEGORY) ? "1" : null);
            entry.set("sinsurstdcfg", cfgs.get(typeId));
            for (Map<String, String> row : dto.getValueMap().getOrDefault(typeId, new ArrayList<>(0))) {
                fields.stream().filter(field -> field.startsWith("it") || field.startsWith("rt")).forEach(field -> {
                    DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
                    sub.set("registertype", row.get(FIELD_REGISTER_TYPE));
                    sub.set("category", row.get(FIELD_CATEGORY));
                    sub.set("insuritem", Long.valueOf(field.substring(2)));
                    sub.set(field.startsWith("it") ? "itemvalue" : "roundtype", row.get(field));
                });
            }
        });
    }

    /** The page's cache, or a new empty one. */
    public static StandardDimDTO getStandardDimDTOFromCache(String pageId) {
        return StandardDimDTO.updateInstance(HRAppCache.get(INSUR_TYPE_CACHE_KEY + pageId)
                .get(INSUR_TYPE_CACHE_KEY, StandardDimDTO.class));
    }

    /** Puts the types of the dto in this order (as moving a type up or down does) and caches it for the page. */
    public static void updateStandardDimDTO(List<Long> orderedTypeIds, StandardDimDTO dto, String pageId) {
        dto.setFieldMap(reorder(dto.getFieldMap(), orderedTypeIds));
        dto.setValueMap(reorder(dto.getValueMap(), orderedTypeIds));
        dto.setUseStdDimMap(reorder(dto.getUseStdDimMap(), orderedTypeIds));
        dto.setNameMap(reorder(dto.getNameMap(), orderedTypeIds));
        HRAppCache.get(INSUR_TYPE_CACHE_KEY + pageId).put(INSUR_TYPE_CACHE_KEY, dto);
    }

    /**
     * Reads each type's fields again from its configuration (the current, audited and enabled
     * sitbs_sinsurstdcfg: an it or rt field per rule item, in rule order), keeping the bt0_/bt1_
     * fields it is split by and its rows (cut to the new fields). A new type starts unsplit with one
     * empty row; a type without a configuration gets no fields and no options. Other types of the
     * dto stay as they are.
     */
    public static StandardDimDTO updateInsurTypeInfoCache(Collection<Long> typeIds, StandardDimDTO dto, boolean isCreateNewData) {
        dto = StandardDimDTO.updateInstance(dto);
        Map<Long, List<String>> cfgFields = queryCfgFieldKeys(typeIds);
        for (Long typeId : typeIds) {
            LinkedHashSet<String> old = dto.getFieldMap().get(typeId);
            LinkedHashSet<String> fields = new LinkedHashSet<>(16);
            if (cfgFields.containsKey(typeId)) {
                for (String dim : new String[]{FIELD_REGISTER_TYPE, FIELD_CATEGORY}) {
                    if (old != null && old.contains(dim)) {
                        fields.add(dim);
                    }
                }
                fields.addAll(cfgFields.get(typeId));
            }
            List<LinkedHashMap<String, String>> rows = dto.getValueMap().get(typeId);
            if (rows == null || rows.isEmpty()) {
                rows = new ArrayList<>(1);
                if (!fields.isEmpty()) {
                    rows.add(new LinkedHashMap<>(16));
                }
            }
            dto.getFieldMap().put(typeId, fields);
            dto.getValueMap().put(typeId, normaliseRows(rows, fields));
            dto.getUseStdDimMap().putIfAbsent(typeId, "0");
            dto.getNameMap().put(typeId, buildNameMap(fields));
        }
        return dto;
    }

    /**
     * Keeps the fields of each type as the caller set them (with requery, first reads them again as
     * above), cuts its rows to the first storeLines (all when null) and to those fields, and builds
     * the options again.
     */
    public static StandardDimDTO updateInsurTypeInfoCache(Collection<Long> typeIds, StandardDimDTO dto, boolean isCreateNewData,
                                                          boolean requery, Integer storeLines) {
        dto = requery ? updateInsurTypeInfoCache(typeIds, dto, isCreateNewData) : StandardDimDTO.updateInstance(dto);
        for (Long typeId : typeIds) {
            LinkedHashSet<String> fields = dto.getFieldMap().computeIfAbsent(typeId, k -> new LinkedHashSet<>(16));
            List<LinkedHashMap<String, String>> rows = dto.getValueMap().computeIfAbsent(typeId, k -> new ArrayList<>(1));
            while (storeLines != null && rows.size() > storeLines) {
                rows.remove(rows.size() - 1);
            }
            dto.getValueMap().put(typeId, normaliseRows(rows, fields));
            dto.getNameMap().put(typeId, buildNameMap(fields));
        }
        return dto;
    }

    /** The part of the page's cache of one type; empty when the type is not there. */
    public static DetailStandardDimDTO getDetailStandardDimDTO(String pageId, Long typeId) {
        StandardDimDTO dto = getStandardDimDTOFromCache(pageId);
        DetailStandardDimDTO detail = new DetailStandardDimDTO();
        if (dto.getFieldMap().containsKey(typeId)) {
            detail.getFieldSet().addAll(dto.getFieldMap().get(typeId));
            detail.getValueMaps().addAll(dto.getValueMap().getOrDefault(typeId, new ArrayList<>(0)));
            detail.getNameMap().putAll(dto.getNameMap().getOrDefault(typeId, new LinkedHashMap<>(0)));
            detail.setUseStdDim(dto.getUseStdDimMap().getOrDefault(typeId, "0"));
        }
        return detail;
    }

    /** Writes the fields, rows and split switch of one type back into the parent page's cache. */
    public static void updateDetailDataToUpLevelCache(Long typeId, String parentPageId, DetailStandardDimDTO detail) {
        StandardDimDTO dto = getStandardDimDTOFromCache(parentPageId);
        dto.getFieldMap().put(typeId, detail.getFieldSet());
        dto.getValueMap().put(typeId, detail.getValueMaps());
        dto.getUseStdDimMap().put(typeId, detail.getUseStdDim());
        HRAppCache.get(INSUR_TYPE_CACHE_KEY + parentPageId).put(INSUR_TYPE_CACHE_KEY, dto);
    }

    /** The field keys of each configured type: rt or it plus the item id, in the order of its rules. */
    private static Map<Long, List<String>> queryCfgFieldKeys(Collection<Long> typeIds) {
        Map<Long, List<String>> result = new HashMap<>(16);
        QFilter filter = new QFilter("insurtype.id", "in", new ArrayList<>(typeIds)).and("iscurrentversion", "=", "1")
                .and(SInsuranceCommonService.getAuditAndEnableQFilter());
        for (DynamicObject cfg : new HRBaseServiceHelper("sitbs_sinsurstdcfg").query("", new QFilter[]{filter})) {
            List<String> keys = new ArrayList<>(16);
            for (DynamicObject rule : cfg.getDynamicObjectCollection("rentryentity")) {
                keys.add(("1".equals(rule.getString("isuseroundtype")) ? "rt" : "it") + rule.getLong("insuritem.id"));
            }
            result.put(cfg.getLong("insurtype.id"), keys);
        }
        return result;
    }

    /**
     * The options of each field: bt0_ the audited and enabled register types, bt1_ the categories,
     * an rt field the round types (value to name), an it field the item's "name".
     */
    private static LinkedHashMap<String, LinkedHashMap<String, Object>> buildNameMap(Set<String> fields) {
        LinkedHashMap<String, LinkedHashMap<String, Object>> names = new LinkedHashMap<>(16);
        for (String field : fields) {
            LinkedHashMap<String, Object> options = new LinkedHashMap<>(16);
            if (FIELD_REGISTER_TYPE.equals(field) || FIELD_CATEGORY.equals(field)) {
                String entity = FIELD_REGISTER_TYPE.equals(field) ? "sitbs_registertype" : "hbss_category";
                for (DynamicObject row : new HRBaseServiceHelper(entity).query("id,name",
                        new QFilter[]{SInsuranceCommonService.getAuditAndEnableQFilter()}, "number asc")) {
                    options.put(String.valueOf(row.getLong("id")), row.getString("name"));
                }
            } else if (field.startsWith("rt")) {
                getRoundTypeItemList().forEach(item -> options.put(item.getValue(), String.valueOf(item.getName())));
            } else {
                DynamicObject item = new HRBaseServiceHelper("sitbs_insuranceitem").queryOne(Long.valueOf(field.substring(2)));
                options.put("name", item == null ? field : item.getString("name"));
            }
            names.put(field, options);
        }
        return names;
    }

    /** Each row with exactly the fields, in their order (a missing value is null). */
    private static List<LinkedHashMap<String, String>> normaliseRows(List<LinkedHashMap<String, String>> rows, Set<String> fields) {
        List<LinkedHashMap<String, String>> result = new ArrayList<>(rows.size());
        for (LinkedHashMap<String, String> row : rows) {
            LinkedHashMap<String, String> copy = new LinkedHashMap<>(16);
            fields.forEach(field -> copy.put(field, row.get(field)));
            result.add(copy);
        }
        return result;
    }

    private static <V> LinkedHashMap<Long, V> reorder(Map<Long, V> map, List<Long> order) {
        LinkedHashMap<Long, V> result = new LinkedHashMap<>(16);
        order.forEach(id -> {
            if (map.containsKey(id)) {
                result.put(id, map.get(id));
            }
        });
        map.forEach(result::putIfAbsent);
        return result;
    }

    private static String idText(long id) {
        return id == 0L ? null : String.valueOf(id);
    }

    /**
     * Every insurance type attribute (sitbs_insuranceprop) that has a field key, by its field key: the
     * key of its column in the flat standard (sitbs_sinsurstdmd).
     */
    public static BiMap<String, InsurTypeAttrEntity> getInsurTypeAttrFieldKeyAndEntityMap() {
        BiMap<String, InsurTypeAttrEntity> map = HashBiMap.create();
        for (DynamicObject prop : new HRBaseServiceHelper("sitbs_insuranceprop").query("id,fieldkey,name", new QFilter[0])) {
            String fieldKey = prop.getString("fieldkey");
            if (fieldKey != null && !fieldKey.isEmpty()) {
                map.put(fieldKey, new InsurTypeAttrEntity(prop.getLong("id"), fieldKey, prop.getString("name")));
            }
        }
        return map;
    }

    /** The items of the round type combo of a standard's item rows; none when the layout has no such combo. */
    public static List<ValueMapItem> getRoundTypeItemList() {
        try {
            IDataEntityProperty entry = EntityMetadataCache.getDataEntityType("sitbs_sinsurstd").getProperty("stdentryentity");
            IDataEntityProperty sub = ((EntryProp) entry).getItemType().getProperty("subentryentity");
            IDataEntityProperty roundType = ((EntryProp) sub).getItemType().getProperty("roundtype");
            return new ArrayList<>(((ComboProp) roundType).getComboItems());
        } catch (RuntimeException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * The configuration of each insurance type: the current, audited and enabled (or, with
     * includeUnaudited, any current) sitbs_sinsurstdcfg of the type gives, in its rule order, the
     * attribute of each item with "0" for a value item or "1" for a round type item. The items go to
     * allItemIds, the configuration of each type to typeToCfg, and the item of each type and
     * attribute to typeAttrItem. A type without a configuration gets no entry.
     */
    public static Map<Long, Map<Long, String>> getSInsurStdCfgMap(Set<Long> typeIds, Set<Long> allItemIds,
                                                                  boolean includeUnaudited, Map<Long, DynamicObject> typeToCfg,
                                                                  HashBasedTable<Long, Long, Long> typeAttrItem) {
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("insurtype.id", "in", typeIds).and("iscurrentversion", "=", "1");
        if (!includeUnaudited) {
            filter.and(SInsuranceCommonService.getAuditAndEnableQFilter());
        }
        for (DynamicObject cfg : new HRBaseServiceHelper("sitbs_sinsurstdcfg").query("", new QFilter[]{filter})) {
            Long typeId = cfg.getLong("insurtype.id");
            Map<Long, String> attrs = new LinkedHashMap<>(16);
            for (DynamicObject rule : cfg.getDynamicObjectCollection("rentryentity")) {
                long itemId = rule.getLong("insuritem.id");
                long attrId = rule.getLong("insuritem.insurancetypeattr.id");
                attrs.put(attrId, "1".equals(rule.getString("isuseroundtype")) ? "1" : "0");
                allItemIds.add(itemId);
                typeAttrItem.put(typeId, attrId, itemId);
            }
            result.put(typeId, attrs);
            typeToCfg.put(typeId, cfg);
        }
        return result;
    }

    /**
     * The attributes of each item (sitbs_insuranceitem of one of the types), by String.valueOf(item
     * id): "name", "datatype.id" and "dataprecision.scale" (an Integer). Only audited and enabled
     * items unless includeUnaudited.
     */
    public static Map<String, LinkedHashMap<String, Object>> getFieldKeyAttrLinkedMap(Set<Long> itemIds, Set<Long> typeIds,
                                                                                    boolean includeUnaudited) {
        Map<String, LinkedHashMap<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", itemIds).and("group.id", "in", typeIds);
        if (!includeUnaudited) {
            filter.and(SInsuranceCommonService.getAuditAndEnableQFilter());
        }
        for (DynamicObject item : new HRBaseServiceHelper("sitbs_insuranceitem").query("", new QFilter[]{filter})) {
            LinkedHashMap<String, Object> attrs = new LinkedHashMap<>(4);
            attrs.put("name", item.getString("name"));
            attrs.put("datatype.id", item.getLong("datatype.id"));
            attrs.put("dataprecision.scale", item.getInt("dataprecision.scale"));
            result.put(String.valueOf(item.getLong("id")), attrs);
        }
        return result;
    }
}
