/*
 * Adds tax-period fields to the summary tab and opens the summary form inside the form's own
 * container. getSummaryFieldCodeList appends country, calculation frequency, start day, end day
 * and description to the parent's field codes. getSummaryDatas copies the country value under the
 * extra key "countrydis". loadSummary chooses the summary form by app id and passes the resulting
 * map to it as the custom parameter "summaryDataMap".
 */
package kd.sit.sitbs.formplugin.web.period;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.sit.sitbp.formplugin.web.BaseDataSummaryEdit;

/**
 * ClassName: PeriodSummaryEdit <br>
 * Description: 计税周期-汇总信息 表单插件 <br>
 */

public class PeriodSummaryEdit extends BaseDataSummaryEdit {

    /**
     * 获取汇总页签需要汇总的字段
     */
    @Override
    protected List<String> getSummaryFieldCodeList() {
        // The capacity of 4 is only a starting size; the list grows to hold the parent's codes
        // plus the five added here.
        List<String> summaryFieldList = new ArrayList<>(4);
        summaryFieldList.addAll(super.getSummaryFieldCodeList());
        summaryFieldList.add("country");
        summaryFieldList.add("calfrequency");
        summaryFieldList.add("startday");
        summaryFieldList.add("endday");
        summaryFieldList.add("description");
        return summaryFieldList;
    }

    @Override
    protected Map<String, String> getSummaryDatas() {
        Map<String,String> summaryDataMap = super.getSummaryDatas();
        // 国家地区的汇总值同时以countrydis为key存放
        if(summaryDataMap.get("country")!=null){
            // PeriodSummaryPlugin maps its country control under the key "countrydis", not
            // "country", so the value must also be stored under that key.
            summaryDataMap.put("countrydis", summaryDataMap.get("country"));
        }
        return summaryDataMap;
    }
    /**
     * @see kd.sit.sitbp.formplugin.web.BaseDataSummaryEdit#loadSummary()
     */
    @Override
    protected void loadSummary() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("summaryap");

        String appNumber = getView().getFormShowParameter().getCheckRightAppId();
        // Only the app id "sitbs" gets "sitbp_summary". Any other id, including null, gets
        // "sitbs_periodsummary", because the equals call is made on the literal.
        if ("sitbs".equals(appNumber)) {
            formShowParameter.setFormId("sitbp_summary");
        } else {
            formShowParameter.setFormId("sitbs_periodsummary");
        }
        Map<String, String> summaryDataMap = getSummaryDatas();
        formShowParameter.setCustomParam("summaryDataMap", summaryDataMap);
        getView().showForm(formShowParameter);
        // The container is refreshed after showForm so the newly placed summary form appears.
        getView().updateView("summaryap");
    }

}
