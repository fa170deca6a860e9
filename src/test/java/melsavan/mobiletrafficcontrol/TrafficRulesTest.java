/*
 * Checks TrafficControll's counting rules directly, without screens or the service. Each recount
 * sets the shadowed counter and builds a new TrafficControll, which reads its baseline and totals
 * from the preferences, then calls RecalculateTraffic, so only stored values carry from one
 * recount to the next. setDate moves the clock across a day, a Sunday and a month end to trigger
 * each rollover. Other tests check the limit alert, the unit switch, the text until reset, and
 * when counting starts.
 */
package melsavan.mobiletrafficcontrol;

import org.junit.Test;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: the recount and its rollovers, the limit, the units and the reset time. */
public class TrafficRulesTest extends AppTestBase {
    /**
     * This is a long for the byte asserts; recount casts it to int for the counter setter.
     */
    private static final long MB = 1024 * 1024;

    /** Recounts the way the service does each minute, with the phone's counter at counterMb. */
    private TrafficControll recount(int counterMb) {
        ShadowTrafficStats.setMobileRxBytes(counterMb * (int) MB);
        TrafficControll trafficControll = new TrafficControll(app);
        trafficControll.RecalculateTraffic();
        return trafficControll;
    }

    /**
     * Going from 10 to 30 MB adds 20 MB. When the counter drops to 5 MB, as after a reboot, the
     * recount adds nothing and takes 5 MB as the new baseline, so 8 MB then adds 3: 20 + 3 = 23.
     */
    @Test
    public void recountAddsTheCounterGrowthAndSkipsARebootsLowerCounter() throws Exception {
        setDate("2026-12-10 12:00:00");
        plan(2, 1000, 0).setStartCountingCalendar(2026, 11, 1);
        recount(10);
        TrafficControll trafficControll = recount(30);
        assertEquals(20 * MB, trafficControll.getUsedBytesFromNewDay());
        assertEquals(20 * MB, trafficControll.getUsedBytesByMonth());
        assertEquals(20 * MB, trafficControll.getUsedBytesFromPeriod());
        recount(5);
        trafficControll = recount(8);
        assertEquals(23 * MB, trafficControll.getUsedBytesFromNewDay());
        assertEquals(23 * MB, trafficControll.getUsedBytesFromPeriod());
    }

    @Test
    public void newDayRenewsTheDayAndADailyPeriod() throws Exception {
        setDate("2026-12-15 12:00:00");
        // This is a daily plan with 5 MB already used, so the growth from 10 to 30 MB makes 25 MB.
        plan(0, 100, 5);
        recount(10);
        assertEquals(25 * MB, recount(30).getUsedBytesFromPeriod());
        setDate("2026-12-16 12:00:00");
        // This rollover recount zeroes the day and the period and moves the start day to the 16th,
        // but it does not count the 10 MB since 30. The next recount adds that 10 MB, although the
        // counter is still 40: the day goes from 0 to 10 MB and the month from 20 to 30 MB.
        TrafficControll trafficControll = recount(40);
        assertEquals(0, trafficControll.getUsedBytesFromNewDay());
        assertEquals(0, trafficControll.getUsedBytesFromPeriod());
        assertEquals(20 * MB, trafficControll.getUsedBytesByMonth());
        assertEquals(16, new SettingFields(app).getStartCountingCalendar().get(Calendar.DAY_OF_MONTH));
        trafficControll = recount(40);
        assertEquals(10 * MB, trafficControll.getUsedBytesFromNewDay());
        assertEquals(30 * MB, trafficControll.getUsedBytesByMonth());
    }

    @Test
    public void firstOfTheMonthRenewsTheDayTheMonthAndAMonthlyPeriod() throws Exception {
        setDate("2026-12-31 12:00:00");
        plan(2, 1000, 0).setStartCountingCalendar(2026, 11, 1);
        recount(10);
        recount(30);
        setDate("2027-01-01 12:00:00");
        // The counter has not moved, yet on 1 January the day, the month and the monthly period
        // are all back to zero.
        TrafficControll trafficControll = recount(30);
        assertEquals(0, trafficControll.getUsedBytesFromNewDay());
        assertEquals(0, trafficControll.getUsedBytesByMonth());
        assertEquals(0, trafficControll.getUsedBytesFromPeriod());
    }

