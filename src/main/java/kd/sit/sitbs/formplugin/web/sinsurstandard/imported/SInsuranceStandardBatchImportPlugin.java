/*
 * Imports social insurance standards from spreadsheet rows in batches, validating each row and
 * then writing new standards, updated draft standards and new versions of effective standards in
 * one transaction. save makes two passes over a batch. The first pass collects numbers, names and
 * base-data values from every row, so that key lookups, duplicate checks, base-data ids,
 * permission orgs and insurance-type configuration can be loaded with a few bulk queries. The
 * second pass validates each row against those caches and builds main, insurance-type and item
 * DTOs, grouped by the status of the target record. The groups are turned into DynamicObjects and
 * saved one after another, with save errors mapped back to row numbers through pkIdAndRowNumMap,
 * and most per-batch maps are emptied by clearMemoryCache at the end of save.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.imported;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.importutil.ImportOperationResultHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.InsurTypeAttrEntity;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimImportDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimItemImportDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardImportBasePropDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardMainImportDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * @description 社会保险标准数据批量导入插件
 */

public class SInsuranceStandardBatchImportPlugin extends HisBatchImportPlugin {

    private static final Log log = LogFactory.getLog(SInsuranceStandardBatchImportPlugin.class);
    /**
     * Accepts only unsigned decimals written as digits with an optional fractional part: "12" and
     * "0.5" match, while "-3", ".5", "5." and "1e3" do not, so isInvalidNumerical rejects signs
     * and exponents before any length check.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");
    // 导入时每行的标识字段
    private static final String IMPORT_ROW_NUMBER = "rowNum";

    /**
     * Insurance-type attributes keyed by field key, loaded once in the constructor; recordErrField
     * reads it for display names, and checkSubEntityTableInfoValidAndBuildDataInfo re-keys it by
     * attribute id to find each configured attribute's column in an item row.
     */
    private BiMap<String, InsurTypeAttrEntity> insurTypeAttrFieldKeyAndEntityMap;
    /**
     * Pairs each base-data field key with the enum that supplies its label in messages;
     * recordImportPropAndValue also uses it to decide which of the six base fields a value belongs
     * to, and a key missing here records nothing.
     */
    private static final BiMap<String, SocInsuranceErrInfoEnum> BASED_FIELD_KEY_AND_SOC_ENUM_MAP;

    // 行号和标准编号的映射关系
    private Map<Integer, String> rowNumAndStandardNumMap = new LinkedHashMap<>(64);
    // 已经存在数据编号和对象的映射关系
    private Map<String, DynamicObject> existsStandardNumAndDyForAddNewMap = new LinkedHashMap<>(64);
    // 本次导入中已使用的标准编号
    private Set<String> usedStandardNumberSet = new LinkedHashSet<>(64);
    /**
     * Filled first with the current-language names read from the file, then replaced by
     * filterNameInDb with only those names that already exist in the database, so
     * checkNameAndNumberRepeated can reject a name taken by a stored standard.
     */
    private Set<String> standardNameInDbSet = new LinkedHashSet<>(64);
    /**
     * Names accepted for earlier rows of this batch; a later row reusing one of them is reported
     * as repeated.
     */
    private Set<String> usedStandardNameSet = new LinkedHashSet<>(64);

    // 已导入的险种的险种配置信息 insurTypeId, [insurance_attr_id, 0/其他] 0代表数值，其他代表舍入方式
    private Map<Long, Map<Long, String>> insurTypeIdAndCfgInfoLinkedMap = new LinkedHashMap<>(16);
    // 已导入的险种对应的险种配置方案 insurTypeId, cfg
    private Map<Long, DynamicObject> insurTypeIdAndCfgLinkedMap = new HashMap<>(16);
    // 险种和属性的映射关系 key insurTypeId, key insurance_attr_id, value insuritemid
    private HashBasedTable<Long, Long, Long> insurTypeAndAttrAndItemTable = HashBasedTable.create(16, 16);
    // 险目信息的映射关系，key insuritemid, value attrInfo map, 如精度等
    private Map<String, LinkedHashMap<String, Object>> insurItemIdAndAttrInfoMap = new HashMap<>(16);
    /**
     * Fields whose import values are collected in the first pass and resolved to ids by
     * getAllBaseInfo; save creates one inner map per entry before reading rows, because
     * recordImportPropAndValue writes into these inner maps without creating them.
     */
    private static final List<String> ALL_BASE_FIELDS = Arrays.asList(new String[]{
            // 所属权限组织基础字段标识
            "createorg",
            // 国家基础字段标识
            "country",
            // 所属福利地区基础字段标识
            "insurarea",
            // 福利类别基础字段标识
            "insurtype",

            // 户口类别基础字段标识
            "registertype",
            // 居住证类别基础字段标识
            "category"
    });
    // key base field, val key prop, key prop val, value pk id
    private Map<String, Map<String, Long>> baseFieldAndPropAndIdMap = new HashMap<>(16);
    /**
     * Counts of audited, enabled register types and categories, overwritten by getAllBaseInfo in
     * each batch; their product is the largest number of item rows an insurance type may have
     * before its first valid row fixes its own limit.
     */
    private int registerTypeMaxCountInDb = 1;
    private int categoryMaxCountInDb = 1;

    /**
     * Holds the import property (such as number or id) chosen for each base field; the first row
     * that supplies a field fixes it for the whole batch, and base values of all rows are then
     * looked up and queried by that property.
     */
    private StandardImportBasePropDTO standardImportBasePropDTO = StandardImportBasePropDTO.createInstance();

    // 编号，名称，创建组织，福利地区
    private static final List<String> ALL_UPDATE_FIELDS = Arrays.asList(new String[]{
            "number",
            "name",
            "createorg",
            "insurarea"
    });
    /**
     * Dimension fields of an item row, always read in this order: index 0 is the register type and
     * index 1 the category, and their ids become the row key and column key of each insurance
     * type's item table.
     */
    private static final List<String> DIM_FIELDS = Arrays.asList(new String[]{
            "registertype",
            "category"
    });

    static {
        // Built in a mutable map and frozen with ImmutableBiMap.copyOf, which keeps each field key
        // and each enum paired one to one, so the enum can also be mapped back to its field.
        BiMap<String, SocInsuranceErrInfoEnum> tmpBasedFieldKeyAndSocEnumMap = HashBiMap.create();
        tmpBasedFieldKeyAndSocEnumMap.put("createorg", SocInsuranceErrInfoEnum.COMMON_FIELD_CREATE_ORG);
        tmpBasedFieldKeyAndSocEnumMap.put("country", SocInsuranceErrInfoEnum.COMMON_FIELD_COUNTRY);
        tmpBasedFieldKeyAndSocEnumMap.put("insurarea", SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_AREA);
        tmpBasedFieldKeyAndSocEnumMap.put("insurtype", SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_TYPE);
        tmpBasedFieldKeyAndSocEnumMap.put("registertype", SocInsuranceErrInfoEnum.CENSUS_REGISTER_TYPE);
        tmpBasedFieldKeyAndSocEnumMap.put("category", SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE);
        BASED_FIELD_KEY_AND_SOC_ENUM_MAP = ImmutableBiMap.copyOf(tmpBasedFieldKeyAndSocEnumMap);
    }
    // 更新字段
    private Set<String> updateFieldSet = null;
    // 行号和更新字段值的映射关系
    private Map<Integer, String> rowNumAndFieldValueMap = new HashMap<>(64);
    /**
     * Query for existing standards matched by the chosen key fields, grown row by row in the first
     * pass; with one key field it is a single "in" filter whose value set collects every row's
     * value, with several it OR-combines one AND chain per complete row. Null means no row gave
     * every key field.
     */
    private QFilter updateQFilter = null;
    // 行号与错误信息的映射关系
    private Map<Integer, List<String>> rowNumAndErrInfoMap = new HashMap<>(64);
    // 核心表pk主键和行号的映射关系
    private Map<Long, Integer> pkIdAndRowNumMap = new HashMap<>(16);
    //用于存储更新字段值以及表对应的数据对象
    private Map<String, Object> updateKeysValAndStdDyInDbMap = new HashMap<>(64);
    // 特征业务对应包含的社保政策boid
    private Set<Long> featureBoIdSet = new HashSet<>(16);
    // 社保标准编号和社保政策主表对象的映射关系 为了保持文件的导入顺序
    private Map<String, StandardMainImportDTO> stdNumberAndStdMainInfoLinkedMap = new LinkedHashMap<>(64);
    /**
     * 社保标准编号和险种和险种维度映射关系
     */
    private HashBasedTable<String, Long, StandardDimImportDTO> stdNumberInsurTypeAndStdDimTable = HashBasedTable.create(64, 16);
    // 社保标准编号和险种和户口和居住证和险目明细映射关系 为了保持文件的导入顺序
    // 新增标准对应的险目分录明细
    private HashBasedTable<String, Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportAddDTOTable = HashBasedTable.create();
    // 暂存标准对应的险目分录明细
    private HashBasedTable<String, Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportSaveDTOTable = HashBasedTable.create();
    // 已生效标准对应的险目分录明细
    private HashBasedTable<String, Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportAuditDTOTable = HashBasedTable.create();
    /**
     * Valid round-type values taken at class load from the service's value list; item cells of
     * non-numeric attributes must hold one of them.
     */
    private static final Set<String> ROUND_TYPE_ENUM_SET;

    static {
        Set<String> tmpRoundTypeEnumSet = new HashSet<>(16);
        List<ValueMapItem> itemList = SocInsuranceStandardService.getRoundTypeItemList();
        for (ValueMapItem item : itemList) {
            tmpRoundTypeEnumSet.add(item.getValue());
        }
        ROUND_TYPE_ENUM_SET = ImmutableSet.copyOf(tmpRoundTypeEnumSet);
    }
    /**
     * 基础数据缓存，如果已经查询过之后可以使用
     */
    private HashBasedTable<String, Long, DynamicObject> basedPkTable = HashBasedTable.create();
    /**
     * Ids of orgs the user may create standards for, or null when getPermIdSet finds permission on
     * all orgs, in which case checkBaseInvalid skips the create-org permission check.
     */
    private Set<Long> hasPermOrgs = null;
    /**
     * Country ids allowed by the permission item; checkBaseInvalid rejects the country field when
     * this set exists and lacks the China id.
     */
    private Set<Long> permCountryIdSet = null;
    /**
     * Control-strategy codes accepted by checkCtrlStrategy; any other non-null value is reported
     * as an error.
     */
    private static final Set<String> CTRL_STRATEGY_SET = ImmutableSet.of("1", "2", "5", "6", "7");
    /**
     * The China country record, reloaded at the start of each save; every imported standard must
     * name this country, and it is what setStandardMainInfo writes as the country.
     */
    private static DynamicObject countryChinaDy;

    /**
     * Overrides the base importer's batch size with 2000 rows.
     */
    protected int getBatchImportSize() {
        return 2000;
    }
    /**
     * Runs the base import and, whether it succeeds or throws, clears the app caches keyed by
     * "cache_key" plus each request URL, which hold the update type read by getUpdateType; the
     * exception itself is rethrown unchanged.
     */
    @Override
    protected void importData() throws Throwable {
        try {
            super.importData();
        } catch (Exception e) {
            throw e;
        } finally {
            ISITAppCache appCache = null;
            Set<String> allUrls = ctx.getAllUrls();
            if (!CollectionUtils.isEmpty(allUrls)) {
                for (String allUrl : ctx.getAllUrls()) {
                    appCache = SITAppCache.get("cache_key" + allUrl);
                    if (appCache != null) {
                        appCache.clear();
                    }
                }
            }
        }
    }

