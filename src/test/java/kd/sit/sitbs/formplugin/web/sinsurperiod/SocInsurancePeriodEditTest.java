/*
 * Checks the save rules of the period card opened through the list's "new" operation. Dates that
 * don't fit the period type only ask for confirmation, while a missing type or an end date before
 * the start date is refused. Each test reseeds and opens a new card named "P", and saved() counts
 * stored records with that name.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class SocInsurancePeriodEditTest {
    /**
     * Card opened by setUp; it is child 0 because it is the first form the list opens.
     */
    private FormView card;

    @BeforeEach
    void setUp() {
        SinsurPeriodSeed.seed();
        ListView list = SinsurPeriodSeed.open("sitbs");
        list.invokeOperation("new");
        card = list.getChildren().get(0);
        card.getModel().setValue("name", "P");
    }

    private void dates(String start, String end) {
        card.getModel().setValue("startdate", date(start));
        card.getModel().setValue("enddate", date(end));
    }

    private static int saved() {
        return Store.query("sitbs_sinsurperiod", new QFilter("name", "=", "P")).size();
    }

    @Test
    void monthlyPeriodMustFitTheTypeUnlessConfirmed() {
        // The new card takes type 1010 without it being set; that is the type the list focuses
        // when it opens.
        assertEquals(1010L, card.getModel().getDataEntity().getLong("periodtype.id"));
        // 5 Feb to 4 Mar covers parts of two calendar months, so for the monthly type the first
        // save stops and asks, and answering Yes stores the period.
        dates("2024-02-05", "2024-03-04");
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals("期间2024-02-05-2024-03-04的日期可能不符合规范，是否继续保存？", card.getMessageBox()[0]);
        Host.answer(card, MessageBoxResult.Yes);
        assertEquals(1, saved());

        // 1 to 29 Feb covers the whole month, since 2024 is a leap year, so the save passes at
        // once and the period date becomes the end date.
        dates("2024-02-01", "2024-02-29");
        assertTrue(card.invokeOperation("save").isSuccess());
        assertEquals(date("2024-02-29"), card.getModel().getValue("perioddate"));
    }

    @Test
    void seasonPeriodDateMustLieInStartOrEndMonth() {
        // With type 1011 the period date is checked against the months of the start and end dates;
        // 31 May falls in neither January nor March.
        card.getModel().setValue("periodtype", 1011L);
        dates("2024-01-01", "2024-03-31");
        card.getModel().setValue("perioddate", date("2024-05-31"));
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals("期间日期不在起始或截止月份内，是否继续？", card.getMessageBox()[0]);
        Host.answer(card, MessageBoxResult.Yes);
        assertEquals(1, saved());
    }

    @Test
    void refusesMissingTypeAndReversedDates() {
        // An end date before the start date is refused outright, with no confirmation to answer.
        dates("2024-02-01", "2024-01-31");
        assertFalse(card.invokeOperation("save").isSuccess());
        card.getModel().setValue("periodtype", null);
        assertFalse(card.invokeOperation("save").isSuccess());
        // Close still succeeds on a card holding invalid data; the error list holds one message
        // per refused save, and nothing named P is stored.
        assertTrue(card.invokeOperation("close").isSuccess());
        assertEquals(List.of("截止日期须晚于起始日期。", "期间类型不存在或已删除。"), card.getNotifications("error"));
        assertEquals(0, saved());
    }
}
