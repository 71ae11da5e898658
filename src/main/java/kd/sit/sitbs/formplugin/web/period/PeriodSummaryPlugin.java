/*
 * Fills the inherited static apMap when the class loads, linking five summary-data keys to the
 * controls that show them; "countrydis" carries the country value that PeriodSummaryEdit copies.
 */
package kd.sit.sitbs.formplugin.web.period;

import kd.sit.sitbp.formplugin.web.BaseDataSummaryPlugin;

/**
 * ClassName: PeriodSummaryPlugin <br>
 * Description: 周期-汇总信息 表单插件 <br>
 */

public class PeriodSummaryPlugin extends BaseDataSummaryPlugin {

    static {
        /**
         * key-summaryDataMap字典中的key,用于获取汇总字段值 val-汇总容器中对应的控件标识
         */
        apMap.put("countrydis", "coutrydistrictap");
        apMap.put("calfrequency", "frequencyap");
        apMap.put("startday", "periodstartap");
        apMap.put("endday", "periodendap");
        apMap.put("description", "descriptionap");

    }

}
