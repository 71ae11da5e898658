/*
 * Checks the batch generation dialog opened from the period list for the monthly type 1010. With
 * both grants in place it creates consecutive calendar-month periods, closes and reports the
 * count. Without a grant, with a grant for another country, or with a row count outside 1 to 24,
 * it creates nothing.
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.date;
import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.grant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class SocInsurancePeriodGeneratePluginTest {
    private ListView list;
    private FormView form;

    @BeforeEach
    void setUp() {
        SinsurPeriodSeed.seed();
        list = SinsurPeriodSeed.open("sitbs");
        list.invokeOperation("batchgenerate");
        form = list.getChildren().get(0);
        form.getModel().setValue("rowcount", 2);
        form.getModel().setValue("startdate", date("2024-01-01"));
    }

    /**
     * Lists periods of type 1010 other than the seeded 3010 as "MM-dd" start date and period date,
     * so only periods created by the dialog appear.
     */
    private static List<String> generated() {
        return Store.query("sitbs_sinsurperiod", new QFilter("periodtype.id", "=", 1010L), new QFilter("id", "!=", 3010L))
                .stream().map(r -> new SimpleDateFormat("MM-dd").format(r.getDate("startdate")) + "/"
                        + new SimpleDateFormat("MM-dd").format(r.getDate("perioddate"))).collect(Collectors.toList());
    }

    @Test
    void generatesMonthlyPeriodsWithRights() {
        grant("sitbs_sinsurperiod", "47156aff000000ac", 0L);
        grant("sitbs_sinsurperiod", "47150e89000000ac", 0L);
        form.invokeOperation("batchgenerate");
        // Two rows from 1 Jan 2024 give January and February; each period date is the month's last
        // day, and February ends on the 29th in 2024.
        assertEquals(List.of("01-01/01-31", "02-01/02-29"), generated());
        assertTrue(form.isClosed());
        assertEquals(2, list.getChildren().get(1).getModel().getDataEntity().getInt("successcount"));
    }

    @Test
    void refusesWithoutRightsCountryOrRows() {
        form.invokeOperation("batchgenerate");
        assertEquals(List.of("无新增社保期间的权限。"), form.getNotifications("tip"));
        grant("sitbs_sinsurperiod", "47156aff000000ac", 0L);
        // A grant scoped to 1000002 instead of 0 does not cover China, the country of type 1010,
        // so this run ends with the data permission error.
        grant("sitbs_sinsurperiod", "47150e89000000ac", 1000002L);
        form.invokeOperation("batchgenerate");
        grant("sitbs_sinsurperiod", "47150e89000000ac", 0L);
        // Zero lies outside the allowed 1 to 24 rows, so the required-field error follows even
        // with both grants scoped to 0.
        form.getModel().setValue("rowcount", 0);
        form.invokeOperation("batchgenerate");
        assertEquals(List.of("无国家/地区“China”的数据权限，请联系管理员。", "请按要求填写必录项（生成行数1-24，开始日期）。"),
                form.getNotifications("error"));
        assertEquals(List.of(), generated());
    }
}
