/*
 * Holds the fixed texts of the social-insurance module, both messages and labels, as enum
 * constants. Each constant keeps a default Chinese text, which may contain MessageFormat
 * placeholders such as {0}. Callers get the text for the current language through getErrInfo, or
 * fill its placeholders through getErrInfo(args). The constant's name is both the error code and
 * part of the key the text is looked up under.
 */
package kd.sit.sitbs.business.socinsurance.errinfo;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Messages and labels of social insurance. The text is loaded when asked for, raw (with its {0}
 * placeholders).
 */
public enum SocInsuranceErrInfoEnum {
    /**
     * Declaration order only sets ordinal(); callers find a text through its constant, and the
     * lookup key is built from the name.
     */
    BASE_CAL_RULE_FOR_BSED_IS_NULL("请先填写生效日期。"),
    COMMON_CREATE_TIME("创建时间"),
    COMMON_CREATOR_NAME("创建人"),
    COUNTRY_NOT_EXISTS("请先选择国家/地区。"),
    INSUR_TYPE_NOT_EXISTS("请先选择险种。"),
    COMMON_MAKE_SURE_TO_CLEAR_FORMULA("修改险种将清空已设置的公式，是否继续？"),
    COMMON_FIELD_NUMBER("编码"),
    AND("和"),
    DEL_INSUR_TYPE_IN_STD("请先选择要删除的险种。"),
    INSUR_TYPE_CHANGED("修改保险类别将清空规则明细，是否继续？"),
    INSUR_TYPE_EXISTS_FOR_SAME_COUNTRY_AND_STD_CFG("{0}已在标准配置“{1}”中配置。"),
    INSUR_TYPE_MUST_INPUT("请先选择保险类别。"),
    MUST_SELECT_STD_DIM("请先选择拆分维度。"),
    SELECT_ONLY_ONE_WITHOUT_STD_SWITCH_OFF("未开启标准维度拆分时只能维护一行数据。"),
    STD_DIM_ARE_SAME("与第{0}行的维度重复："),
    STD_DIM_CHANGED("修改拆分维度将清除多余的数据行，是否继续？"),
    STD_DIM_ENTITY_REACTH_MAX("已达到维度组合的最大行数。"),
    STD_DIM_TABLE_CHANGED("险种{0}的标准配置已变更，表头已刷新，请确认数据后保存。"),
    CENSUS_REGISTER_TYPE("户籍类别"),
    COMMON_COUNTRY_CHINA("中国"),
    COMMON_EXPORT_DATA_EMPTY("没有可导出的数据。"),
    COMMON_FIELD_BSED("生效日期"),
    COMMON_FIELD_CREATE_ORG("创建组织"),
    COMMON_FIELD_INSURANCE_AREA("参保地"),
    COMMON_FIELD_INSURANCE_STD("社保标准"),
    COMMON_FIELD_INSURANCE_TYPE("险种"),
    COMMON_FIELD_MASTER("内码"),
    COMMON_OP_IMPORT_DATA("引入数据"),
    HOUSEHOLD_TYPE("居住证类别"),
    /**
     * Its text is a single punctuation mark, not a sentence.
     */
    INSURANCE_ATTR_STOP_SIGN("、"),
    PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION("无国家/地区“{0}”的数据权限，请联系管理员。"),
    SOC_INSURANCE_STD_BSED_IN_EXCEL_BEFORE_BSED_IN_DB("生效日期不能早于原生效日期。"),
    SOC_INSURANCE_STD_CAN_NOT_MODIFY_WHEN_IMPORT("编码、创建组织、控制策略不允许修改。"),
    SOC_INSURANCE_STD_COUNTRY_NOT_CHINA("国家/地区必须为中国。"),
    SOC_INSURANCE_STD_DATA_EXIST_MORE_ONE_LINE("按匹配字段找到多条数据。"),
    SOC_INSURANCE_STD_DATA_NOT_EXISTS("按匹配字段未找到数据。"),
    SOC_INSURANCE_STD_EXPORT_ALL_CONFIRM("未选择数据，是否导出全部{0}条？"),
    SOC_INSURANCE_STD_EXPORT_CFG_TPL_ERROR("险种配置与模板不匹配。"),
    SOC_INSURANCE_STD_EXPORT_RESULT_CAPTION("社保标准导出记录"),
    SOC_INSURANCE_STD_FEATURE_BO_INVALID("该标准已被特征业务引用，不允许导入更新。"),
    SOC_INSURANCE_STD_IMPORT_BASE_NOT_EXISTS("{0}不存在。"),
    SOC_INSURANCE_STD_IMPORT_CAN_NOT_DEL_INSUR_TYPE("已生效标准不能删除险种：{0}。"),
    SOC_INSURANCE_STD_IMPORT_CAN_NOT_MODIFY_AUDITED_INSUR_AREA("已生效标准不能修改参保地。"),
    SOC_INSURANCE_STD_IMPORT_CTRL_STRATEGY_ERR("控制策略不合法。"),
    SOC_INSURANCE_STD_IMPORT_DATA_IS_NOT_NUMERICAL("{0}不是合法数值。"),
    SOC_INSURANCE_STD_IMPORT_DATA_OUT_OF_RANGE("{0}超出范围（整数不超过13位，小数不超过10位）。"),
    SOC_INSURANCE_STD_IMPORT_DATE_INVALID("{0}格式不正确。"),
    SOC_INSURANCE_STD_IMPORT_DETAIL_BASE_TYPE("{0}“{1}”"),
    /**
     * Example: getErrInfo(3, "x") gives "第3行：x". A row number passed as an Integer of 1234 is
     * formatted by MessageFormat with grouping, as "1,234".
     */
    SOC_INSURANCE_STD_IMPORT_ERR_LINE("第{0}行：{1}"),
    SOC_INSURANCE_STD_IMPORT_INSUR_DIM_REPEATED("第{0}行{1}：维度组合重复。"),
    SOC_INSURANCE_STD_IMPORT_INSUR_DIM_VAL_ERROR("第{0}行：{1}不存在。"),
    SOC_INSURANCE_STD_IMPORT_INSUR_ITEM_EMPTY("{0}不能为空。"),
    SOC_INSURANCE_STD_IMPORT_INSUR_ITEM_ENTITY_EMPTY("第{0}行{1}：险目明细不能为空。"),
    SOC_INSURANCE_STD_IMPORT_INSUR_ITEM_ENTITY_TO_BIG("第{0}行{1}：明细不能超过{2}行。"),
    SOC_INSURANCE_STD_IMPORT_INSUR_TYPE_NOT_EXISTS("第{0}行：{1}不存在。"),
    SOC_INSURANCE_STD_IMPORT_INSUR_TYPE_NO_REF_CFG("第{0}行：{1}未维护标准配置。"),
    SOC_INSURANCE_STD_IMPORT_IS_NOT_LONG("{0}必须为整数。"),
    SOC_INSURANCE_STD_IMPORT_IS_NULL("{0}不能为空。"),
    SOC_INSURANCE_STD_IMPORT_LINE_ERR("第{0}行{1}：{2}"),
    SOC_INSURANCE_STD_IMPORT_MAKE_SURE_DIM("第{0}行{1}：{2}的填写情况须与首行一致。"),
    SOC_INSURANCE_STD_IMPORT_MUST_INPUT_INSUR_TYPE("请填写险种。"),
    SOC_INSURANCE_STD_IMPORT_NAME_REPEATED("{0}重复。"),
    SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_COMPANY_MUST_GREATER_THAN_DOWN("单位缴费基数上限不能小于下限。"),
    SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_EMPLOYEE_MUST_GREATER_THAN_DOWN("个人缴费基数上限不能小于下限。"),
    SOC_INSURANCE_STD_IMPORT_PAY_PROPORTION_OUT_OF_RANGE("{0}整数部分不能超过2位（100除外）。"),
    SOC_INSURANCE_STD_IMPORT_ROUND_TYPE_ERR("{0}舍入方式不合法。"),
    SOC_INSURANCE_STD_IMPORT_ROUND_TYPE_NOT_SAME("{0}舍入方式须与首行一致。"),
    SOC_INSURANCE_STD_IMPORT_STD_NOT_CONTAIN_INSUR_TYPE("第{0}行：已生效标准不包含险种{1}。"),
    SOC_INSURANCE_STD_IMPORT_WITHOUT_CREATE_ORG_PERMISSION("无{0}的组织权限。"),
    SOC_INSURANCE_STD_IMPORT_WITHOUT_IMPORT_PERMISSION("无社保标准引入权限，请联系管理员。"),
    SOC_INSURANCE_STD_MUST_IMPORT_ENABLED_DATA("已提交的数据不允许导入更新。"),
    COMMON_FIELD_NAME("名称"),
    COMMON_FIELD_COUNTRY("国家/地区"),
    COMMON_DATA_TYPE("数据类型"),
    COMMON_DATA_ACCURACY("数据精度"),
    COMMON_HANDLE_DATA_ACCURACY("精度处理（舍入）"),
    CAL_FREQUENCY_INVALID("计算周期为“{0}”的期间，起止日期间隔应为{1}。"),
    CAN_NOT_ADD_PERIOD_TYPE_FOR_CURR_FREQUENCY("当前计算周期不支持批量生成期间。"),
    CAN_NOT_DEL_FIRST_LEVEL("不允许删除一级节点。"),
    CAN_NOT_EDIT_FIRST_LEVEL("不允许编辑一级节点。"),
    COMMON_MUST_INPUT_DES("请按要求填写必录项（生成行数1-24，开始日期）。"),
    COMMON_OP_ADD("新增"),
    COMMON_OP_MODIFY("修改"),
    COMMON_OP_DEL("删除"),
    COMMON_OP_DEL_SUCCESS("删除成功。"),
    COMMON_OP_SUCCESS("成功"),
    CONTINUE_OR_NOT("起始日大于截止日，是否继续？"),
    INPUT_SOC_INSURANCE_PERIOD_TYPE("请输入社保期间类型名称"),
    INPUT_START_TIME_AND_END_TIME("请先维护起始日和截止日。"),
    MAKE_SURE_TO_DEL_PERIOD_TYPE("确认删除期间类型“{0}”？"),
    PERIODS_HAS_EXISTED("该期间类型已生成期间，不能修改。"),
    PERIOD_AND_PERIOD_TYPE_START_DATE_NOT_SAME("起始日期与期间类型不一致，应为{0}。"),
    PERIOD_AND_PERIOD_TYPE_END_DATE_NOT_SAME("截止日期与期间类型不一致，应为{0}。"),
    /**
     * With the Integer 15 as argument this gives "15日".
     */
    PERIOD_DAY_DES("{0}日"),
    PERIOD_LAST_DAY_DES("当月最后一天"),
    PERIOD_MUTEX("其他用户正在编辑，当前为只读。"),
    PERIOD_NUMBER_PREFIX("前缀只能包含字母、数字及@#$%^&*[].-_"),
    PERIOD_NUMBER_SUFFIX("后缀只能包含字母、数字及@#$%^&*[].-_"),
    PERIOD_NUMBER_PREFIX_LANG("前缀不能包含中文。"),
    PERIOD_NUMBER_SUFFIX_LANG("后缀不能包含中文。"),
    PERIOD_START_AND_END_DATE_MAY_INVALID("期间{0}的日期可能不符合规范，是否继续保存？"),
    PERIOD_TYPE_IS_REF("期间类型“{0}”已生成期间，不能删除。"),
    PERIOD_TYPE_NOT_EXISTS("期间类型不存在或已删除。"),
    PERIOD_WITHOUT_PERMISSION_ADD_NEW("无新增社保期间的权限。"),
    PERIOD_YEAR_AND_START_OR_END_TIME_ERROR("期间日期不在起始或截止月份内，是否继续？"),
    SELECT_ONE_NODE_AT_LEAST("请先选择一个节点。"),
    SELECT_ONE_PERIOD_TYPE_AT_LEAST("请选择一个期间类型。"),
    SOC_PERIOD_ROOT_NODE("全部期间类型"),
    START_TIME_CAN_MUST_BEFORE_END_TIME("截止日期须晚于起始日期。"),
    START_TIME_CAN_NOT_EQUAL_END_TIME("起始日和截止日不能相同。"),
    SYS_PRE_SET_DATA_CAN_NOT_DEL("系统预置数据不允许删除。"),
    WITHOUT_NEW_PERMISSION("无新增权限，请联系管理员。"),
    WITHOUT_MODIFY_PERMISSION("无修改权限，请联系管理员。"),
    WITHOUT_DEL_PERMISSION("无删除权限，请联系管理员。"),
    EXISTS_SAME_INSURE_TYPE_AND_ATTR("{0}下已存在险种项目“{1}”。");

