/*
 * Exercises the tax period card against the rows that PeriodSeed.taxPeriods seeds before each
 * test. One test creates a period through the list's new operation. A one-month range saves
 * directly. A range running into the next month first fails and opens a confirm child, and
 * accepting it saves the period. An end before the start is refused. The other test checks that a
 * period referenced by a tax calculation result opens read-only, while an unreferenced one stays
 * editable.
 */
package kd.sit.sitbs.formplugin.web.period;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.date;
import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class TaxPeriodEditTest {

    @BeforeEach
    void setUp() {
        PeriodSeed.taxPeriods();
    }

    @Test
    void createsPeriodOfTheNodeTypeAndConfirmsOddMonths() {
        ListView list = TaxPeriodTreeListPluginTest.open("sitbs");
        list.invokeOperation("new");
        FormView card = list.getChildren().get(0);
        assertFalse(card.isVisible("btnclose"));
        card.getModel().setValue("name", "P3");
        card.getModel().setValue("startdate", date("2024-01-01"));
        card.getModel().setValue("enddate", date("2024-01-31"));
        // perioddate takes the end date here, so setting the end to 2024-01-31 sets the period
        // date to 2024-01-31.
        assertEquals(date("2024-01-31"), card.getModel().getValue("perioddate"));
        assertTrue(card.invokeOperation("save").isSuccess());

        card.getModel().setValue("enddate", date("2024-02-10"));
        // The range 2024-01-01 to 2024-02-10 runs past one month, so save stops and opens a
        // confirm child listing that range.
        assertFalse(card.invokeOperation("save").isSuccess());
        FormView confirm = card.getChildren().get(0);
        assertEquals(List.of("期间开始日期-期间结束日期：2024-01-01-2024-02-10"), confirm.getFormShowParameter().getCustomParam("details"));
        // Returning TRUE and closing the confirm completes the save, as the stored end date of P3
        // then shows.
        confirm.returnDataToParent(Boolean.TRUE);
        confirm.close();
        assertEquals(date("2024-02-10"), Store.query("sitbs_taxperiod", new QFilter("name", "=", "P3")).get(0).getDate("enddate"));

        card.getModel().setValue("enddate", date("2023-12-31"));
        // An end of 2023-12-31 before the start of 2024-01-01 is refused with an error and no
        // confirm.
        assertFalse(card.invokeOperation("save").isSuccess());
        assertEquals(List.of("期间结束日期须晚于期间开始日期。"), card.getNotifications("error"));
    }

    @Test
    void referencedPeriodIsReadOnly() {
        // The calculation result pointing at 2001 makes the card show refstatus 1. Period 2002 has
        // no such row and keeps name editable.
        save("sitbs_taxcalresult", 9001L, "period", Store.load("sitbs_taxperiod", 2001L));
        FormView card = Host.openEdit("sitbs_taxperiod", 2001L);
        assertEquals("1", card.getModel().getValue("refstatus"));
        assertFalse(card.isEnabled("name") || card.isEnabled("periodrange") || card.isVisible("btnsave"));
        assertTrue(card.isVisible("btnclose"));
        assertTrue(Host.openEdit("sitbs_taxperiod", 2002L).isEnabled("name"));
    }
}