    /**
     * 批量导入前，无效数据过滤
     *
     * @param billDatas 待导入单据集合
     * @param logger    导入日志
     */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // Lets ImportHelper.invalidBill filter out invalid bills, passing cachedAdminDivision, a
        // map that lives as long as this plugin instance and keeps at most 1000 entries.
        ImportHelper.invalidBill(billDatas, logger, cachedAdminDivision);
    }

    /**
     * Validates and saves one batch. Returns null with nothing saved when no update type is in the
     * app cache, when the import type option is missing, or when an override mode has no KeyFields
     * option. Otherwise the rows go through collection, database filtering, validation and saving,
     * and the returned ApiResult lists successful rows while failed rows go to the logger.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowDatas, ImportLogger logger) {
        String updateType = getUpdateType();
        if (updateType == null) {
            return null;
        }
        // 导入方式：new 仅新增数据，override 仅覆盖数据，overridenew 覆盖加新增
        Map<String, Object> option = ctx.getOption();
        String importType;
        if (CollectionUtils.isEmpty(option) || (importType = (String) option.get("importtype")) == null) {
            return null;
        }
        // Example: importtype "overridenew" sets both needUpdate here and needAddNew below, so
        // rows that match nothing fall through to creation; "override" alone makes an unmatched
        // row an error, and "new" never looks up existing standards by key fields.
        boolean needUpdate = "override".equals(importType) || "overridenew".equals(importType);
        if (!initUpdateFields(option, needUpdate)) {
            return null;
        }

        // clearMemoryCache empties this map at the end of every batch, so the per-field inner maps
        // must be recreated before the first pass writes into them.
        for (String allBaseField : ALL_BASE_FIELDS) {
            baseFieldAndPropAndIdMap.computeIfAbsent(allBaseField, key -> new HashMap<>(16));
        }
        getPermIdSet();
        // Loaded before validation because checkBaseInvalid and
        // checkMainTableInvalidAndBuildDataInfo compare against its id.
        countryChinaDy = new HRBaseServiceHelper("bd_country").loadDynamicObject(new QFilter("id",
                "=", SInsuranceConstants.COUNTRY_ID_CHINA));
        // First pass: only records numbers, names, key strings and base-data values so the
        // following steps can query them in bulk; nothing is validated yet.
        for (ImportBillData importBillData : rowDatas) {
            // 将数据中包含的基础资料信息进行保存
            JSONObject jsonData = importBillData.getData();
            getMainTableInfo(jsonData);
            getInsurTypeEntityInfo(jsonData);
        }
        // 过滤需要更新的数据
        if (needUpdate) {
            // Must run before filterDataToAddNew: it removes rows that match an existing standard
            // from rowNumAndStandardNumMap, so only the numbers of rows that may be created are
            // checked for clashes.
            filterDataToUpdate(updateType);
        }
        // 过滤新增的数据
        boolean needAddNew = "new".equals(importType) || "overridenew".equals(importType);
        if (needAddNew) {
            filterDataToAddNew();
        }
        // Runs after both filters and before validation, turning the collected file names into the
        // set of names already stored.
        filterNameInDb();
        // 缓存所有的基础信息
        getAllBaseInfo();
        // 设置险种配置信息
        setInsuranceInfo();

        // Second pass: each non-empty row is validated against the caches filled above and, when
        // valid, its DTOs go into the tables that saveInsuranceStandardInfo reads; errors collect
        // per row number in rowNumAndErrInfoMap.
        for (ImportBillData rowData : rowDatas) {
            // 校验数据并构建导入信息
            JSONObject jsonData = rowData.getData();
            if (jsonData == null || jsonData.isEmpty()) {
                continue;
            }
            checkDataValidAndBuildData(importType, jsonData);
        }
        // DB填充
        log.info("SInsuranceStandardBatchImportPlugin.save: begin to save data.");
        // All valid rows of the batch are written in one transaction; an exception there adds its
        // message to every row that produced a main DTO.
        saveInsuranceStandardInfo();
        // 错误结果集结果返回
        ApiResult apiResult = loggerForResult(rowDatas, logger);
        // Clearing after the result is built keeps one batch's rows, names and numbers from
        // leaking into the next call of save.
        clearMemoryCache();
        log.info("SInsuranceStandardBatchImportPlugin.save: end to save data.");
        return apiResult;
    }

    /**
     * Queries the org and country permissions on the standard entity under the app of the current
     * permission check; the two string arguments are passed through as given.
     */
    private void getPermIdSet() {
        String appNumber = AppHelper.getAppNumberById(ctx.getCheckRightAppId());
        HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31",
                appNumber, "sitbs_sinsurstd", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            // Null org entries are dropped, and a null org set becomes an empty one, which then
            // rejects every create org.
            hasPermOrgs = Optional.ofNullable(hasPermOrgResult.getHasPermOrgs())
                    .map(orgs -> orgs.stream().filter(Objects::nonNull).collect(Collectors.toSet()))
                    .orElseGet(() -> new HashSet<>(0));
        }
        permCountryIdSet = SITPermissionServiceHelper.getCountrySetByPermItem(appNumber,
                "sitbs_sinsurstd", "47150e89000000ac");
    }

    /**
     * Reads the KeyFields option once per plugin instance: a later batch finds updateFieldSet
     * already filled and keeps it. Returns false only when an override mode lacks the option;
     * modes without updating always pass. Example: "number,,name" yields the set {number, name},
     * empty pieces dropped.
     */
    private boolean initUpdateFields(Map<String, Object> option, boolean needUpdate) {
        if (needUpdate && CollectionUtils.isEmpty(updateFieldSet)) {
            // 仅仅覆盖数据和数据覆盖加新增需要根据指定字段判断
            String keyFields = (String) option.get("KeyFields");
            if (keyFields == null) {
                return false;
            }
            String[] keyFieldArr = keyFields.split(",");
            updateFieldSet = Arrays.stream(keyFieldArr).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
            return true;
        }
        return true;
    }

    /**
     * Takes the update type from the first request URL whose app cache holds a non-empty value,
     * and returns null with a log entry when no URL gives one. The value "0" later makes
     * filterDataToUpdate load feature business ids.
     */
    private String getUpdateType() {
        String updateType = null;
        Set<String> allUrls = ctx.getAllUrls();
        if (!CollectionUtils.isEmpty(allUrls)) {
            for (String allUrl : ctx.getAllUrls()) {
                ISITAppCache appCache = SITAppCache.get("cache_key" + allUrl);
                updateType = appCache.get("updatetype", String.class);
                if (HRStringUtils.isNotEmpty(updateType)) {
                    break;
                }
            }
        }
        if (updateType == null) {
            log.error("SInsuranceStandardBatchImportPlugin.getUpdateType: updatetype is null.");
            return null;
        }
        return updateType;
    }

    /**
     * 标准数据验证以及构建数据
     * @param jsonData
     */
    private boolean checkDataValidAndBuildData(String importType, JSONObject jsonData) {
        // Validates one row and files its DTOs, returning false when the row is rejected. In
        // update modes a row whose key string matched one stored standard is checked as an edit of
        // it and filed under that standard's status; otherwise, when adding is allowed, it is
        // checked as a new standard. A row taking neither path returns true without errors.
        log.info("SInsuranceStandardBatchImportPlugin.checkDataValidAndBuildData: begin to check data.");
        boolean needUpdate = "override".equals(importType) || "overridenew".equals(importType);
        int rowNum = jsonData.getIntValue(IMPORT_ROW_NUMBER);
        StandardMainImportDTO stdMainImportDTO = new StandardMainImportDTO();
        Map<Long, StandardDimImportDTO> stdDimImportDTOLinkedMap = new LinkedHashMap<>(16);
        Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportDTOLinkedMap = null;
        // checkEntityTableInfoValidAndBuildDataInfo fetches this same list again by row number, so
        // main-table and entry errors end up in one list for the row.
        List<String> errInfoList = rowNumAndErrInfoMap.computeIfAbsent(jsonData.getIntValue(IMPORT_ROW_NUMBER),
                key -> new ArrayList<>(10));
        // 更新场景
        if (needUpdate) {
            // updateKeysValAndStdDyInDbMap holds either the matching standard or the Integer 0
            // that filterDataToUpdate stores when two stored standards share a key string.
            String updateFieldKeyVal = rowNumAndFieldValueMap.get(rowNum);
            Object stdDyInDb = updateKeysValAndStdDyInDbMap.get(updateFieldKeyVal);
            if ("override".equals(importType)) {
                // In override mode, a row without a complete key string matches no data.
                if (updateFieldKeyVal == null) {
                    errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_DATA_NOT_EXISTS.getErrInfo());
                    return false;
                }
                if (stdDyInDb == null) {
                    errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_DATA_NOT_EXISTS.getErrInfo());
                    return false;
                }
            }

            // 未匹配到已存在的数据时，按新增处理
            if (updateFieldKeyVal != null && stdDyInDb != null) {
                // Example: two current-version standards both produce "S01,Std" from
                // getFieldValKey, so the entry is 0 rather than a DynamicObject and the row is
                // rejected.
                if (!(stdDyInDb instanceof DynamicObject)) {
                    // 表示根据字段筛选出的集合不止一条，不符合条件
                    errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_DATA_EXIST_MORE_ONE_LINE.getErrInfo());
                    return false;
                }
                DynamicObject currStdDyInDb = (DynamicObject) stdDyInDb;
                // 状态为B的数据不允许导入更新
                if ("B".equals(currStdDyInDb.getString("status"))) {
                    errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_MUST_IMPORT_ENABLED_DATA.getErrInfo());
                    return false;
                }
                // 特征业务包含该社保政策，则不能进行导入操作
                if (featureBoIdSet.contains(currStdDyInDb.getLong("boid"))) {
                    errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_FEATURE_BO_INVALID.getErrInfo());
                    return false;
                }

                // Returns true when invalid, the reverse of the entry check below; both checks run
                // even when the first fails, so all errors of the row are reported together.
                boolean isMainInfoInvalid = checkMainTableInvalidAndBuildDataInfo(currStdDyInDb, jsonData, errInfoList, stdMainImportDTO);
                stdDimItemImportDTOLinkedMap = new LinkedHashMap<>(16);
                // 如果存在已生效的分录数据，原分录和新分录需要相同，否则该字段不能修改
                buildEntityMapAndSubEntityMap(currStdDyInDb, stdDimImportDTOLinkedMap, stdDimItemImportDTOLinkedMap);
                // For an effective standard ("C") its stored insurance types were preloaded by
                // buildEntityMapAndSubEntityMap, and the entry check then requires the row to list
                // exactly those types.
                boolean isAuditStatus = "C".equals(currStdDyInDb.getString("status"));
                boolean isEntityInfoInvalid = !checkEntityTableInfoValidAndBuildDataInfo(jsonData, isAuditStatus, stdDimImportDTOLinkedMap, stdDimItemImportDTOLinkedMap);
                log.info("SInsuranceStandardBatchImportPlugin.checkDataValidAndBuildData: is update scene, and isMainInfoInvalid is {}, isEntityInfoInvalid is {}", isMainInfoInvalid, isEntityInfoInvalid);
                log.info("SInsuranceStandardBatchImportPlugin.checkDataValidAndBuildData: stdMainImportDTO is {}, stdDimImportDTOLinkedMap is {}, stdDimItemImportDTOLinkedMap is {}, and rowNum is {}", stdMainImportDTO.toString(), stdDimImportDTOLinkedMap.toString(), stdDimItemImportDTOLinkedMap.toString(), rowNum);
                if (isMainInfoInvalid || isEntityInfoInvalid) {
                    stdDimImportDTOLinkedMap.clear();
                    stdDimItemImportDTOLinkedMap.clear();
                    return false;
                }
                // The DTOs are filed under the stored status, which later decides whether the
                // record is updated in place ("A") or saved as a new version (any other status).
                setStdInfo(currStdDyInDb.getString("status"), jsonData.getString("number"), stdMainImportDTO, stdDimImportDTOLinkedMap, stdDimItemImportDTOLinkedMap);
                // Only the name is recorded: an update cannot change the number, and passing the
                // stored name lets a renamed standard release its old name for later rows.
                updateNumberNameRepeatCheckSet(jsonData, "name", currStdDyInDb.getString("name"));
                return true;
            }
        }
        // 新增场景
        boolean needAddNew = "new".equals(importType) || "overridenew".equals(importType);
        // The add-new branch runs while rowNumAndStandardNumMap keeps any entry, that is while
        // some row with a number did not match a stored standard.
        if (needAddNew && !rowNumAndStandardNumMap.isEmpty()) {
            boolean isMainInfoInvalid = checkMainTableInvalidAndBuildDataInfo(null, jsonData, errInfoList, stdMainImportDTO);
            stdDimItemImportDTOLinkedMap = new LinkedHashMap<>(16);
            boolean isEntityInfoInvalid = !checkEntityTableInfoValidAndBuildDataInfo(jsonData, false, stdDimImportDTOLinkedMap, stdDimItemImportDTOLinkedMap);

            log.info("SInsuranceStandardBatchImportPlugin.checkDataValidAndBuildData: is new scene, and isMainInfoInvalid is {}, isEntityInfoInvalid is {}", isMainInfoInvalid, isEntityInfoInvalid);
            log.info("SInsuranceStandardBatchImportPlugin.checkDataValidAndBuildData: stdMainImportDTO is {}, stdDimImportDTOLinkedMap is {}, stdDimItemImportDTOLinkedMap is {}, and rowNum is {}", stdMainImportDTO.toString(), stdDimImportDTOLinkedMap.toString(), stdDimItemImportDTOLinkedMap.toString(), rowNum);

            if (isMainInfoInvalid || isEntityInfoInvalid) {
                stdDimImportDTOLinkedMap.clear();
                stdDimItemImportDTOLinkedMap.clear();
                return false;
            }
            // The pseudo-status "new" routes the item tables to stdDimItemImportAddDTOTable; both
            // number and name are then marked as used so later rows of the batch cannot repeat
            // them.
            setStdInfo("new", jsonData.getString("number"), stdMainImportDTO, stdDimImportDTOLinkedMap, stdDimItemImportDTOLinkedMap);
            updateNumberNameRepeatCheckSet(jsonData, "number", null);
            updateNumberNameRepeatCheckSet(jsonData, "name", null);
            return true;
        }
        return true;
    }

    /**
     * 将主表信息中的基础数据缓存至内存中
     * @param jsonData
     */
    private void getMainTableInfo(JSONObject jsonData) {
        // Collects a row's key-field candidates: base values of create org, insurance area and
        // country, the number and the current-language name. Rows with a number become creation
        // candidates, names go into standardNameInDbSet for the later name query, and when key
        // fields are configured the row's key string and filter part are built from rowMap.
        Map<String, Object> rowMap = new HashMap<>(4);
        getBaseInfo(jsonData, rowMap, "createorg");
        getBaseInfo(jsonData, rowMap, "insurarea");
        getBaseInfo(jsonData, rowMap, "country");
        // 核心字段数据保存
        String numberInExcel = jsonData.getString("number");
        if (HRStringUtils.isNotEmpty(numberInExcel)) {
            rowMap.put("number", numberInExcel);
            rowNumAndStandardNumMap.put(jsonData.getInteger(IMPORT_ROW_NUMBER), numberInExcel);
        }
        JSONObject nameJson = jsonData.getJSONObject("name");
        // Only the name in the request's current language is used for key matching and duplicate
        // checks; the other languages are kept only for the saved LocaleString.
        if (nameJson != null && HRStringUtils.isNotEmpty(nameJson.getString(RequestContext.get().getLang().name()))) {
            String currName = nameJson.getString(RequestContext.get().getLang().name());
            rowMap.put("name", currName);
            standardNameInDbSet.add(currName);
        }
        if (!CollectionUtils.isEmpty(updateFieldSet) && !CollectionUtils.isEmpty(rowMap)) {
            setFieldValueStringAndQFilter(jsonData.getInteger(IMPORT_ROW_NUMBER), rowMap);
        }
    }

    /**
     * Returns the parsed date, or null when the cell is missing (its label then goes to emptySj)
     * or cannot be parsed; a parse failure is recorded as an error only for "bsed", the one field
     * this is called with.
     */
    private Date checkDateInvalidAndRecord(JSONObject jsonData, String dateFieldKey,
                                           SocInsuranceErrInfoEnum socInsuranceErrInfoEnum, List<String> errInfoList, StringJoiner emptySj) {
        String dateValInExcel = jsonData.getString(dateFieldKey);
        if (dateValInExcel == null) {
            emptySj.add(socInsuranceErrInfoEnum.getErrInfo());
            return null;
        }
        Date date = null;
        try {
            date = SITDateTimeUtils.parseDate(jsonData.getString(dateFieldKey));
        } catch (Exception e) {
            if ("bsed".equals(dateFieldKey)) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_DATE_INVALID.getErrInfo(
                        socInsuranceErrInfoEnum.getErrInfo()));
                return null;
            }
        }
        return date;
    }
    /**
     * 主表信息验证
     * 验证编号、名称、创建组织、国家、所属福利地区、控制策略、生效日期
     * @param jsonData
     */
    private boolean checkMainTableInvalidAndBuildDataInfo(DynamicObject stdDyInDb, JSONObject jsonData, List<String> errInfoList,
                                                          StandardMainImportDTO standardMainImportDTO) {
        // Three joiners gather field labels by kind (empty, repeated, not found) so each kind
        // becomes a single message at the end.
        StringJoiner emptySj = new StringJoiner(SocInsuranceErrInfoEnum.INSURANCE_ATTR_STOP_SIGN.getErrInfo());
        StringJoiner notExistInDbSj = new StringJoiner(SocInsuranceErrInfoEnum.INSURANCE_ATTR_STOP_SIGN.getErrInfo());
        StringJoiner repeatedNumAndNameJS = new StringJoiner(SocInsuranceErrInfoEnum.INSURANCE_ATTR_STOP_SIGN.getErrInfo());
        // 创建组织 空值检测
        Long createOrgId = checkBaseInvalid(jsonData, "createorg", errInfoList, emptySj, notExistInDbSj);
        // 编号判空检测，在数据库或者表中是否存在，若是修改场景暂不验证

        String number = jsonData.getString("number");
        // The repeat check receives the stored value, so an update row may keep its own number and
        // name without being reported as a duplicate.
        if (HRStringUtils.isEmpty(number)) {
            emptySj.add(SocInsuranceErrInfoEnum.COMMON_FIELD_NUMBER.getErrInfo());
        } else {
            String valInDb = stdDyInDb == null ? null : stdDyInDb.getString("number");
            checkNameAndNumberRepeated(number, valInDb, repeatedNumAndNameJS, SocInsuranceErrInfoEnum.COMMON_FIELD_NUMBER);
        }

        // 名称判空检测 同编号检测
        JSONObject nameJson = jsonData.getJSONObject("name");
        if (nameJson == null || HRStringUtils.isEmpty(nameJson.getString(RequestContext.get().getLang().name()))) {
            emptySj.add(SocInsuranceErrInfoEnum.COMMON_FIELD_NAME.getErrInfo());
        } else {
            String currName = nameJson.getString(RequestContext.get().getLang().name());
            String valInDb = stdDyInDb == null ? null : stdDyInDb.getString("name");
            checkNameAndNumberRepeated(currName, valInDb, repeatedNumAndNameJS, SocInsuranceErrInfoEnum.COMMON_FIELD_NAME);
        }
        // 国家 必须为中国
        Long countryId = checkBaseInvalid(jsonData, "country", errInfoList, emptySj, null);
        // buildBasedInfo only queries countries by the China id, so any other country never
        // resolves and lands here as a null id, as does a blank one.
        if (countryId == null || !countryId.equals(countryChinaDy.getLong("id"))) {
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_COUNTRY_NOT_CHINA.getErrInfo());
        }
        // 所属福利地区 空值检测
        Long insurAreaId = checkBaseInvalid(jsonData, "insurarea", errInfoList, emptySj, notExistInDbSj);
        // 生效起始日期 判空检测
        Date bsedInExcel = checkDateInvalidAndRecord(jsonData, "bsed",
                SocInsuranceErrInfoEnum.COMMON_FIELD_BSED, errInfoList, emptySj);
        // 控制策略 非法值检测
        String ctrlStrategy = checkCtrlStrategy(jsonData.getString("ctrlstrategy"), errInfoList);

        // 修改场景下，需要检查不可修改的字段值是否发生变化
        if (!HRObjectUtils.isEmpty(stdDyInDb)) {
            // Number, create org and control strategy must equal the stored standard. A blank or
            // invalid control strategy leaves ctrlStrategy null, which never equals the stored
            // string, so it also counts as a change.
            boolean isInvalid = (number != null && !HRStringUtils.equals(stdDyInDb.getString("number"), number))
                    || (createOrgId != null && !createOrgId.equals(stdDyInDb.getLong("createorg.id")))
                    || !stdDyInDb.getString("ctrlstrategy").equals(ctrlStrategy);
            if (isInvalid) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_CAN_NOT_MODIFY_WHEN_IMPORT.getErrInfo());
            }
        }

        // 如果标准已生效，则福利地区不允许修改，并且生效起始日期不能早于原生效起始日期
        boolean auditStatus = stdDyInDb != null && "C".equals(stdDyInDb.getString("status"));
        // Example: for an effective standard, a file start date one day earlier than the stored
        // one is rejected, while the same or a later date passes.
        if (auditStatus) {
            if (insurAreaId != null && !insurAreaId.equals(stdDyInDb.getLong("insurarea.id"))) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_CAN_NOT_MODIFY_AUDITED_INSUR_AREA.getErrInfo());
            }

            Date bsedInDb = stdDyInDb.getDate("bsed");
            if (bsedInExcel != null && bsedInDb != null && bsedInExcel.before(bsedInDb)) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_BSED_IN_EXCEL_BEFORE_BSED_IN_DB.getErrInfo());
            }
        }

        // Example: a row missing both number and name gives one null-value message listing both
        // labels joined by the stop sign.
        if (emptySj.length() > 0) {
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_IS_NULL.getErrInfo(
                    emptySj.toString()));
        }
        if (repeatedNumAndNameJS.length() > 0) {
           errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_NAME_REPEATED.getErrInfo(
                   repeatedNumAndNameJS.toString()));
        }
        // 数据库中不存在的错误
        if (notExistInDbSj.length() > 0) {
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_BASE_NOT_EXISTS.getErrInfo(
                    notExistInDbSj.toString()));
        }
        // The DTO's stored-record fields are filled only for a row without errors; on update,
        // fields the file cannot change are copied from the stored record so the saved object
        // keeps them.
        if (!errInfoList.isEmpty()) {
            return true;
        } else if (!HRObjectUtils.isEmpty(stdDyInDb)) {
            // 修改场景需要设置boid
            Long boId = stdDyInDb.getLong("boid");
            // A stored boid of 0 is not copied, leaving the DTO's boid unset.
            if (boId != 0) {
                standardMainImportDTO.setBoId(stdDyInDb.getLong("boid"));
            }
            if (auditStatus) {
                // 已生效场景下，使用默认的失效日期
                Date defaultBsled = SocInsuranceStandardHelper.getDefaultBsled();
                standardMainImportDTO.setBsled(defaultBsled);
            }
            // The stored control strategy replaces the file value, which was already required to
            // equal it.
            ctrlStrategy = stdDyInDb.getString("ctrlstrategy");
            standardMainImportDTO.setCreator(stdDyInDb.getLong("creator.id"));
            standardMainImportDTO.setCreatetime(stdDyInDb.getDate("createtime"));
            standardMainImportDTO.setEnable(stdDyInDb.getString("enable"));
        }
        standardMainImportDTO.setNumber(jsonData.getString("number"));
        int rowNum = jsonData.getIntValue(IMPORT_ROW_NUMBER);
        standardMainImportDTO.setRowNum(rowNum);
        standardMainImportDTO.setNumber(number);
        // All language entries of the name cell are copied, not only the current-language one used
        // for the checks.
        LocaleString nameLocal = new LocaleString();
        if (nameJson != null) {
            nameJson.forEach((key, value) -> nameLocal.setItem(key, (String) value));
        }
        standardMainImportDTO.setName(nameLocal);
        standardMainImportDTO.setGeneralenName(jsonData.getString("generalenname"));
        standardMainImportDTO.setBsed(bsedInExcel);
        JSONObject descriptionJson = jsonData.getJSONObject("description");
        if (descriptionJson != null) {
            LocaleString descriptionLocal = new LocaleString();
            descriptionJson.forEach((key, value) -> descriptionLocal.setItem(key, (String) value));
            standardMainImportDTO.setDescription(descriptionLocal);
        }
        if (HRStringUtils.isNotEmpty(ctrlStrategy)) {
            standardMainImportDTO.setCtrlStrategy(ctrlStrategy);
        }
        standardMainImportDTO.setCreateOrg(createOrgId);
        standardMainImportDTO.setInsurArea(insurAreaId);
        return !errInfoList.isEmpty();
    }

    /**
     * Null passes through unchanged, so a blank strategy is not an error here; an unknown code
     * adds an error and returns null.
     */
    private String checkCtrlStrategy(String ctrlStrategy, List<String> errInfoList) {
        if (ctrlStrategy == null || CTRL_STRATEGY_SET.contains(ctrlStrategy)) {
            return ctrlStrategy;
        }
        errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_CTRL_STRATEGY_ERR.getErrInfo());
        return null;
    }
    /**
     * Preloads the insurance types of an effective standard ("C") as DTOs holding only the type
     * name, plus empty item tables, in stored entry order; for other statuses both maps stay empty
     * and the row's own types build them.
     */
    private void buildEntityMapAndSubEntityMap(DynamicObject currStdDyInDb,
                                               Map<Long, StandardDimImportDTO> stdDimImportDTOLinkedMap,
                                               Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportDTOLinkedMap) {
        if ("C".equals(currStdDyInDb.getString("status"))) {
            DynamicObjectCollection stdColl = currStdDyInDb.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject entity : stdColl) {
                long insurTypeId = entity.getLong("insurtype.id");
                StandardDimImportDTO standardDimImportDTO = stdDimImportDTOLinkedMap.computeIfAbsent(insurTypeId,
                        key -> new StandardDimImportDTO());
                standardDimImportDTO.setInsurTypeName(entity.getString("insurtype.name"));
                stdDimItemImportDTOLinkedMap.computeIfAbsent(insurTypeId, key -> HashBasedTable.create());
            }
        }
    }
    /**
     * 分录信息验证
     * 社保险种必录；如果已生效，那么分录列表的险种不可以缺少；逐个险种校验险目明细分录
     * @param jsonData
     * @return 是否通过
     */
    private boolean checkEntityTableInfoValidAndBuildDataInfo(JSONObject jsonData, boolean isAuditStatus,
                                                              Map<Long, StandardDimImportDTO> stdDimImportDTOLinkedMap,
                                                              Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportDTOLinkedMap) {
        // Returns false when any insurance-type entry fails. Each entry must name a known
        // insurance type that has a configuration and at least one item row; for an effective
        // standard it must also be one of the stored types, and every stored type must appear.
        List<String> errInfoList = rowNumAndErrInfoMap.computeIfAbsent(jsonData.getIntValue(IMPORT_ROW_NUMBER),
                key -> new ArrayList<>(10));
        // 险种判空检测 如果已生效，那么分录列表的险种不可以缺少，那么已生效的信息需要进入内存
        JSONArray stdEntryEntity = jsonData.getJSONArray("stdentryentity");
        if (CollectionUtils.isEmpty(stdEntryEntity)) {
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_MUST_INPUT_INSUR_TYPE.getErrInfo());
            log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: stdEntryEntity is empty.");
            return false;
        }
        boolean isValid = true;
        Set<Long> usedInsurTypeIdSet = new HashSet<>(0);
        if (isAuditStatus) {
            usedInsurTypeIdSet = new LinkedHashSet<>(stdDimImportDTOLinkedMap.size());
        }
        for (int i = 0; i < stdEntryEntity.size(); i++) {
            // 险种 空值 非法值检测
            JSONObject currJson = stdEntryEntity.getJSONObject(i);
            // Entry row numbers shown in messages are one more than the rowNum carried in the
            // entry JSON.
            int entityRowNum = currJson.getIntValue(IMPORT_ROW_NUMBER) + 1;
            JSONObject insurTypeJson = currJson.getJSONObject("insurtype");
            String errMsg = checkBaseInvalid(insurTypeJson, SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_TYPE);
            if (!HRStringUtils.isEmpty(errMsg)) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_ERR_LINE.getErrInfo(
                        entityRowNum, errMsg));
                log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: the insurTypeJson is {}", insurTypeJson != null ? insurTypeJson.toJSONString() : null);
                isValid = false;
                continue;
            }
            // The id lookup uses the value under the batch-wide import property; a null id means
            // buildBasedInfo did not find the type.
            String baseValInExcel = getBaseValFrom(currJson, "insurtype");
            String insurTypeDetailName = getBaseTypeDetailName("insurtype",
                    SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_TYPE, baseValInExcel);
            Long insurTypeId = baseFieldAndPropAndIdMap.get("insurtype").get(baseValInExcel);
            if (insurTypeId == null) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_TYPE_NOT_EXISTS.getErrInfo(
                        entityRowNum, insurTypeDetailName));

                log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: row of 810, {}", SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_ERR_LINE.getErrInfo(entityRowNum, errMsg));
                isValid = false;
                continue;
            }
            // insurTypeIdAndCfgInfoLinkedMap has an entry only for types for which
            // setInsuranceInfo found a standard configuration.
            Map<Long, String> cfgInfoLinkeMap = insurTypeIdAndCfgInfoLinkedMap.get(insurTypeId);
            if (CollectionUtils.isEmpty(cfgInfoLinkeMap)) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_TYPE_NO_REF_CFG.getErrInfo(
                        entityRowNum, insurTypeDetailName));
                log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: cfgInfoLinkeMap is null.");
                isValid = false;
                continue;
            }

            StandardDimImportDTO standardDimImportDTO = stdDimImportDTOLinkedMap.get(insurTypeId);
            if (isAuditStatus && standardDimImportDTO == null) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_STD_NOT_CONTAIN_INSUR_TYPE.getErrInfo(
                        entityRowNum, insurTypeDetailName));
                log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: standardDimImportDTO is null.");
                isValid = false;
                continue;
            }
            // New and draft standards get a DTO per type on first use; for an effective one the
            // preloaded DTO is reused and the type is marked as present.
            if (!isAuditStatus) {
                standardDimImportDTO = stdDimImportDTOLinkedMap.computeIfAbsent(insurTypeId, key -> new StandardDimImportDTO());
            } else {
                usedInsurTypeIdSet.add(insurTypeId);
            }
            JSONArray subEntryEntity = currJson.getJSONArray("subentryentity");
            if (CollectionUtils.isEmpty(subEntryEntity)) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_ITEM_ENTITY_EMPTY.getErrInfo(
                        entityRowNum, insurTypeDetailName));
                log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: subEntryEntity is null.");
                isValid = false;
                continue;
            }
            log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: insurTypeId is {}, entityRowNum is {}.", insurTypeId, entityRowNum);
            boolean isTmpValid = checkSubEntityTableInfoValidAndBuildDataInfo(insurTypeId, currJson, standardDimImportDTO, stdDimItemImportDTOLinkedMap, errInfoList, entityRowNum, insurTypeDetailName);
            log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: standardDimImportDTO is {}, stdDimItemImportDTOLinkedMap is {}.", standardDimImportDTO.toString(), stdDimItemImportDTOLinkedMap.toString());
            log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: isTmpValid is {}, insurTypeId is {}, insurTypeDetailName is {}", isTmpValid,
                    insurTypeId, insurTypeDetailName);
            isValid = isValid && isTmpValid;
        }
        // Example: the stored standard has types X and Y and the file lists only X; Y remains
        // after removing the present ids, and its name is reported as a type that cannot be
        // deleted.
        if (isAuditStatus) {
            Map<Long, StandardDimImportDTO> tmpStdDimImportDTOLinkedMap = new LinkedHashMap<>(stdDimImportDTOLinkedMap);
            tmpStdDimImportDTOLinkedMap.keySet().removeAll(usedInsurTypeIdSet);
            if (tmpStdDimImportDTOLinkedMap.size() > 0) {
                isValid = false;
                StringJoiner insurTypeLoseSj = new StringJoiner(SocInsuranceErrInfoEnum.INSURANCE_ATTR_STOP_SIGN.getErrInfo());
                tmpStdDimImportDTOLinkedMap.values().forEach(lostStandardDimImportDTO ->
                        insurTypeLoseSj.add(lostStandardDimImportDTO.getInsurTypeName()));
                String siStdCanNotDelInsurTypeErrInfo = SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_CAN_NOT_DEL_INSUR_TYPE.getErrInfo(insurTypeLoseSj.toString());
                errInfoList.add(siStdCanNotDelInsurTypeErrInfo);
                log.info("SInsuranceStandardBatchImportPlugin.checkEntityTableInfoValidAndBuildDataInfo: {}, insurTypeLoseSj is {}, usedInsurTypeIdSet is {}", tmpStdDimImportDTOLinkedMap.keySet().toString(), siStdCanNotDelInsurTypeErrInfo, usedInsurTypeIdSet.toString());
                tmpStdDimImportDTOLinkedMap.clear();
                usedInsurTypeIdSet.clear();
            }

        }
        return isValid;
    }
    /**
     * Validates the item rows of one insurance type and fills its dimension table, keyed by
     * register type id and category id with 0 for a blank dimension, each cell mapping attribute
     * id to an item DTO. Returns false when any row fails; failing rows are skipped while later
     * rows are still checked, except that exceeding the row limit stops at once.
     */
    private boolean checkSubEntityTableInfoValidAndBuildDataInfo(Long insurTypeId, JSONObject jsonData,
                                                                 StandardDimImportDTO standardDimImportDTO,
                                                                 Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportDTOLinkedMap,
                                                                 List<String> errInfoList,
                                                                 int entityRowNum,
                                                                 String insurTypeDetailName) {
        /*
         * 1. 分录行数不能超过启用的户籍和居住证的类别数相乘
         * 2. 户籍、居住证的启用情况需要与首行一致，且维度组合不能重复
         * 3. 险目值必填，数值类险目需要校验数字格式和长度，舍入方式需要合法且一致
         * 4. 基数上限不能小于基数下限
         */
        JSONArray subEntryEntity = jsonData.getJSONArray("subentryentity");
        HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>> stdDimItemImportDTOTable = stdDimItemImportDTOLinkedMap.computeIfAbsent(insurTypeId, key -> HashBasedTable.create());
        // key propId, StandardDimItemImportDTO, 主要用于获取舍入方式
        Map<Long, StandardDimItemImportDTO> tmpStandardDimItemImportDTOLinkedMap = new LinkedHashMap<>(0);
        Map<Long, String> cfgInfoLinkedMap = insurTypeIdAndCfgInfoLinkedMap.get(insurTypeId);
        boolean isInvalid = false;
        // The limit starts as the product of both dimension counts and, once the DTO has recorded
        // its own limit from its first valid row, that value is used instead.
        int maxCount = registerTypeMaxCountInDb * categoryMaxCountInDb;
        for (int i = 0; i < subEntryEntity.size(); i++) {
            JSONObject currJson = subEntryEntity.getJSONObject(i);
            // 行数验证
            standardDimImportDTO.setCurrDimEntityLength(i + 1);
            maxCount = standardDimImportDTO.getMaxDimEntityLength() == 0 ? maxCount : standardDimImportDTO.getMaxDimEntityLength();
            if (standardDimImportDTO.getCurrDimEntityLength() > maxCount) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_ITEM_ENTITY_TO_BIG.getErrInfo(
                        entityRowNum, insurTypeDetailName, maxCount));
                log.info("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: maxCount is {}", maxCount);
                return false;
            }
            Long registerTypeId = 0L;
            Long categoryId = 0L;
            Map<String, Long> dimKeyVal = new HashMap<>(2);
            if (checkDimInvalidAndGetVal(currJson, errInfoList, entityRowNum, dimKeyVal)) {
                isInvalid = true;
                continue;
            }
            registerTypeId = dimKeyVal.get(DIM_FIELDS.get(0));
            categoryId = dimKeyVal.get(DIM_FIELDS.get(1));
            standardDimImportDTO.setInsurStdCfgDy(insurTypeIdAndCfgLinkedMap.get(insurTypeId));
            buildStandardDimImportDTO(standardDimImportDTO, registerTypeId, categoryId);
            // A row is compared with the cell the table iterator returns first: a dimension filled
            // there must be filled here and a blank one must stay blank. Example: if that cell has
            // a register type and no category, a row with both fails on category.
            Iterator<Table.Cell<Long, Long, Map<Long, StandardDimItemImportDTO>>> iterator = stdDimItemImportDTOTable.cellSet().iterator();
            if (iterator.hasNext()) {
                // 校验当前行的维度启用情况是否与首行一致
                Table.Cell<Long, Long, Map<Long, StandardDimItemImportDTO>> cell = iterator.next();
                Long firstRegisterTypeId = cell.getRowKey();
                Long firstCategoryId = cell.getColumnKey();
                // The map used for round-type consistency is seeded from that cell's items when
                // nothing has been collected yet.
                if (CollectionUtils.isEmpty(tmpStandardDimItemImportDTOLinkedMap)
                        && !CollectionUtils.isEmpty(cell.getValue())) {
                    tmpStandardDimItemImportDTOLinkedMap = cell.getValue();
                }
                StringJoiner errFields = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
                if ((firstRegisterTypeId == 0 && registerTypeId != 0)
                        || (firstRegisterTypeId != 0 && registerTypeId == 0)) {
                    errFields.add(SocInsuranceErrInfoEnum.CENSUS_REGISTER_TYPE.getErrInfo());
                }
                if ((firstCategoryId == 0 && categoryId != 0)
                        || (firstCategoryId != 0 && categoryId == 0)) {
                    errFields.add(SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE.getErrInfo());
                }
                if (errFields.length() > 0) {
                    log.info("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: stdDimItemImportDTOTable is {},", stdDimItemImportDTOTable.toString());
                    errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_MAKE_SURE_DIM.getErrInfo(
                            entityRowNum, insurTypeDetailName, errFields.toString()));
                    isInvalid = true;
                    continue;
                }
            }
            // A later row with the same register type and category pair is a repeat, since that
            // cell already holds items.
            Map<Long, StandardDimItemImportDTO> standardDimItemImportDTOLinkedMap = stdDimItemImportDTOTable.get(registerTypeId, categoryId);
            if (!CollectionUtils.isEmpty(standardDimItemImportDTOLinkedMap)) {
                errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_DIM_REPEATED.getErrInfo(
                        entityRowNum, insurTypeDetailName));
                log.info("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: registerTypeId = {}, categoryId = {} ", registerTypeId, categoryId);
                isInvalid = true;
                continue;
            }
            // The cell is stored before its values are checked, so a later row with the same pair
            // is reported as a repeat even when this row has item errors.
            standardDimItemImportDTOLinkedMap = new LinkedHashMap<>(16);
            stdDimItemImportDTOTable.put(registerTypeId, categoryId, standardDimItemImportDTOLinkedMap);
            // 维度标的明细分录数据
            Map<Long, InsurTypeAttrEntity> insurancePropIdAndEntityMap = insurTypeAttrFieldKeyAndEntityMap.values()
                    .stream().collect(Collectors.toMap(InsurTypeAttrEntity::getId, val -> val,
                            (oldVal, newVal) -> oldVal));
            // Errors for this row are grouped by message kind, each listing attribute names, and
            // are turned into one line message below.
            Map<SocInsuranceErrInfoEnum, StringJoiner> errFieldMap = new LinkedHashMap<>(16);
            // <key insurattrid, value 0代表数值类险目属性, 其他代表舍入方式>
            for (Map.Entry<Long, String> cfgEntity : cfgInfoLinkedMap.entrySet()) {
                Long insurAttrId = cfgEntity.getKey();
                // An attribute id configured for the type but unknown to the attribute map, or
                // lacking a field key, is reported as a template configuration error.
                InsurTypeAttrEntity insurTypeAttrEntity = insurancePropIdAndEntityMap.get(insurAttrId);
                if (insurTypeAttrEntity == null || HRStringUtils.isEmpty(insurTypeAttrEntity.getFieldKey())) {
                    log.error("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: insurTypeAttrEntity is {}.", JSON.toJSONString(insurTypeAttrEntity));
                    isInvalid = true;
                    errFieldMap.computeIfAbsent(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_EXPORT_CFG_TPL_ERROR, key -> new StringJoiner(
                            MultiLangHelper.getMultiLangCommaDelimiter())).add(String.valueOf(insurAttrId));
                    continue;
                }
                // 险种属性fieldkey
                String fieldKey = insurTypeAttrEntity.getFieldKey();
                // Each configured attribute must map to an insurance item of this type through
                // insurTypeAndAttrAndItemTable; without one the attribute is reported as empty.
                Long insurItemId = insurTypeAndAttrAndItemTable.get(insurTypeId, insurAttrId);
                if (insurItemId == null) {
                    log.error("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: insurTypeAttrEntity is {}, insurItemId is {}", JSON.toJSONString(insurTypeAttrEntity), insurItemId);
                    isInvalid = true;
                    recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_ITEM_EMPTY, fieldKey);
                    continue;
                }
                String insurItemVal = currJson.getString(insurTypeAttrEntity.getFieldKey());
                // 获取险种属性给险目属性赋值
                if (HRStringUtils.isEmpty(insurItemVal)) {
                    isInvalid = true;
                    recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_ITEM_EMPTY, fieldKey);
                    continue;
                }
                // 社保标准分录险目明细
                StandardDimItemImportDTO standardDimItemImportDTO = standardDimItemImportDTOLinkedMap.computeIfAbsent(insurAttrId, key -> new StandardDimItemImportDTO());
                standardDimItemImportDTO.setInsurItem(insurItemId);
                standardDimItemImportDTO.setRegisterType(registerTypeId);
                standardDimItemImportDTO.setCategory(categoryId);
                // The configuration value "0" marks a numeric attribute; any other value means the
                // cell holds a round type.
                if ("0".equals(cfgEntity.getValue())) {
                    boolean isTmplInvalid = isInvalidNumerical(insurItemVal, fieldKey, errFieldMap);
                    isInvalid = isTmplInvalid || isInvalid;
                    if (isTmplInvalid) {
                        continue;
                    }
                    LinkedHashMap<String, Object> attrMap = insurItemIdAndAttrInfoMap.get(String.valueOf(insurItemId));
                    // Item precision comes from the item's attribute info, defaulting to 0.
                    // Example: "3.14159" with scale 2 becomes "3.14", and with the default 0
                    // becomes "3", since RoundingMode.DOWN truncates toward zero.
                    int precision = (Integer) attrMap.getOrDefault("dataprecision.scale", 0);
                    // 按照险目精度截断保留小数
                    BigDecimal insurItemBigVal = new BigDecimal(insurItemVal).setScale(precision, RoundingMode.DOWN);
                    standardDimItemImportDTO.setItemValue(String.valueOf(insurItemBigVal));

                    // 数值类险目没有舍入方式
                    standardDimItemImportDTO.setRoundType(null);
                } else {
                    // 舍入方式：同一属性的舍入方式需要与之前记录的一致
                    StandardDimItemImportDTO lastStandardDimItemImportDTO = tmpStandardDimItemImportDTOLinkedMap.get(insurAttrId);
                    // The round type accepted for this attribute in an earlier row is set first,
                    // so isInvalidRoundTypeAndRecord reports a differing value. Example: if the
                    // first row gives one round type and the second another, the second row fails;
                    // only accepted values become the reference.
                    String lastRoundType = lastStandardDimItemImportDTO == null ? null :
                            lastStandardDimItemImportDTO.getRoundType();
                    standardDimItemImportDTO.setRoundType(lastRoundType);
                    boolean isTmplInvalid = isInvalidRoundTypeAndRecord(insurItemVal, fieldKey, standardDimItemImportDTO, errFieldMap);
                    if (isTmplInvalid) {
                        isInvalid = true;
                        continue;
                    }
                    tmpStandardDimItemImportDTOLinkedMap.put(insurAttrId, standardDimItemImportDTO);
                }

            }

            // 数值校验
            StringJoiner lineErr = new StringJoiner("");
            // 基数上限不能小于基数下限
            boolean tmpInvalid = checkBaseTopAndDownInValid(cfgInfoLinkedMap, standardDimItemImportDTOLinkedMap, lineErr);
            // The base top and bottom check runs after all attributes, on values already truncated
            // to item precision.
            isInvalid = isInvalid || tmpInvalid;
            log.info("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: errFieldMap is {}, insurTypeId is {}, rowNum is {}", errFieldMap.toString(), insurTypeId, entityRowNum);
            // 如果存在非法值，那么将非法的内容保存
            if (isInvalid) {
                for (Map.Entry<SocInsuranceErrInfoEnum, StringJoiner> entry : errFieldMap.entrySet()) {
                    SocInsuranceErrInfoEnum socInsuranceErrInfoEnum = entry.getKey();
                    // A configuration error carries no attribute list, so only its plain message
                    // is added.
                    if (SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_EXPORT_CFG_TPL_ERROR == socInsuranceErrInfoEnum) {
                        lineErr.add(socInsuranceErrInfoEnum.getErrInfo());
                        continue;
                    }
                    StringJoiner value = entry.getValue();
                    if (value.length() > 0) {
                        lineErr.add(socInsuranceErrInfoEnum.getErrInfo(value.toString()));
                        log.info("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: errFieldMap detail msg is {}.", socInsuranceErrInfoEnum.getErrInfo(value.toString()));
                    }
                }
                if (lineErr.length() > 0) {
                    errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_LINE_ERR.getErrInfo(
                            entityRowNum, insurTypeDetailName, lineErr));
                    log.info("SInsuranceStandardBatchImportPlugin.checkSubEntityTableInfoValidAndBuildDataInfo: {}", SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_LINE_ERR.getErrInfo(
                            entityRowNum, insurTypeDetailName, lineErr));
                }
            }
            // Each item row sits one line further down, so messages of the next item row carry the
            // next entry row number.
            entityRowNum++;
        }
        return !isInvalid;
    }

    // 校验户籍、居住证的值并取出对应主键，未填写时为0
    private boolean checkDimInvalidAndGetVal(JSONObject currJson, List<String> errInfoList, int entityRowNum, Map<String, Long> dimKeyVal) {
        // Returns true when a filled dimension value is not among the audited, enabled records; a
        // blank dimension gives id 0 without error, and a not-found one is also stored as 0. All
        // bad values of the row go into one message.
        boolean isInvalid = false;
        StringJoiner errFieldSj = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
        // 错误信息记录 当前维度
        for (String dimField : DIM_FIELDS) {
            SocInsuranceErrInfoEnum socInsuranceErrInfoEnum = dimField.equals("registertype")
                    ? SocInsuranceErrInfoEnum.CENSUS_REGISTER_TYPE : SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE;
            String basePropValInExcel = getBaseValFrom(currJson, dimField);
            Long baseId = 0L;
            if (basePropValInExcel != null) {
                baseId = baseFieldAndPropAndIdMap.get(dimField).get(basePropValInExcel);
                if (baseId == null || baseId == 0) {
                    String baseTypeDetailName = getBaseTypeDetailName(dimField,
                            socInsuranceErrInfoEnum, basePropValInExcel);
                    errFieldSj.add(baseTypeDetailName);
                    isInvalid = true;
                    baseId = 0L;
                }
            }
            dimKeyVal.put(dimField, baseId);
        }
        if (errFieldSj.length() > 0) {
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_INSUR_DIM_VAL_ERROR.getErrInfo(
                    entityRowNum, errFieldSj.toString()));
        }
        return isInvalid;
    }

    /**
     * Resolves a base field of the main row to its id, or returns null after recording why: a
     * missing cell or value goes to emptySj, a non-numeric id to errInfoList, an unknown value to
     * notExistInDbSj when one is given, and a create org outside the permitted orgs or a country
     * without China permission to errInfoList.
     */
    private Long checkBaseInvalid(JSONObject jsonData, String baseFieldKey, List<String> errInfoList,
                                  StringJoiner emptySj, StringJoiner notExistInDbSj) {
        JSONObject baseInfoJson = jsonData.getJSONObject(baseFieldKey);
        SocInsuranceErrInfoEnum socInsuranceErrInfoEnum = BASED_FIELD_KEY_AND_SOC_ENUM_MAP.get(baseFieldKey);
        if (baseInfoJson == null) {
            emptySj.add(socInsuranceErrInfoEnum.getErrInfo());
            return null;
        }
        String importProp = baseInfoJson.getString("importprop");
        String baseValInExcel = baseInfoJson.getString(importProp);
        String basedPropDes = getBasedPropDes(socInsuranceErrInfoEnum, importProp);
        if (baseValInExcel == null) {
            emptySj.add(basedPropDes);
            return null;
        }
        // 如果是数字类型的需要注意，确保数字为long型
        if ("id".equals(importProp)) {
            // The id only has to parse as a long; the map is then read with the original string,
            // as the first pass stored it.
            try {
                Long.parseLong(baseValInExcel);
            } catch (Exception e) {
               errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_IS_NOT_LONG.getErrInfo(
                               basedPropDes));
               return null;
            }
        }
        Long basePropId = baseFieldAndPropAndIdMap.get(baseFieldKey).get(baseValInExcel);
        if (basePropId == null) {
            if (notExistInDbSj != null) {
                notExistInDbSj.add(basedPropDes);
            }
            return null;
        }
        if (hasPermOrgs != null && !hasPermOrgs.contains(basePropId) && "createorg".equals(baseFieldKey)) {
            String createOrgDetailName = getBaseTypeDetailName("createorg",
                    SocInsuranceErrInfoEnum.COMMON_FIELD_CREATE_ORG, baseValInExcel);
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_WITHOUT_CREATE_ORG_PERMISSION.getErrInfo(createOrgDetailName));
            return null;
        }
        // This check depends only on the permission set, not on the value given, since China is
        // the one country that can resolve.
        if (permCountryIdSet != null && !permCountryIdSet.contains(countryChinaDy.getLong("id")) && "country".equals(baseFieldKey)) {
            errInfoList.add(SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION.getErrInfo(SocInsuranceErrInfoEnum.COMMON_COUNTRY_CHINA.getErrInfo()));
            return null;
        }
        return basePropId;
    }

    /**
     * Entry-level variant: returns an error text for a missing cell, a missing value or a
     * non-numeric id, and null when the cell is usable; it does not resolve the id.
     */
    private String checkBaseInvalid(JSONObject baseInfoJson, SocInsuranceErrInfoEnum socInsuranceErrInfoEnum) {
        if (baseInfoJson == null) {
            return SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_IS_NULL.getErrInfo(
                    socInsuranceErrInfoEnum.getErrInfo());
        }
        String importProp = baseInfoJson.getString("importprop");
        Object baseProp = baseInfoJson.get(importProp);
        if (baseProp == null) {
            return SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_IS_NULL.getErrInfo(
                    getBasedPropDes(socInsuranceErrInfoEnum, importProp));
        }
        // 如果是数字类型的需要注意
        if ("id".equals(importProp)) {
            try {
                Long.parseLong(String.valueOf(baseProp));
            } catch (Exception e) {
                return SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_IS_NOT_LONG.getErrInfo(
                        getBasedPropDes(socInsuranceErrInfoEnum, importProp));
            }
        }
        return null;
    }

    /**
     * Builds the label used in messages: the base field's label, a dot, and the label of the
     * import property, which is number, name, or the master label for any other property such as
     * id.
     */
    private String getBasedPropDes(SocInsuranceErrInfoEnum socInsuranceErrInfoEnum, String baseProp) {
        if ("number".equals(baseProp)) {
            return socInsuranceErrInfoEnum.getErrInfo() + "." + SocInsuranceErrInfoEnum.COMMON_FIELD_NUMBER.getErrInfo();
        } else if ("name".equals(baseProp)) {
            return socInsuranceErrInfoEnum.getErrInfo() + "." + SocInsuranceErrInfoEnum.COMMON_FIELD_NAME.getErrInfo();
        }
        return socInsuranceErrInfoEnum.getErrInfo() + "." + SocInsuranceErrInfoEnum.COMMON_FIELD_MASTER.getErrInfo();
    }

    // 获取基础字段的值并记录保存
    private void getBaseInfo(JSONObject jsonData, Map<String, Object> rowMap, String baseFieldKey) {
        // 核心字段数据保存
        Object resultPropVal = recordImportPropAndValue(baseFieldKey, jsonData);
        if (resultPropVal != null) {
            rowMap.put(baseFieldKey, resultPropVal);
        }
    }

    /**
     * Looks up the enum for the field key and delegates; a null or unknown key records nothing.
     */
    private Object recordImportPropAndValue(String baseFieldKey, JSONObject jsonData) {
        if (baseFieldKey != null) {
            SocInsuranceErrInfoEnum socInsuranceErrInfoEnum = BASED_FIELD_KEY_AND_SOC_ENUM_MAP.get(baseFieldKey);
            if (socInsuranceErrInfoEnum != null) {
                JSONObject baseInfoJson = jsonData.getJSONObject(baseFieldKey);
                return recordImportPropAndValue(socInsuranceErrInfoEnum, baseInfoJson);
            }
        }
        return null;
    }

    /**
     * Returns the cell's value for a base field, or null when the cell, its importprop or its
     * value is missing, or an id fails to parse. Each value is also put as a key with a null id
     * into baseFieldAndPropAndIdMap for buildBasedInfo to resolve, and the first import property
     * seen per field is kept for the batch.
     */
    private Object recordImportPropAndValue(SocInsuranceErrInfoEnum socInsuranceErrInfoEnum, JSONObject baseInfoJson) {
        if (baseInfoJson == null) {
            return null;
        }
        String importProp = baseInfoJson.getString("importprop");
        if (importProp == null) {
            return null;
        }
        String importPropVal = baseInfoJson.getString(importProp);
        if (importPropVal == null) {
            return null;
        }
        Object resultPropVal = importPropVal;
        // Example: importprop "id" with value "123" returns the Long 123, while the string "123"
        // becomes the key in the value map; a non-numeric id records nothing.
        if ("id".equals(importProp)) {
            // 核心字段值需要使用long型
            try {
                resultPropVal = Long.parseLong(importPropVal);
            } catch (Exception e) {
                return null;
            }
        }
        if (SocInsuranceErrInfoEnum.COMMON_FIELD_CREATE_ORG == socInsuranceErrInfoEnum) {
            if (standardImportBasePropDTO.getCreateOrgProp() == null) {
                standardImportBasePropDTO.setCreateOrgProp(importProp);
            }
            baseFieldAndPropAndIdMap.get("createorg").put(importPropVal, null);
        } else if (SocInsuranceErrInfoEnum.COMMON_FIELD_COUNTRY == socInsuranceErrInfoEnum) {
            if (standardImportBasePropDTO.getCountryProp() == null) {
                standardImportBasePropDTO.setCountryProp(importProp);
            }
            baseFieldAndPropAndIdMap.get("country").put(importPropVal, null);
        } else if (SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_AREA == socInsuranceErrInfoEnum) {
            if (standardImportBasePropDTO.getInsurAreaProp() == null) {
                standardImportBasePropDTO.setInsurAreaProp(importProp);
            }
            baseFieldAndPropAndIdMap.get("insurarea").put(importPropVal, null);
        } else if (SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_TYPE == socInsuranceErrInfoEnum) {
            if (standardImportBasePropDTO.getInsurTypeProp() == null) {
                standardImportBasePropDTO.setInsurTypeProp(importProp);
            }
            baseFieldAndPropAndIdMap.get("insurtype").put(importPropVal, null);
        } else if (SocInsuranceErrInfoEnum.CENSUS_REGISTER_TYPE == socInsuranceErrInfoEnum) {
            if (standardImportBasePropDTO.getRegisterTypeProp() == null) {
                standardImportBasePropDTO.setRegisterTypeProp(importProp);
            }
            baseFieldAndPropAndIdMap.get("registertype").put(importPropVal, null);
        } else if (SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE == socInsuranceErrInfoEnum) {
            if (standardImportBasePropDTO.getCategoryProp() == null) {
                standardImportBasePropDTO.setCategoryProp(importProp);
            }
            baseFieldAndPropAndIdMap.get("category").put(importPropVal, null);
        }
        return resultPropVal;
    }

    /**
     * Registers insurance type, register type and category values from every entry and item row so
     * buildBasedInfo can query them together with the main fields.
     */
    private void getInsurTypeEntityInfo(JSONObject jsonData) {
        JSONArray stdEntryEntity = jsonData.getJSONArray("stdentryentity");
        if (!CollectionUtils.isEmpty(stdEntryEntity)) {
            for (int i = 0; i < stdEntryEntity.size(); i++) {
                JSONObject currJsonData = stdEntryEntity.getJSONObject(i);
                recordImportPropAndValue("insurtype", currJsonData);
                JSONArray subEntryEntity = currJsonData.getJSONArray("subentryentity");
                // A type without item rows is reported by checkEntityTableInfoValidAndBuildDataInfo.
                for (int j = 0; subEntryEntity != null && j < subEntryEntity.size(); j++) {
                    JSONObject currJson = subEntryEntity.getJSONObject(j);
                    recordImportPropAndValue("registertype", currJson);
                    recordImportPropAndValue("category", currJson);
                }
            }
        }
    }

    /**
     * Loads current-version standards matching the key filter and indexes them by the same key
     * string the rows produced, so each row can find its target; duplicate key strings are marked
     * with 0, and enabled effective standards are collected by boid for the feature-business
     * query.
     */
    private void filterDataToUpdate(String updateType) {
        log.info("SInsuranceStandardBatchImportPlugin.filterDataToUpdate: begin to filter data.");
        // Only current-version standards are candidates for an update. Without a row that has every
        // key field there is no filter, and nothing matches.
        List<DynamicObject> stdDys = new ArrayList<>(0);
        if (updateQFilter != null) {
            updateQFilter.and("iscurrentversion", "=", "1");
            stdDys = SocInsuranceStandardHelper.queryInfoByEntityName("sitbs_sinsurstd", updateQFilter);
        }
        Set<String> existsFieldKeySet = new HashSet<>(stdDys.size());
        Set<Long> auditInsurStdBoIdSet = new HashSet<>(stdDys.size());
        for (DynamicObject stdDyInDB : stdDys) {
            String fieldValKey = getFieldValKey(stdDyInDB);
            // Example: two stored standards with key string "S01,Std": the first is put, the
            // second finds the key taken and replaces the entry with 0.
            if (!existsFieldKeySet.add(fieldValKey)) {
                // 存在重复数据，不需要继续处理
                updateKeysValAndStdDyInDbMap.put(fieldValKey, 0);
                continue;
            }
            updateKeysValAndStdDyInDbMap.put(fieldValKey, stdDyInDB);
            String status = stdDyInDB.getString("status");
            String enable = stdDyInDB.getString("enable");
            if ("C".equals(status) && "1".equals(enable)) {
                auditInsurStdBoIdSet.add(stdDyInDB.getLong("boid"));
            }
        }
        // 更新类型为0时，查询特征业务中包含的已生效社保政策
        if ("0".equals(updateType)) {
            // Feature business ids are loaded only when the update type is "0"; otherwise the set
            // stays empty and no row is blocked by it.
            featureBoIdSet = SocInsuranceStandardHelper.queryFeatureBoId(auditInsurStdBoIdSet);
        }
        // Example: rows 3 and 4 have key strings and only row 3's is found; the copy keeps row 3,
        // and removing it leaves row 4 in rowNumAndStandardNumMap as a creation candidate.
        Map<Integer, String> tmpRowNumAndFieldValueMap = new HashMap<>(rowNumAndFieldValueMap);
        // 仅保留数据库中不存在的行用于新增 (a row without every key field matches nothing and stays)
        tmpRowNumAndFieldValueMap.values().retainAll(updateKeysValAndStdDyInDbMap.keySet());
        rowNumAndStandardNumMap.keySet().removeAll(tmpRowNumAndFieldValueMap.keySet());
    }

    /**
     * Loads stored standards whose numbers equal any creation candidate's number, so
     * checkNameAndNumberRepeated can reject them; with no candidates nothing is queried.
     */
    private void filterDataToAddNew() {
        if (rowNumAndStandardNumMap.isEmpty()) {
            return;
        }
        log.info("SInsuranceStandardBatchImportPlugin.filterDataToAddNew: begin to filter data.");
        QFilter filter = new QFilter("number", "in", new HashSet<>(rowNumAndStandardNumMap.values()));
        List<DynamicObject> stdDys = SocInsuranceStandardHelper.queryInfoByEntityName("sitbs_sinsurstd", filter);
        stdDys.forEach(stdDy -> {
            existsStandardNumAndDyForAddNewMap.put(stdDy.getString("number"), stdDy);
        });
    }

    /**
     * Resolves every collected base value to its id, then counts the audited, enabled register
     * types and categories that bound the number of item rows per insurance type.
     */
    private void getAllBaseInfo() {
        for (String baseField : ALL_BASE_FIELDS) {
           buildBasedInfo(baseField);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_registertype");
        QFilter filter = SInsuranceCommonService.getAuditAndEnableQFilter();
        // The counts use the same audited-and-enabled filter as the dimension lookups, so the row
        // limit matches the records an item row may reference.
        registerTypeMaxCountInDb = helper.count("sitbs_registertype", filter.toArray());
        categoryMaxCountInDb = helper.count("hbss_category", filter.toArray());
    }

    /**
     * Queries one base entity by the batch's import property and fills the field's value-to-id map
     * and basedPkTable. Create orgs are restricted by fishrsi = "1", while country, area and
     * insurance type are restricted to China; register types and categories load every audited,
     * enabled record rather than only the file's values. Nothing is queried when the field had no
     * values or no import property.
     */
    private void buildBasedInfo(String baseField) {
        if (HRStringUtils.isEmpty(baseField)) {
            return;
        }
        String entityName = null;
        String baseProp = standardImportBasePropDTO.getBasePropBy(baseField);
        QFilter countryFilter = null;
        QFilter createOrgFilter = null;
        switch (baseField) {
            case "createorg":
                entityName = "bos_org";
                createOrgFilter = new QFilter("fishrsi", "=", "1");
                break;
            case "country":
                entityName = "bd_country";
                countryFilter = new QFilter("id", "=", SInsuranceConstants.COUNTRY_ID_CHINA);
                break;
            case "insurarea":
                entityName = "sitbs_placeofwelfare";
                countryFilter = new QFilter("country", "=", SInsuranceConstants.COUNTRY_ID_CHINA);
                break;
            case "insurtype":
                entityName = "sitbs_welfaretype";
                countryFilter = new QFilter("country", "=", SInsuranceConstants.COUNTRY_ID_CHINA);
                break;
            case "registertype":
                entityName = "sitbs_registertype";
                break;
            case "category":
                entityName = "hbss_category";
                break;
            default:
                break;
        }
        Map<String, Long> basePropAndDyMap = baseFieldAndPropAndIdMap.get(baseField);
        if (entityName == null || CollectionUtils.isEmpty(basePropAndDyMap)
                || HRStringUtils.isEmpty(baseProp)) {
            return;
        }
        QFilter filter;
        if (!"registertype".equals(baseField) && !"category".equals(baseField)) {
            filter = new QFilter(baseProp, "in",  basePropAndDyMap.keySet());
            filter.and(SInsuranceCommonService.getAuditAndEnableQFilter());
            // 这些导入的都是中国数据
            filter.and(countryFilter);
            filter.and(createOrgFilter);
        } else {
            // 户籍和居住证查询全部已审核且可用的数据
            filter = SInsuranceCommonService.getAuditAndEnableQFilter();
        }
        List<DynamicObject> baseInfoDys = SocInsuranceStandardHelper.queryInfoByEntityName(entityName, filter);
        // 缓存属性值与主键的映射以及主键对应的对象
        for (DynamicObject baseInfoDy : baseInfoDys) {
            String propValInDb = baseInfoDy.getString(baseProp);
            long pkId = baseInfoDy.getLong("id");
            // Values not found keep their null id, which the checks read as not existing; records
            // with a null property value or id 0 are ignored.
            if (propValInDb != null && pkId != 0) {
                basePropAndDyMap.put(propValInDb, pkId);
                basedPkTable.put(baseField, pkId, baseInfoDy);
            }
        }
    }

    /**
     * Loads the standard configuration of the resolved insurance types: per type the configured
     * attributes with their numeric or round-type marker, the configuration record and the
     * attribute-to-item table, and for the items involved their attribute info such as precision.
     * Nothing is loaded when no insurance type was collected.
     */
    private void setInsuranceInfo() {
        Set<Long> insurTypeIdSet = new HashSet<>(baseFieldAndPropAndIdMap.get("insurtype").values());
        if (CollectionUtils.isEmpty(insurTypeIdSet)) {
            return;
        }
        Set<Long> allInsurItemIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> tmpInsurTypeIdAndCfgLinkedMap = new HashMap<>(16);
        insurTypeIdAndCfgInfoLinkedMap = SocInsuranceStandardService.getSInsurStdCfgMap(insurTypeIdSet, allInsurItemIdSet, false, tmpInsurTypeIdAndCfgLinkedMap, insurTypeAndAttrAndItemTable);
        insurTypeIdAndCfgLinkedMap.putAll(tmpInsurTypeIdAndCfgLinkedMap);
        insurItemIdAndAttrInfoMap = SocInsuranceStandardService.getFieldKeyAttrLinkedMap(allInsurItemIdSet, insurTypeIdSet, false);
    }

    /**
     * 设置根据updatefieldset的顺序设置字段值字符串，设置过滤条件
     * @param rowNum
     * @param rowMap
     */
    private void setFieldValueStringAndQFilter(int rowNum, Map<String, Object> rowMap) {
        // Adds one row's key-field values, in ALL_UPDATE_FIELDS order, to the key string map and
        // to updateQFilter. Create org and insurance area are matched through the batch import
        // property, for example "createorg.number"; fields not chosen as keys, and empty values,
        // are skipped.
        List<Object> fieldValues = new ArrayList<>(10);
        // Starts the row's AND chain with an always-true condition so the per-field equalities can
        // be appended to it.
        QFilter filter = new QFilter("1", "=", 1);
        for (String updateField : ALL_UPDATE_FIELDS) {
            Object propVal;
            if (!updateFieldSet.contains(updateField) || (propVal = rowMap.get(updateField)) == null) {
                continue;
            }
            String sqlField = updateField;
            if ("createorg".equals(updateField) || "insurarea".equals(updateField)) {
                String baseProp = "createorg".equals(updateField) ? standardImportBasePropDTO.getCreateOrgProp() : standardImportBasePropDTO.getInsurAreaProp();
                sqlField = updateField + "." + baseProp;
            }
            getUpdateQFilter(filter, sqlField, propVal);
            fieldValues.add(propVal);
        }
        // A key string is stored only when every chosen key field had a value. A row missing any
        // of them gets no entry, and in override mode it then matches no data.
        // Example: with keys {number, name}, a row with number "S01" and name "Std" gives
        // "S01,Std".
        if (fieldValues.size() == updateFieldSet.size()) {
            StringJoiner sj = new StringJoiner(",");
            fieldValues.forEach(fieldValue -> {
                sj.add(String.valueOf(fieldValue));
            });
            rowNumAndFieldValueMap.put(rowNum, sj.toString());
            // With a single key field updateQFilter was already extended in getUpdateQFilter, so
            // only the multi-field case OR-combines the row's chain.
            if (updateFieldSet.size() > 1) {
                updateQFilter = filter.or(updateQFilter);
            }
        }
    }

    /**
     * With one key field every row's value joins one shared "in" set, so a single query covers the
     * batch; with several, the row's own AND chain gets one equality per field.
     */
    private void getUpdateQFilter(QFilter filter, String fieldKey, Object fieldVal) {
        if (updateFieldSet.size() == 1) {
            if (updateQFilter == null) {
                Set<Object> valSet = new HashSet<>(16);
                updateQFilter = new QFilter(fieldKey, "in",  valSet);
            }
            Set<Object> sumValSet = (Set<Object>) updateQFilter.getValue();
            sumValSet.add(fieldVal);
        } else {
            filter.and(fieldKey, "=",  fieldVal);
        }
    }

    /**
     * Produces a stored standard's key string in the same field order and through the same import
     * properties as setFieldValueStringAndQFilter, so a matching row and record yield equal
     * strings. Example: keys {number, name} give "S01,Std" for both.
     */
    private String getFieldValKey(DynamicObject stdDy) {
        List<String> fieldValues = new ArrayList<>(10);
        for (String updateField : ALL_UPDATE_FIELDS) {
            if (updateFieldSet.contains(updateField)) {
                if ("number".equals(updateField) || "name".equals(updateField)) {
                    String updateFieldVal = stdDy.getString(updateField);
                    fieldValues.add(updateFieldVal);
                } else {
                    String baseProp = "createorg".equals(updateField) ? standardImportBasePropDTO.getCreateOrgProp() : standardImportBasePropDTO.getInsurAreaProp();
                    fieldValues.add(stdDy.getString(updateField + "." + baseProp));
                }
            }
        }
        StringJoiner sj = new StringJoiner(",");
        fieldValues.forEach(sj::add);
        return sj.toString();
    }

    /**
     * Reads a base value by the batch-wide import property chosen for the field, not by the cell's
     * own importprop, and returns null when the cell or that property is missing.
     */
    private String getBaseValFrom(JSONObject jsonData, String fieldKey) {
        JSONObject fieldJson = jsonData.getJSONObject(fieldKey);
        return getDetailBaseValFrom(fieldJson, fieldKey);
    }

    private String getDetailBaseValFrom(JSONObject baseJson, String fieldKey) {
        String baseProp;
        if (baseJson != null && (baseProp = standardImportBasePropDTO.getBasePropBy(fieldKey)) != null) {
            return baseJson.getString(baseProp);
        }
        return null;
    }

    /**
     * Fixes a type's dimension settings from its first valid row only; later rows leave them.
     * Example: with 3 register types and 4 categories in the database, a first row with both
     * dimensions gives a limit of 12, with only a register type 3, and with neither 1 and the
     * dimension flag off.
     */
    private void buildStandardDimImportDTO(StandardDimImportDTO standardDimImportDTO, Long registerTypeId, Long categoryId) {
        int maxLine = standardDimImportDTO.getMaxDimEntityLength();
        if (maxLine == 0) {
            int maxRegisterTypeCount = 1;
            boolean enableDim = false;
            if (registerTypeId > 0) {
                maxRegisterTypeCount = registerTypeMaxCountInDb;
                standardDimImportDTO.setRegisterType("0");
                enableDim = true;
            }
            int maxCategoryCount = 1;
            if (categoryId > 0) {
                maxCategoryCount = categoryMaxCountInDb;
                standardDimImportDTO.setCategory("1");
                enableDim = true;
            }
            maxLine = maxRegisterTypeCount * maxCategoryCount;
            standardDimImportDTO.setMaxDimEntityLength(maxLine);
            standardDimImportDTO.setEnableDim(enableDim);
        }
    }

    /**
     * 验证当前字段的值是否是数字
     * 长度校验：整数部分长度<=13（缴费比例<=2位或为100），小数部分长度<=10
     * @param insurItemVal
     * @param insurTypeAttrFieldKey
     * @param errFieldMap
     * @return
     */
    public boolean isInvalidNumerical(String insurItemVal, String insurTypeAttrFieldKey,
                                      Map<SocInsuranceErrInfoEnum, StringJoiner> errFieldMap) {
        // Returns true and records the attribute under one error kind when the value is not a
        // plain decimal, its integer part is too long, or it has more than 10 decimals.
        if (insurItemVal == null || !NUMBER_PATTERN.matcher(insurItemVal).matches()) {
            recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_DATA_IS_NOT_NUMERICAL, insurTypeAttrFieldKey);
            return true;
        }

        String[] split = insurItemVal.split("\\.");
        String firstPart = split[0];
        // Leading zeros do not count toward length. Example: "0012.5" has integer part "12", and
        // "000" becomes empty and is reset to "0".
        firstPart = firstPart.replaceFirst("^0*", "");
        if (firstPart.isEmpty()) {
            firstPart = "0";
        }
        // 缴费比例 整数部分不能超过两位，100除外
        if ("payproportionofemployee".equals(insurTypeAttrFieldKey)
                || "payproportionofcompany".equals(insurTypeAttrFieldKey)) {
            // Example: "99.5" and "100" pass, while "150" fails because its integer part has three
            // digits and is not "100".
            if (!"100".equals(firstPart) && firstPart.length() >= 3) {
                recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_PAY_PROPORTION_OUT_OF_RANGE,
                        insurTypeAttrFieldKey);
                return true;
            }
        } else if (firstPart.length() > 13) {
            recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_DATA_OUT_OF_RANGE, insurTypeAttrFieldKey);
            return true;
        }
        // Example: "1.12345678901" has 11 decimals and fails, while "1.1234567890" passes.
        if (split.length == 2 && split[1].length() > 10) {
            recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_DATA_OUT_OF_RANGE, insurTypeAttrFieldKey);
            return true;
        }
        return false;
    }
    /**
     * Returns true when the value is not a known round type, or when it differs from the round
     * type already on the DTO, which the caller seeded from an earlier row; otherwise the value is
     * stored on the DTO.
     */
    private boolean isInvalidRoundTypeAndRecord(String roundTypeValInExcel, String insurTypeAttrFieldKey,
                                                StandardDimItemImportDTO standardDimItemImportDTO, Map<SocInsuranceErrInfoEnum, StringJoiner> errFieldMap) {
        if (roundTypeValInExcel != null && ROUND_TYPE_ENUM_SET.contains(roundTypeValInExcel)) {
            if (standardDimItemImportDTO != null) {
                if (standardDimItemImportDTO.getRoundType() != null && !standardDimItemImportDTO.getRoundType().equals(roundTypeValInExcel)) {
                    recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_ROUND_TYPE_NOT_SAME, insurTypeAttrFieldKey);
                    return true;
                }
                standardDimItemImportDTO.setRoundType(roundTypeValInExcel);
            }
            return false;
        }
        recordErrField(errFieldMap, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_ROUND_TYPE_ERR, insurTypeAttrFieldKey);
        return true;
    }

    /**
     * Adds the attribute's display name under the error kind; an unknown field key adds an empty
     * name.
     */
    private void recordErrField(Map<SocInsuranceErrInfoEnum, StringJoiner> errFieldMap, SocInsuranceErrInfoEnum errInfoEnum, String fieldKey) {
        InsurTypeAttrEntity insurTypeAttrEntity = insurTypeAttrFieldKeyAndEntityMap.get(fieldKey);
        String fieldName = insurTypeAttrEntity != null ? insurTypeAttrEntity.getName() : "";
        errFieldMap.computeIfAbsent(errInfoEnum, key -> new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter())).add(fieldName);
    }

    /**
     * Files a valid row's DTOs under its file number: main DTO, per-type dimension DTOs, and
     * per-type item tables into the add, draft or effective table chosen by status. Entries are
     * keyed by number, so a later row with the same number and type overwrites them.
     */
    private void setStdInfo(String status, String stdNumInExcel, StandardMainImportDTO stdMainImportDTO,
                            Map<Long, StandardDimImportDTO> stdDimImportDTOLinkedMap,
                            Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportDTOLinkedMap) {
        stdNumberAndStdMainInfoLinkedMap.put(stdNumInExcel, stdMainImportDTO);
        stdDimImportDTOLinkedMap.forEach((key, value) -> stdNumberInsurTypeAndStdDimTable.put(stdNumInExcel, key, value));
        HashBasedTable<String, Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> subEntryTable;
        if ("new".equals(status)) {
            subEntryTable = stdDimItemImportAddDTOTable;
        } else if ("A".equals(status)) {
            subEntryTable = stdDimItemImportSaveDTOTable;
        } else {
            subEntryTable = stdDimItemImportAuditDTOTable;
        }
        stdDimItemImportDTOLinkedMap.forEach((key, value) -> subEntryTable.put(stdNumInExcel, key, value));
    }
    /**
     * Adds the field label to repeatedNumAndNameJS on a clash. A name clashes with a stored name
     * or one used earlier in the batch, unless it equals the record's own stored name; a number
     * clashes with a stored standard or one used earlier, and numbers are not checked on updates.
     */
    private void checkNameAndNumberRepeated(String valInExcel, String valInDb,
                                            StringJoiner repeatedNumAndNameJS,
                                            SocInsuranceErrInfoEnum socInsuranceErrInfoEnum) {
        // 空值在外层判断
        if (SocInsuranceErrInfoEnum.COMMON_FIELD_NAME == socInsuranceErrInfoEnum) {
            if (!HRStringUtils.isEmpty(valInDb) && valInDb.equals(valInExcel)) {
                return;
            }
            // 是否存在同名数据
            if (standardNameInDbSet.contains(valInExcel) || usedStandardNameSet.contains(valInExcel)) {
                repeatedNumAndNameJS.add(socInsuranceErrInfoEnum.getErrInfo());
            }
        } else if (SocInsuranceErrInfoEnum.COMMON_FIELD_NUMBER == socInsuranceErrInfoEnum) {
            if (valInDb != null) {
                // 修改场景不检测编号重复
                return;
            }

            // 数据中标准编码重复
            if (existsStandardNumAndDyForAddNewMap.containsKey(valInExcel) || usedStandardNumberSet.contains(valInExcel)) {
                repeatedNumAndNameJS.add(socInsuranceErrInfoEnum.getErrInfo());
            }
        }
    }

    /**
     * Records a value accepted for a row so later rows cannot repeat it; nothing changes when it
     * equals the stored value.
     */
    private void updateNumberNameRepeatCheckSet(JSONObject jsonData, String fieldKey, String valInDb) {
        String valInExcel = null;
        if (jsonData != null) {
            JSONObject nameJson;
            if ("name".equals(fieldKey) && (nameJson = jsonData.getJSONObject("name")) != null ) {
                valInExcel = nameJson.getString(RequestContext.get().getLang().name());
            } else if ("number".equals(fieldKey)){
                valInExcel = jsonData.getString(fieldKey);
            }
        }
        // 更新成功之后，需要对上次使用的字段从缓存中删除
        if (valInExcel != null && !valInExcel.equals(valInDb)) {
            // Example: an update renaming "Std A" to "Std B" removes "Std A" from
            // standardNameInDbSet, so a later row may take it, and adds "Std B" to the used names.
            if ("name".equals(fieldKey) && valInDb != null) {
                standardNameInDbSet.remove(valInDb);
            }
            Set<String> currSet = "number".equals(fieldKey) ? usedStandardNumberSet : usedStandardNameSet;
            currSet.add(valInExcel);
        }
    }

    /**
     * Creates new standards, then updates drafts, then adds new versions of effective standards,
     * all in one required transaction with one shared modify time; each group's save errors are
     * mapped to rows before the next group is built.
     */
    private void saveInsuranceStandardInfo() {
        Date modifyTime = new Date();
        TXHandle txHandle = TX.required();
        try {
            List<DynamicObject> newStdDys = getStandardDys("new", modifyTime);
            updateDynamicObject("new", newStdDys);
            List<DynamicObject> saveStdDys = getStandardDys("A", modifyTime);
            updateDynamicObject("A", saveStdDys);
            List<DynamicObject> auditStdDys = getStandardDys("C", modifyTime);
            updateDynamicObject("C", auditStdDys);
            txHandle.commit();
        } catch (Exception e) {
            log.error("SInsuranceStandardBatchImportPlugin.saveInsuranceStandardInfo: ", e);
            // An exception rolls back all three groups together, so every row of them fails with
            // its message.
            txHandle.markRollback();
            String errInfo = e.getMessage() != null ? e.getMessage() : e.toString();
            stdNumberAndStdMainInfoLinkedMap.values().forEach(stdMainImportDTO -> rowNumAndErrInfoMap.computeIfAbsent(
                    stdMainImportDTO.getRowNum(), key -> new ArrayList<>(10)).add(errInfo));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Turns one status group into DynamicObjects. A new standard gets a generated id that is also
     * its boid and is saved with status "A"; a draft reuses the stored object with the DTO's boid
     * as id; an effective standard gets a new generated id with the stored boid, so it is saved as
     * another version of it.
     */
    private List<DynamicObject> getStandardDys(String status, Date modifyTime) {
        long[] pkIdArr = new long[0];
        Map<String, Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>>> rowMap;
        String currStatus = status;
        if ("new".equals(currStatus)) {
            rowMap = stdDimItemImportAddDTOTable.rowMap();
            pkIdArr = DB.genLongIds("sitbs_sinsurstd", rowMap.size());
            currStatus = "A";
        } else if ("A".equals(currStatus)) {
            rowMap = stdDimItemImportSaveDTOTable.rowMap();
        } else {
            rowMap = stdDimItemImportAuditDTOTable.rowMap();
            // 已生效数据需要生成新的主键
            pkIdArr = DB.genLongIds("sitbs_sinsurstd", rowMap.size());
        }
        if (rowMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Reset per group because updateDynamicObject reads it right after this group is built.
        pkIdAndRowNumMap.clear();
        List<DynamicObject> importStdDys = new ArrayList<>(stdDimItemImportAuditDTOTable.size());
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sitbs_sinsurstd");
        int index = 0;
        for (Map.Entry<String, Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>>> mapEntry : rowMap.entrySet()) {
            String stdNumber = mapEntry.getKey();
            StandardMainImportDTO standardMainImportDTO = stdNumberAndStdMainInfoLinkedMap.get(stdNumber);
            Map<Long, StandardDimImportDTO> stdDimImportDTOLinkedMap = stdNumberInsurTypeAndStdDimTable.row(stdNumber);
            Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportDTOLinkedMap = mapEntry.getValue();
            // Entries missing any part are skipped without advancing index, so generated ids stay
            // in order for the objects actually built.
            if (standardMainImportDTO == null
                    || CollectionUtils.isEmpty(stdDimImportDTOLinkedMap)
                    || CollectionUtils.isEmpty(stdDimItemImportDTOLinkedMap)) {
                continue;
            }
            DynamicObject stdDy;
            // Drafts update the record found by the row's key string; if the map has no record for
            // it, the standard is skipped with a log entry.
            if ("A".equals(status)) {
                String updateFieldKeyVal = rowNumAndFieldValueMap.get(standardMainImportDTO.getRowNum());
                stdDy = (DynamicObject) updateKeysValAndStdDyInDbMap.get(updateFieldKeyVal);
                if (stdDy == null) {
                    log.error("SInsuranceStandardBatchImportPlugin.getStandardDys: the value of key '{}' is null. ", updateFieldKeyVal);
                    continue;
                }
            } else {
                stdDy = (DynamicObject) type.createInstance();
            }
            importStdDys.add(stdDy);
            Long pkId = pkIdArr.length > 0 ? Long.valueOf(pkIdArr[index]) : standardMainImportDTO.getBoId();
            Long boId = standardMainImportDTO.getBoId() != null ? standardMainImportDTO.getBoId().longValue() : pkIdArr[index];
            stdDy.set("id", pkId);
            // 需要设置创建时间，创建人，启用状态
            if ("new".equals(status)) {
                // Only brand-new standards take the current user, this save's time and enable "1";
                // updates keep the values copied from the stored record.
                standardMainImportDTO.setCreator(RequestContext.get().getCurrUserId());
                standardMainImportDTO.setCreatetime(modifyTime);
                standardMainImportDTO.setEnable("1");
            }
            stdDy.set("boid", boId);
            stdDy.set("modifytime", modifyTime);
            pkIdAndRowNumMap.put(pkId, standardMainImportDTO.getRowNum());
            // 设置主表数据
            setStandardMainInfo(currStatus, standardMainImportDTO, stdDy);
            // 设置分录数据
           setStandardEntityInfo(stdDy, stdDimImportDTOLinkedMap, stdDimItemImportDTOLinkedMap);
            index++;
        }
        log.info("SInsuranceStandardBatchImportPlugin.getStandardDys: end to create data, and the data size is {}.", importStdDys.size());
        return importStdDys;
    }

    /**
     * Fills header fields from the DTO, resolving create org and insurance area through
     * basedPkTable. Effective versions ("C") get the end date and a cleared change description,
     * while the others are marked as the current version.
     */
    private void setStandardMainInfo(String status, StandardMainImportDTO standardMainImportDTO, DynamicObject stdDy) {
        stdDy.set("createorg", basedPkTable.get("createorg", standardMainImportDTO.getCreateOrg()));
        stdDy.set("number", standardMainImportDTO.getNumber());
        stdDy.set("name", standardMainImportDTO.getName());
        stdDy.set("simplename", "");
        stdDy.set("generalenname", standardMainImportDTO.getGeneralenName());
        stdDy.set("country", countryChinaDy);
        stdDy.set("insurarea", basedPkTable.get("insurarea", standardMainImportDTO.getInsurArea()));
        stdDy.set("bsed", standardMainImportDTO.getBsed());
        if ("C".equals(status)) {
            stdDy.set("bsled", standardMainImportDTO.getBsled());
            stdDy.set("changedescription", null);
        } else {
            stdDy.set("iscurrentversion", "1");
        }
        stdDy.set("ctrlstrategy", standardMainImportDTO.getCtrlStrategy());
        stdDy.set("description", standardMainImportDTO.getDescription());
        stdDy.set("status", status);
        stdDy.set("enable", standardMainImportDTO.getEnable());
        stdDy.set("modifier", RequestContext.get().getCurrUserId());
        stdDy.set("creator", standardMainImportDTO.getCreator());
        stdDy.set("createtime", standardMainImportDTO.getCreatetime());
    }

    /**
     * Rebuilds the entry list from scratch: existing entries are cleared, and each insurance type
     * gets a new entry boid, its type record, the dimension string and flag, and a 1-based seq in
     * DTO order, followed by its item rows.
     */
    private void setStandardEntityInfo(DynamicObject stdDy,
                                       Map<Long, StandardDimImportDTO> stdDimImportDTOLinkedMap,
                                       Map<Long, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>>> stdDimItemImportDTOLinkedMap) {
        long[] entityIds = DB.genLongIds("t_sitbs_sinsurstdent", stdDimImportDTOLinkedMap.size());
        DynamicObjectCollection stdEntryEntity = stdDy.getDynamicObjectCollection("stdentryentity");
        stdEntryEntity.clear();
        int index = 0;
        for (Map.Entry<Long, StandardDimImportDTO> stdDimImportDTOEntry : stdDimImportDTOLinkedMap.entrySet()) {
            Long insurTypeId = stdDimImportDTOEntry.getKey();
            StandardDimImportDTO stdDimImportDTO = stdDimImportDTOEntry.getValue();
            DynamicObject entryEntityDy = stdEntryEntity.addNew();
            entryEntityDy.set("entryboid", entityIds[index]);
            entryEntityDy.set("insurtype", basedPkTable.get("insurtype", insurTypeId));
            String stdDim;
            // When both dimension codes are set they are joined by a comma; otherwise the two are
            // concatenated, and an empty result is saved as null.
            if (HRStringUtils.isNotEmpty(stdDimImportDTO.getRegisterType()) && HRStringUtils.isNotEmpty(stdDimImportDTO.getCategory())) {
                stdDim = stdDimImportDTO.getRegisterType() + "," + stdDimImportDTO.getCategory();
            } else {
                stdDim = stdDimImportDTO.getRegisterType() + stdDimImportDTO.getCategory();
            }
            entryEntityDy.set("stddim", stdDim.length() > 0 ? stdDim : null);
            String isStdDim = stdDimImportDTO.isEnableDim() ? "1" : "0";
            entryEntityDy.set("isstddim", isStdDim);
            index++;
            entryEntityDy.set("seq", index);
            DynamicObjectCollection subEntryEntity = entryEntityDy.getDynamicObjectCollection("subentryentity");
            subEntryEntity.clear();
            setStandardSubEntityInfo(subEntryEntity, stdDimItemImportDTOLinkedMap.get(insurTypeId));
        }
    }

    /**
     * Writes one item row per attribute of every dimension cell, with new ids counted from the
     * total number of items and seq running on across cells. Example: two cells with three items
     * each give seq 1 to 6. A dimension id of 0 finds no record in basedPkTable, so that reference
     * is set to null.
     */
    private void setStandardSubEntityInfo(DynamicObjectCollection subEntryEntity, HashBasedTable<Long, Long, Map<Long, StandardDimItemImportDTO>> stdDimItemImportDTOTable) {
        int totalSize = stdDimItemImportDTOTable.values().stream().mapToInt(Map::size).sum();
        long[] entityIds = DB.genLongIds("t_sitbs_sinsurstdrent", totalSize);
        int index = 0;
        for (Table.Cell<Long, Long, Map<Long, StandardDimItemImportDTO>>  stdDimItemImportDTOCell : stdDimItemImportDTOTable.cellSet()) {
            Map<Long, StandardDimItemImportDTO> insurItemMap = stdDimItemImportDTOCell.getValue();
            if (CollectionUtils.isEmpty(insurItemMap)) {
                continue;
            }
            // 户籍和居住证对象
            DynamicObject registerTypeDy = basedPkTable.get(DIM_FIELDS.get(0), stdDimItemImportDTOCell.getRowKey());
            DynamicObject categoryDy = basedPkTable.get(DIM_FIELDS.get(1), stdDimItemImportDTOCell.getColumnKey());
            for (StandardDimItemImportDTO standardDimItemImportDTO : insurItemMap.values()) {
                DynamicObject subEntryEntityDy = subEntryEntity.addNew();
                subEntryEntityDy.set("entryboidsinsurstdrent", entityIds[index]);
                subEntryEntityDy.set("registertype", registerTypeDy);
                subEntryEntityDy.set("category", categoryDy);
                subEntryEntityDy.set("insuritem", standardDimItemImportDTO.getInsurItem());
                subEntryEntityDy.set("itemvalue", standardDimItemImportDTO.getItemValue());
                subEntryEntityDy.set("roundtype", standardDimItemImportDTO.getRoundType());
                index++;
                subEntryEntityDy.set("seq", index);
            }
        }
    }

    /**
     * Passes one group and its status to the common save service and maps errors in the result to
     * row numbers via pkIdAndRowNumMap; an empty list or a null result records nothing.
     */
    private void updateDynamicObject(String status, List<DynamicObject> newStdDys) {
        if (CollectionUtils.isEmpty(newStdDys)) {
            return;
        }
        OperationResult operationResult = SInsuranceCommonService.saveDynamicObject(newStdDys, status);
        if (operationResult == null) {
            return;
        }
        log.info("SInsuranceStandardBatchImportPlugin.updateDynamicObject: status is {}, and operationResult is {}", status, operationResult.getAllErrorOrValidateInfo().toString());
        // 将操作结果中的错误信息记录到对应的行
        ImportOperationResultHelper.dealOperationResult(operationResult, pkIdAndRowNumMap, rowNumAndErrInfoMap);
    }

    /**
     * Formats a message fragment naming the field, its import property label and the value from
     * the file.
     */
    private String getBaseTypeDetailName(String fieldKey, SocInsuranceErrInfoEnum socInsuranceErrInfoEnum,
                                         Object baseValInExcel) {
        String propName = standardImportBasePropDTO.getBasePropBy(fieldKey);
        propName = propName == null ? "" : propName;
        String basedPropDes = getBasedPropDes(socInsuranceErrInfoEnum, propName);
        return SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_DETAIL_BASE_TYPE.getErrInfo(
                basedPropDes, baseValInExcel);
    }

    /**
     * Builds the batch result: rows without error messages are returned as successes with their
     * batch index as dindex and id, rows with messages are logged as failed with all messages
     * joined without separator, and rows with empty data appear in neither.
     */
    private ApiResult loggerForResult(List<ImportBillData> rowDatas, ImportLogger logger) {
        List<Integer> errRowNums = new ArrayList<>(rowNumAndErrInfoMap.keySet());
        errRowNums.sort(Comparator.naturalOrder());
        ApiResult apiResult = new ApiResult();
        List<Map<String, Object>> billResults = new ArrayList<>(rowDatas.size());
        apiResult.setData(billResults);
        for (int i = 0; i < rowDatas.size(); i++) {
            Map<String, Object> billResult = new HashMap<>(4);
            billResult.put("dindex", i);
            JSONObject jsonData = rowDatas.get(i).getData();
            if (jsonData == null || jsonData.isEmpty()) {
                continue;
            }
            int rowNum = jsonData.getIntValue(IMPORT_ROW_NUMBER);
            if (!errRowNums.contains(rowNum)
                    || CollectionUtils.isEmpty(rowNumAndErrInfoMap.get(rowNum))) {
                billResult.put("success", Boolean.TRUE);
                billResult.put("id", i);
                billResults.add(billResult);
                continue;
            }
            List<String> errInfoList = rowNumAndErrInfoMap.get(rowNum);
            StringJoiner errMsgSj = new StringJoiner("");
            errInfoList.forEach(errMsgSj::add);
            logger.log(rowNum, errMsgSj.toString()).fail();
        }
        return apiResult;
    }

    /**
     * Empties the per-batch collections so the next call of save starts from empty maps and sets.
     */
    private void clearMemoryCache() {
        standardNameInDbSet.clear();
        featureBoIdSet.clear();
        stdNumberAndStdMainInfoLinkedMap.clear();
        rowNumAndStandardNumMap.clear();
        existsStandardNumAndDyForAddNewMap.clear();
        usedStandardNumberSet.clear();
        usedStandardNameSet.clear();
        insurTypeIdAndCfgInfoLinkedMap.clear();
        insurTypeIdAndCfgLinkedMap.clear();
        insurTypeAndAttrAndItemTable.clear();
        insurItemIdAndAttrInfoMap.clear();
        rowNumAndErrInfoMap.clear();
        pkIdAndRowNumMap.clear();
        baseFieldAndPropAndIdMap.clear();
        rowNumAndFieldValueMap.clear();
        updateKeysValAndStdDyInDbMap.clear();
        stdNumberInsurTypeAndStdDimTable.clear();
        stdDimItemImportAddDTOTable.clear();
        stdDimItemImportSaveDTOTable.clear();
        stdDimItemImportAuditDTOTable.clear();
    }

    /**
     * Returns true and adds a message for each top/bottom pair whose top is below its bottom. A
     * pair is skipped when malformed, when the type does not configure both attributes, or when
     * either value is missing. Values are compared truncated to 10 decimals. Example: top "5000"
     * and bottom "8000" fail, equal values pass.
     */
    private boolean checkBaseTopAndDownInValid(Map<Long, String> cfgInfoLinkedMap, Map<Long, StandardDimItemImportDTO> standardDimItemImportDTOLinkedMap, StringJoiner lineErr) {
        boolean isInvalid = false;
        for (List<Enum<? extends Enum<?>>> payBaseTopAndBottom : SInsuranceStandardBatchImportPlugin.PAY_BASE_TOP_AND_BOTTOMS) {
            if (payBaseTopAndBottom == null
                    || payBaseTopAndBottom.size() != 3
                    || !(payBaseTopAndBottom.get(0) instanceof InsurTypeAttrEnum)
                    || !(payBaseTopAndBottom.get(1) instanceof InsurTypeAttrEnum)
                    || !(payBaseTopAndBottom.get(2) instanceof SocInsuranceErrInfoEnum)) {
                continue;
            }
            InsurTypeAttrEnum payBaseTopEnum = (InsurTypeAttrEnum) payBaseTopAndBottom.get(0);
            InsurTypeAttrEnum payBaseBottomEnum = (InsurTypeAttrEnum) payBaseTopAndBottom.get(1);
            SocInsuranceErrInfoEnum baseTopSocInsuranceErrInfoEnum = (SocInsuranceErrInfoEnum) payBaseTopAndBottom.get(2);
            if (!cfgInfoLinkedMap.containsKey(payBaseTopEnum.getId())
                    || !cfgInfoLinkedMap.containsKey(payBaseBottomEnum.getId())
                    || baseTopSocInsuranceErrInfoEnum == null) {
                continue;
            }
            StandardDimItemImportDTO payBaseTop = standardDimItemImportDTOLinkedMap.get(payBaseTopEnum.getId());
            StandardDimItemImportDTO payBaseBottom = standardDimItemImportDTOLinkedMap.get(payBaseBottomEnum.getId());
            if (payBaseTop == null || payBaseBottom == null
                    || payBaseTop.getItemValue() == null
                    || payBaseBottom.getItemValue() == null) {
                continue;
            }
            BigDecimal bigDecTop = new BigDecimal(payBaseTop.getItemValue()).setScale(10, RoundingMode.DOWN);
            BigDecimal bigDecBottom = new BigDecimal(payBaseBottom.getItemValue()).setScale(10, RoundingMode.DOWN);
            if (bigDecTop.compareTo(bigDecBottom) < 0) {
                lineErr.add(baseTopSocInsuranceErrInfoEnum.getErrInfo());
                isInvalid = true;
            }
        }
        return isInvalid;
    }

    /**
     * Replaces the collected file names with the names of stored standards among them, so only
     * actual clashes remain in the set.
     */
    private void filterNameInDb() {
        if (!standardNameInDbSet.isEmpty()) {
            QFilter filter = new QFilter("name", "in", standardNameInDbSet);
            List<DynamicObject> stdDys = SocInsuranceStandardHelper.queryInfoByEntityName("sitbs_sinsurstd", filter);
            standardNameInDbSet.clear();
            stdDys.forEach(stdDy -> {
                standardNameInDbSet.add(stdDy.getString("name"));
            });
        }
    }

    /**
     * Each inner list holds a top attribute, its bottom attribute and the error reported when the
     * top is lower, one list for employee bases and one for company bases.
     */
    private static final List<List<Enum<? extends Enum<?>>>> PAY_BASE_TOP_AND_BOTTOMS;
    static {
        List<Enum<? extends Enum<?>>> employees = Arrays.asList(
                InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE,
                InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE,
                SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_EMPLOYEE_MUST_GREATER_THAN_DOWN
        );

        List<Enum<? extends Enum<?>>> companies = Arrays.asList(
                InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY,
                InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY,
                SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_COMPANY_MUST_GREATER_THAN_DOWN
        );
        PAY_BASE_TOP_AND_BOTTOMS = Arrays.asList(employees, companies);
    }
    /**
     * Loads the attribute field-key map once per plugin instance and keeps an immutable copy of
     * it.
     */
    public SInsuranceStandardBatchImportPlugin() {
        BiMap<String, InsurTypeAttrEntity> insurTypeAttrFieldKeyAndEnumMap = SocInsuranceStandardService.getInsurTypeAttrFieldKeyAndEntityMap();
        insurTypeAttrFieldKeyAndEntityMap = ImmutableBiMap.copyOf(insurTypeAttrFieldKeyAndEnumMap);
    }

    /**
     * 提供缓存
     */
    private final Map<String, Object> cachedAdminDivision = new LinkedHashMap<String, Object>(100, 0.75F, true) {
        private static final long serialVersionUID = 1L;
        // The constructor's third argument true makes the map access-ordered, so with this rule it
        // drops the least recently used entry once it grows past 1000.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> pEldest) {
            return this.size() > 1000;
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(key);
        }
    };
}
