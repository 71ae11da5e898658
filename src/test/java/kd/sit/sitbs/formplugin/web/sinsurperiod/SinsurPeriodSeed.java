/*
 * Seeds the store for the period tests and opens the period list. seed clears the store and saves
 * two countries, the month and season frequencies, three period types, one December 2023 period
 * each for CN Monthly and SG Monthly, and a grant on period types. The save and grant it uses take
 * the record id or country as their second or last argument. chinaApp adds the sinsur_cn app bound
 * to China, so a test that needs that binding calls it before open("sinsur_cn").
 */
package kd.sit.sitbs.formplugin.web.sinsurperiod;

import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.date;
import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.grant;
import static kd.sit.sitbs.formplugin.web.period.PeriodSeed.save;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbs.business.socinsurance.period.constants.SocInsurancePeriodConstants;

/** Types 1010 (CN Monthly, preset), 1011 (CN Quarterly), 1020 (SG Monthly, preset); periods 3010, 3020. */
final class SinsurPeriodSeed {
    /**
     * The month frequency is saved under the period constants' id, so the monthly types point at
     * the frequency that constant names.
     */
    static final long MONTH = SocInsurancePeriodConstants.MONTH_FREQUENCY_ID;

    private SinsurPeriodSeed() {
    }

    static void seed() {
        Store.clear();
        save("bd_country", 1000001L, "name", "China");
        save("bd_country", 1000002L, "name", "Singapore");
        save("sitbs_calfrequency", MONTH, "type", "MONTH", "name", "Month");
        save("sitbs_calfrequency", 2L, "type", "SEASON", "name", "Season");
        // Each type spans days 1 to 31. Only the quarterly China type uses the season frequency
        // and is not preset.
        save("sitbs_sinsurperiodtype", 1010L, "name", "CN Monthly", "country", 1000001L, "issyspreset", true, "index", 1,
                "enable", "1", "calfrequency", MONTH, "startday", "1", "endday", "31");
        save("sitbs_sinsurperiodtype", 1011L, "name", "CN Quarterly", "country", 1000001L, "issyspreset", false, "index", 2,
                "enable", "1", "calfrequency", 2L, "startday", "1", "endday", "31");
        save("sitbs_sinsurperiodtype", 1020L, "name", "SG Monthly", "country", 1000002L, "issyspreset", true, "index", 3,
                "enable", "1", "calfrequency", MONTH, "startday", "1", "endday", "31");
        // Both periods cover December 2023 with refstatus 0, one under the China monthly type and
        // one under the Singapore monthly type.
        save("sitbs_sinsurperiod", 3010L, "name", "CN 2023-12", "periodtype", 1010L, "startdate", date("2023-12-01"),
                "enddate", date("2023-12-31"), "perioddate", date("2023-12-31"), "refstatus", "0");
        save("sitbs_sinsurperiod", 3020L, "name", "SG 2023-12", "periodtype", 1020L, "startdate", date("2023-12-01"),
                "enddate", date("2023-12-31"), "perioddate", date("2023-12-31"), "refstatus", "0");
        grant("sitbs_sinsurperiodtype", "47150e89000000ac", 0L);
    }

    /** A country app "sinsur_cn" working for China. */
    static void chinaApp() {
        save("bos_devportal_bizapp", 7001L, "number", "sinsur_cn");
        save("sitbs_sappcountryrel", 7101L, "app", Store.load("bos_devportal_bizapp", 7001L),
                "country", Store.load("bd_country", 1000001L), "enable", "1", "status", "C");
        // The relation list's cache is cleared through its toolbar after the binding is saved.
        Host.itemClick(Host.openList("sitbs_sappcountryrel"), "toolbar", "clearcache", null);
    }

    static ListView open(String app) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("sitbs_sinsurperiod");
        // Both the permission-check app and the app are set to the given id.
        p.setCheckRightAppId(app);
        p.setAppId(app);
        return (ListView) Host.open(p);
    }
}
