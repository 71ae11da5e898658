/*
 * Checks the period type card. A type that already has periods locks number, country and start day
 * and keeps its monthly frequency, and closing it returns its id and name. A new type defaults its
 * country and end day. Saving asks when the start day is after the end day and refuses equal days,
 * and a Chinese prefix is rejected as soon as it is entered.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SocInsurancePeriodTypeEditTest {

    @BeforeEach
    void setUp() {
        SinsurPeriodSeed.seed();
    }

    @Test
    void typeWithPeriodsIsLockedAndChinaIsMonthly() {
        // Type 1010 already has period 3010, and its number, country and start day are all
        // disabled.
        FormView card = Host.openEdit("sitbs_sinsurperiodtype", 1010L);
        assertFalse(card.isEnabled("number") || card.isEnabled("country") || card.isEnabled("startday"));
        assertEquals(SinsurPeriodSeed.MONTH, card.getModel().getDataEntity().getLong("calfrequency.id"));
        card.close();
        assertEquals(Map.of("id", 1010L, "name", "CN Monthly"), card.getReturnData());

        FormView fresh = Host.openEdit("sitbs_sinsurperiodtype", null);
        assertEquals(1000001L, fresh.getModel().getDataEntity().getLong("country.id"));
        // Days are held as text, so a new type's end day is "31".
        assertEquals("31", fresh.getModel().getValue("endday"));
        fresh.getModel().setValue("country", 1000002L);
        // After switching to country 1000002 the frequency stays editable, and its F7 offers only
        // the monthly frequency.
        assertTrue(fresh.isEnabled("calfrequency"));
        assertEquals(List.of(SinsurPeriodSeed.MONTH), Host.lookupRows(Host.f7(fresh, "calfrequency", 0)).stream()
                .map(r -> r.getPkValue()).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void saveAsksWhenStartDayIsAfterEndDay() {
        FormView card = Host.openEdit("sitbs_sinsurperiodtype", 1011L);
        // A start day of 26 after an end day of 25 asks first; Yes stores start day "26".
        card.getModel().setValue("startday", "26");
        card.getModel().setValue("endday", "25");
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals("起始日大于截止日，是否继续？", card.getMessageBox()[0]);
        Host.answer(card, MessageBoxResult.Yes);
        assertEquals("26", Store.load("sitbs_sinsurperiodtype", 1011L).getString("startday"));

        card.getModel().setValue("endday", "26");
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals(List.of("起始日和截止日不能相同。"), card.getNotifications("message"));
        // The prefix message appears on entry, without a save, and is appended after the earlier
        // message.
        card.getModel().setValue("periodnumberprefix", "前");
        assertEquals(List.of("起始日和截止日不能相同。", "前缀不能包含中文。"), card.getNotifications("message"));
    }
}
