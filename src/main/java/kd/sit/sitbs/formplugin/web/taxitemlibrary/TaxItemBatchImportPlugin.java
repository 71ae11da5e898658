/*
 * Screens each forced batch of up to 500 imported tax item rows before saving, removing rows that
 * break two rules and logging a message at each row's start index. A row with country type "0" is
 * dropped under any app but "sitbs". A row with country type "1" and a country is dropped when its
 * country number is missing from the permitted numbers, which are loaded once per plugin instance.
 * Any exception during screening drops the whole batch.
 */
package kd.sit.sitbs.formplugin.web.taxitemlibrary;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class TaxItemBatchImportPlugin extends BatchImportPlugin {


    private static final Log LOGGER = LogFactory.getLog(TaxItemBatchImportPlugin.class);

    // 每批导入500条数据
    private static final int BATCH_IMPORT_SIZE = 500;

    private static final String COUNTRYTYPE_GENERAL = "0";

    private static final String COUNTRYTYPE_ASSIGN = "1";

    /**
     * Permitted country numbers, null until the first assigned row with a country needs them, then
     * kept for later batches handled by this instance.
     */
    private Set<String> countryNums = null;

    /**
     * Turns the app number that rights are checked under into the app's id from the metadata
     * cache; returns null when the number is empty or the cache has no such app.
     */
    private String getAppId(){
        String appNumber = ctx.getCheckRightAppId();
        if (HRStringUtils.isEmpty(appNumber)) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        return appInfo != null ? appInfo.getId() : null;
    }

    /**
     * 数据导入提示
     */
    private final String countryMsg = ResManager.loadKDString("中国个税下只能导入国家/地区类型为指定，且国家/地区为中国的数据。",
            "TaxItemBatchImportPlugin_7", "sit-sitbs-formplugin",new Object[0]);

    private final String checkCountryRightMsg = ResManager.loadKDString("无当前国家/地区业务数据权限，请联系管理员。",
            "TaxItemBatchImportPlugin_18", "sit-sitbs-formplugin",new Object[0]);

    /**
     * 设置批量导入
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 批量导入每批数量
     */
    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    /**
     * 第几行哪些导入数据不合法，不允许导入
     */
    @Override
    protected void beforeSave(final List<ImportBillData> billdatas, final ImportLogger logger) {
         super.beforeSave(billdatas, logger);
        try {
            // An explicit iterator is used so the validators can remove the current row during the
            // loop without a concurrent modification error.
            Iterator<ImportBillData> it = billdatas.iterator();
            while (it.hasNext()) {
                ImportBillData bill = it.next();
                if (bill.isEmpty()) {
                    continue;
                }

                // 非个税基础应用中导入国家/地区类型为通用的数据时：导入报错，带出原始信息
                if (validateAppAndCountry(logger, it, bill)){
                    continue;
                }

                // 国家/地区类型为指定时，如无该国家/地区的数据权限，导入报错，带出原始信息，提示请联系管理员
                if (validateCountryRight(logger, it, bill)){
                    continue;
                }
            }
        } catch (Exception throwable) {
            // Any failure drops the whole batch: the error is logged at the first row's start
            // index, with the stack trace only when the system parameter allows it, and the list
            // is then cleared.
            LOGGER.error(throwable);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                logger.log(billdatas.get(0).getStartIndex(), throwable);
            } else {
                logger.log(billdatas.get(0).getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析。",
                        "TaxItemBatchImportPlugin_0", "sit-sitbs-formplugin", new Object[0]));
            }
            billdatas.clear();
        }
    }

    private boolean validateCountryRight(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData bill) {
        // Only country type "1" is checked; "0", other values or a missing type return false and
        // keep the row.
        if (COUNTRYTYPE_ASSIGN.equals(getCountryType(bill))) {// 选择指定
            // 校验国家/地区是否有权限（校验指定）
            JSONObject country = getCountry(bill);
            if (Objects.nonNull(country)) {
                String countryNum = country.getString("number");
                // 首次使用时加载有权限的国家/地区编码
                if(Objects.isNull(countryNums)){
                    Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(this.getAppId(),
                            "sitbs_taxitem", "47150e89000000ac");
                    // No permitted ids gives an empty set, which is not null, so the permission
                    // service is not asked again by this instance.
                    if (CollectionUtils.isEmpty(countryIds)) {
                        countryNums = Sets.newHashSetWithExpectedSize(0);
                    } else {
                        HRBaseServiceHelper countryService = new HRBaseServiceHelper("bd_country");
                        DynamicObject[] countryDys = countryService.query("id,number", new QFilter[]{new QFilter("id","in",countryIds)});
                        countryNums = Arrays.stream(countryDys).map(dy -> dy.getString("number")).collect(Collectors.toSet());
                    }
                }
                // With permitted numbers {"A","B"}, a row with number "C" is removed and gets the
                // no-permission message, while a row with "A" is kept.
                if (!CollectionUtils.isEmpty(countryNums) && !countryNums.contains(countryNum)){
                    it.remove();
                    log(bill.getStartIndex(), checkCountryRightMsg, logger);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean validateAppAndCountry(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData bill) {
        if (COUNTRYTYPE_GENERAL.equals(getCountryType(bill))) {
            if (!HRStringUtils.equals("sitbs", ctx.getCheckRightAppId())){
                it.remove();
                log(bill.getStartIndex(), countryMsg, logger);
                return true;
            }
        }
        return false;
    }

    private JSONObject getCountry(ImportBillData bill) {
        return bill.getData().getJSONObject("country");
    }

    /**
     * 国家类型 通用 0, 指定 1
     */
    private String getCountryType(ImportBillData bill) {
        return bill.getData().getString("countrytype");
    }

    /**
     * 记录日志
     *
     * @param rowIndex 对应的行Index
     * @param errorMsg 错误数据校验信息
     * @param logger   log对象
     */
    private void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // When the row already has log entries, the message is appended to that list and the cache
        // is written back; otherwise a new entry is logged and marked failed, so fail() runs only
        // for a row's first message from here.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }
    }
}