    /**
     * The raw default text; any placeholders in it are not yet filled.
     */
    private final String text;

    SocInsuranceErrInfoEnum(String text) {
        this.text = text;
    }

    public String getErrInfo() {
        // The resource id is "SocInsuranceErrInfoEnum_" plus the constant name. Renaming a
        // constant therefore changes the id its text is looked up under, and the stored text is
        // the default.
        return ResManager.loadKDString(text, "SocInsuranceErrInfoEnum_" + name(), "sit-sitbs-business");
    }

    public String getErrInfo(Object... args) {
        // MessageFormat treats ASCII single quotes as quoting, and leaves a placeholder with no
        // matching argument as written. Example: getErrInfo(1) on a text with {0} and {1} keeps
        // "{1}". Numbers are formatted by the current default locale.
        return MessageFormat.format(getErrInfo(), args);
    }

    /** A stable id of the message (its name), used as callback id and option variable. */
    public String getErrCode() {
        // This is the same value as name(), so renaming a constant changes every callback id or
        // variable built on it.
        return name();
    }

    /** The must-input tip of each field key that has one. */
    public static java.util.Map<String, String> getSocInsuranceErrInfoMap() {
        // A new map is built on each call. The text is looked up at that moment, so it follows the
        // caller's current language.
        java.util.Map<String, String> map = new java.util.HashMap<>(4);
        // "insurtype" is the only key the map holds.
        map.put("insurtype", INSUR_TYPE_MUST_INPUT.getErrInfo());
        return map;
    }

    public LocaleString getLocaleString() {
        // The LocaleString wraps the text as resolved now, in the current language only.
        return new LocaleString(getErrInfo());
    }
}