    @Test
    public void sundayRenewsAWeeklyPeriodOnce() throws Exception {
        setDate("2026-12-19 12:00:00");
        plan(1, 1000, 0).setStartCountingCalendar(2026, 11, 15);
        recount(10);
        recount(30);
        // 20 December 2026 is a Sunday, so the weekly total restarts while the month keeps its 20
        // MB. A second recount on the same day does not reset again, and 35 MB adds 5 MB.
        setDate("2026-12-20 12:00:00");
        TrafficControll trafficControll = recount(30);
        assertEquals(0, trafficControll.getUsedBytesFromMonthOrWeek());
        assertEquals(20 * MB, trafficControll.getUsedBytesByMonth());
        assertEquals(5 * MB, recount(35).getUsedBytesFromMonthOrWeek());
    }

    @Test
    public void limitAlertFiresOnceLessThanTheSetShareIsLeft() {
        SettingFields settingFields = plan(0, 100, 80);
        settingFields.setNotifyLimit(true);
        TrafficControll trafficControll = new TrafficControll(app);
        // 80 of 100 MB used leaves 20%. The alert needs the used share to exceed the set percent,
        // so 80 does not trigger it and 79 does.
        assertEquals(20, trafficControll.getLeftPercent());
        settingFields.setNotifyPercent(80);
        assertFalse(trafficControll.isNotifyLimit());
        settingFields.setNotifyPercent(79);
        assertTrue(trafficControll.isNotifyLimit());
        settingFields.setNotifyLimit(false);
        assertFalse(trafficControll.isNotifyLimit());
    }

    @Test
    public void trafficIsShownInMegabytesBelowOneGigabyte() {
        TrafficControll trafficControll = new TrafficControll(app);
        // Amounts below 1024 MB are shown in MB with two decimals; from 1024 MB on, they are shown
        // in GB, and the sign is kept.
        assertEquals("1.50 MB", trafficControll.getFormattedTraffic(3 * MB / 2));
        assertEquals("1023.00 MB", trafficControll.getFormattedTraffic(1023 * MB));
        assertEquals("1.00 GB", trafficControll.getFormattedTraffic(1024 * MB));
        assertEquals("-2.00 GB", trafficControll.getFormattedTraffic(-2048 * MB));
    }

    @Test
    public void resetIsTheEndOfTheDayOrTheNextWeekOrMonthFromTheStartDay() throws Exception {
        setDate("2026-12-20 12:00:00");
        SettingFields settingFields = plan(0, 100, 0);
        // A daily period counts down to the end of the day: at noon it shows 11 h, and at 23:29:30
        // it shows 30 min.
        assertEquals("11 h", new TrafficControll(app).getTextToReset());
        setDate("2026-12-20 23:29:30");
        assertEquals("30 min", new TrafficControll(app).getTextToReset());
        settingFields.setPeriod(1);
        settingFields.setStartCountingCalendar(2026, 11, 15);
        // A weekly period that started on Tuesday 15 December restarts on 22 December, a day and
        // about half an hour away, which shows as "1 d". A monthly period from 21 November
        // restarts on 21 December, about 30 min away.
        assertEquals("1 d", new TrafficControll(app).getTextToReset());
        settingFields.setPeriod(2);
        settingFields.setStartCountingCalendar(2026, 10, 21);
        assertEquals("30 min", new TrafficControll(app).getTextToReset());
    }

    @Test
    public void countingStartsOnceTheStartDayHasBegun() throws Exception {
        setDate("2026-12-10 12:00:00");
        SettingFields settingFields = plan(2, 1000, 0);
        settingFields.setStartCountingCalendar(2026, 11, 11);
        // A start day later than today (11 December, with today the 10th) means counting has not
        // started.
        assertFalse(new SettingFields(app).IsStartTrafficControll());
        settingFields.setStartCountingCalendar(2026, 11, 10);
        SettingFields restored = new SettingFields(app);
        assertTrue(restored.IsStartTrafficControll());
        assertEquals(10, restored.getStartCountingCalendar().get(Calendar.DAY_OF_MONTH));
        // The stored start is midnight of the start day.
        assertEquals(0, restored.getStartCountingCalendar().get(Calendar.HOUR_OF_DAY));
    }
}
