/*
 * Tests the tax period type card. open shows it as a new record when pk is null and in edit mode
 * otherwise, passes an app id for the rights check and sets isMutexOpen. The tests cover the
 * locking of core fields once a type has periods, the sample period number, the start and end day
 * checks on save, and which summary form is shown under the card for each app.
 */
package kd.sit.sitbs.formplugin.web.period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class TaxPeriodPrgEditTest {

    @BeforeEach
    void setUp() {
        PeriodSeed.taxPeriods();
    }

    private static FormView open(Object pk, String app) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("sitbs_taxperiodprg");
        p.setPkId(pk);
        // A null pk selects ADDNEW; any other value selects EDIT on that pk.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.setCheckRightAppId(app);
        p.setCustomParam("isMutexOpen", "1");
        return Host.open(p);
    }

    @Test
    void typeWithPeriodsLocksCoreFieldsAndBuildsNumberSample() {
        // Type 1001 already has period 2001, so number, index and generationruleflex are disabled.
        // The card shows a tip that the record is being edited elsewhere and opens with no pending
        // changes.
        FormView card = open(1001L, null);
        assertFalse(card.isEnabled("number") || card.isEnabled("index") || card.isEnabled("generationruleflex"));
        assertEquals(List.of("其他用户正在编辑该记录，请稍后再试。"), card.getNotifications("tip"));
        assertFalse(card.getModel().getDataChanged());

        card.getModel().setValue("periodnumberprefix", "A");
        card.getModel().setValue("periodnumbersubject", "perioddate");
        card.getModel().setValue("periodnumbersuffix", "B");
        card.getModel().setValue("serialnumber", 2);
        // The sample joins prefix A, the current yyyyMM taken for the perioddate subject, suffix
        // B, and a serial of length 2 starting at 01.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        assertEquals("A" + month + "B01", card.getModel().getValue("periodnumberexample"));
        // A Chinese character in the prefix is rejected with a message, and the prefix is cleared
        // to null.
        card.getModel().setValue("periodnumberprefix", "税");
        assertEquals(List.of("编码前缀不允许输入中文。"), card.getNotifications("message"));
        assertEquals(null, card.getModel().getValue("periodnumberprefix"));

        // Changing index on a type that has periods makes save fail with an error asking to reopen
        // the type. Closing the card then returns its id and name to the opener.
        card.getModel().setValue("index", 5);
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals(List.of("当前期间类型下已存在期间，请重新打开期间类型。"), card.getNotifications("error"));
        card.close();
        assertEquals(Map.of("id", 1001L, "name", "CN Monthly"), card.getReturnData());
    }

    @Test
    void saveChecksStartAndEndDay() {
        FormView card = open(null, null);
        // Equal start and end days are refused outright. A start of 26 after an end of 25 asks for
        // confirmation instead: No leaves the record unsaved with id 0, and Yes saves it with end
        // day 25.
        card.getModel().setValue("startday", "1");
        card.getModel().setValue("endday", "1");
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals(List.of("期间开始日和期间结束日不能相等。"), card.getNotifications("message"));
        card.getModel().setValue("startday", "26");
        card.getModel().setValue("endday", "25");
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals("期间开始日大于期间结束日，是否继续？", card.getMessageBox()[0]);
        Host.answer(card, MessageBoxResult.No);
        assertEquals(0L, card.getModel().getDataEntity().getLong("id"));
        card.invokeOperation("save");
        Host.answer(card, MessageBoxResult.Yes);
        assertEquals(25, Store.load("sitbs_taxperiodprg", card.getModel().getDataEntity().getLong("id")).getInt("endday"));
    }

    @Test
    void summaryPanelShowsTheTypeByApp() {
        // Under app itc the child panel is sitbs_periodsummary, showing type 1001's country,
        // frequency and end day. Under sitbs it is sitbp_summary.
        FormView summary = open(1001L, "itc").getChildren().get(0);
        assertEquals("sitbs_periodsummary", summary.getFormShowParameter().getFormId());
        assertEquals("China", ((Label) summary.getControl("coutrydistrictap")).getText());
        assertEquals("Month", ((Label) summary.getControl("frequencyap")).getText());
        assertEquals("31", ((Label) summary.getControl("periodendap")).getText());
        assertEquals("sitbp_summary", open(1001L, "sitbs").getChildren().get(0).getFormShowParameter().getFormId());
    }
}
