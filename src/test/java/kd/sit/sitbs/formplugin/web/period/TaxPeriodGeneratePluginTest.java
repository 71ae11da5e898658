/*
 * Tests the batch generation form that the list's batchgenerate operation opens for the focused
 * type 1001. setUp asks for three periods from 2024-01-01, dated by their end dates, with declare
 * days 1 to 15. periods reads back one date field of type 1001's periods, leaving out the seeded
 * 2001, as MM-dd. The tests cover a successful run with its result page, refused inputs, and the
 * declare date confirm, where Cancel keeps the form open and Yes generates.
 */
package kd.sit.sitbs.formplugin.web.period;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Html;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class TaxPeriodGeneratePluginTest {
    private ListView list;
    private FormView form;

    @BeforeEach
    void setUp() {
        PeriodSeed.taxPeriods();
        list = TaxPeriodTreeListPluginTest.open("sitbs");
        list.invokeOperation("batchgenerate");
        form = list.getChildren().get(0);
        // These fields are what the generate operation reads. perioddate "enddate" dates each
        // period by its end, as the 01-31, 02-29 and 03-31 results show.
        form.getModel().setValue("rowcount", 3);
        form.getModel().setValue("startdate", date("2024-01-01"));
        form.getModel().setValue("perioddate", "enddate");
        form.getModel().setValue("declarestartday", 1);
        form.getModel().setValue("declareendday", 15);
    }

    /**
     * Excluding 2001 leaves only generated rows, so an empty list means that nothing was
     * generated.
     */
    private static List<String> periods(String field) {
        List<DynamicObject> rows = Store.query("sitbs_taxperiod", new QFilter("taxperiodprg.id", "=", 1001L),
                new QFilter("id", "!=", 2001L));
        return rows.stream().map(r -> new java.text.SimpleDateFormat("MM-dd").format(r.getDate(field))).collect(Collectors.toList());
    }

    @Test
    void generatesMonthsAndShowsTheResult() {
        assertEquals(1001L, form.getModel().getDataEntity().getLong("taxperiodprg.id"));
        form.invokeOperation("batchgenerate");
        assertEquals(List.of("01-01", "02-01", "03-01"), periods("startdate"));
        // 2024 is a leap year, so February ends on 02-29. Each declare end falls on day 15 of the
        // following month: the period 01-01 to 01-31 gives 02-15.
        assertEquals(List.of("01-31", "02-29", "03-31"), periods("perioddate"));
        assertEquals(List.of("02-15", "03-15", "04-15"), periods("declareenddate"));
        assertTrue(form.isClosed());
        // The generate form closes and the list opens a result page as its second child. It
        // reports 3 successes and the first start date, and with all three saved, flexpanelap5 is
        // hidden and fcontent is empty.
        FormView result = list.getChildren().get(1);
        assertEquals(3, result.getModel().getDataEntity().getInt("successcount"));
        assertEquals(date("2024-01-01"), result.getModel().getDataEntity().getDate("startdate"));
        assertFalse(result.isVisible("flexpanelap5"));
        assertEquals("", ((Html) result.getControl("fcontent")).getContent());
    }

    @Test
    void refusesBadCountsAndDeclareDays() {
        // 25 rows is over the limit of 24 named by the first error, and a declare start of day 20
        // after an end of day 10 is the second error. Each refused run adds one error, and neither
        // writes a period.
        form.getModel().setValue("rowcount", 25);
        form.invokeOperation("batchgenerate");
        form.getModel().setValue("rowcount", 2);
        form.getModel().setValue("declarestartday", 20);
        form.getModel().setValue("declareendday", 10);
        form.invokeOperation("batchgenerate");
        assertEquals(List.of("请填入大于0且小于等于24的整数。", "申报结束日须晚于或等于申报开始日。"), form.getNotifications("error"));
        assertEquals(List.of(), periods("startdate"));
    }

    @Test
    void okOnTheDeclareDateConfirmGeneratesTheCancelledPass() {
        // Type 1004 runs from the 16th to the 15th, so its periods cross a month boundary. Its
        // tree node id is the type id followed by _2, and generating on it opens a second generate
        // form as child 1.
        PeriodSeed.save("sitbs_taxperiodprg", 1004L, "name", "CN 16th", "country", 1000001L, "enable", "1",
                "calfrequency", 1L, "startday", "16", "endday", "15");
        list.getTreeListView().getTreeModel().setCurrentNodeId("1004_2");
        list.invokeOperation("batchgenerate");
        FormView generate = list.getChildren().get(1);
        generate.getModel().setValue("rowcount", 2);
        generate.getModel().setValue("startdate", date("2024-01-16"));
        generate.getModel().setValue("perioddate", "startdate");
        generate.getModel().setValue("declarestartday", 10);
        generate.getModel().setValue("declareendday", 15);
        generate.invokeOperation("batchgenerate");
        assertEquals("申报开始日期须晚于期间结束日期，是否继续？", generate.getMessageBox()[0]);
        // Cancel leaves the form open with nothing saved for 1004. Running again and answering Yes
        // saves periods starting 01-16 and 02-16, clears the message box and closes the form, and
        // the result page becomes child 2.
        Host.answer(generate, MessageBoxResult.Cancel);
        assertFalse(generate.isClosed());
        assertEquals(0, Store.query("sitbs_taxperiod", new QFilter("taxperiodprg.id", "=", 1004L)).size());

        generate.invokeOperation("batchgenerate");
        Host.answer(generate, MessageBoxResult.Yes);
        List<DynamicObject> rows = Store.query("sitbs_taxperiod", new QFilter("taxperiodprg.id", "=", 1004L));
        assertEquals(List.of(date("2024-01-16"), date("2024-02-16")),
                rows.stream().map(r -> r.getDate("startdate")).collect(Collectors.toList()));
        assertNull(generate.getMessageBox());
        assertTrue(generate.isClosed());
        assertEquals(2, list.getChildren().get(2).getModel().getDataEntity().getInt("successcount"));
    }
}
