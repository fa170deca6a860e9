/*
 * Drives the app under Robolectric through each of its real entry points (the launcher intent,
 * service creation, system broadcasts, the widget manager and a notification tap) and checks what
 * the user or the system would see. The tests share the "mysettings" preferences, the shadowed
 * mobile byte counters and the clock from AppTestBase. Each test stores a plan with plan() and
 * setDate() before it launches anything, because screens and the service read those values when
 * they are created. Service tests create TrafficService several times and call awaitTimers after
 * each, so its Timer task has run and what it posted has reached the main looper before the
 * asserts. Two nested shadows stand in for a home screen that applies partial widget updates and
 * for the network statistics service.
 */
package melsavan.mobiletrafficcontrol;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import feedbackserver.FeedbackServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the app, run from its own start: the launcher, the service, the receivers, the widget. */
public class AppJobsTest extends AppTestBase {
    /**
     * This is an int, so products such as 185 * MB (193,986,560) stay int values, which is what
     * the byte counter setters are given.
     */
    private static final int MB = 1024 * 1024;

    private MainActivity launch() {
        // Going through the package's launch intent also checks that MainActivity is the entry
        // that the manifest exposes to the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // Every call builds a new activity and runs it through create, start and resume, so each
        // call counts as one more launch for the rate prompt.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** What the main screen shows, line by line. */
    static String screen(MainActivity main) {
        // WaveProgressView has no getters, so its private current and text fields are read by
        // reflection; the result is only printed, for a person reading the test output.
        return "wave: " + ReflectionHelpers.getField(main.waveProgressView, "current") + "% left, "
                + ReflectionHelpers.getField(main.waveProgressView, "text") + "\n"
                + text(main.waveProgressbarTextView) + "\ntoday: " + text(main.todayTV) + "\n"
                + text(main.monthWeekTextTV) + ": " + text(main.monthOrWeekTV) + "\nreset in: " + text(main.resetTV);
    }

    @Test
    public void mainScreenShowsThePlanAndStartsTheService() throws Exception {
        MainActivity main = launch();
        System.out.println("Main screen, not configured:\n" + screen(main));
        assertEquals(app.getString(R.string.select_options), text(main.waveProgressbarTextView));
        assertEquals("-", text(main.todayTV));
        assertEquals("-", text(main.monthOrWeekTV));
        assertEquals("-", text(main.resetTV));
        // Creating the main screen starts TrafficService.
        assertEquals(TrafficService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(ShadowLog.getLogsForTag("AdView").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("MainActivity {type=screenview}"));

        setDate("2026-12-10 12:00:00");
        // Period 2 is the monthly plan, which starts on 1 December (Calendar months count from 0).
        // Of 1000 MB, 250 MB are used, so 750 MB and 75% are left. From 10 December at noon, the
        // next start on 1 January is 21.5 days away, and the screen shows it as "21 d".
        plan(2, 1000, 250).setStartCountingCalendar(2026, 11, 1);
        main = launch();
        System.out.println("Main screen, 1000 MB a month, 250 MB used:\n" + screen(main));
        assertEquals(75, (int) ReflectionHelpers.getField(main.waveProgressView, "current"));
        assertEquals("750.00 MB", ReflectionHelpers.getField(main.waveProgressView, "text"));
        assertEquals("Left for the month", text(main.waveProgressbarTextView));
        // Nothing has been recounted today and the counter is still at 0, so today's total is
        // zero.
        assertEquals("0.00 MB", text(main.todayTV));
        assertEquals(app.getString(R.string.during_the_month), text(main.monthWeekTextTV));
        assertEquals("250.00 MB", text(main.monthOrWeekTV));
        assertEquals("21 d", text(main.resetTV));

        ShadowTrafficStats.setMobileRxBytes(5 * MB);
        // Creating the screen stored the counter (0) as the baseline. Clicking the wave recounts,
        // adds the 5 MB of growth, and lowers what is left from 750 to 745 MB.
        main.waveProgressView.performClick();
        assertEquals("745.00 MB", ReflectionHelpers.getField(main.waveProgressView, "text"));
        main.settingsImageView.performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.backButton.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratePromptComesOnTheThirdLaunchAndRateStopsIt() {
        launch();
        launch();
        // The first two launches show no prompt.
        assertNull(ShadowDialog.getLatestDialog());
        launch();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the positive button opens the app's store page. The click's work is posted, so
        // the looper is idled before checking.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=melsavan.mobiletrafficcontrol",
                shadowOf(app).getNextStartedActivity().getDataString());
        // -1 is stored as the next launch at which to prompt, and no launch count reaches it, so
        // the prompt stops.
        assertEquals(-1, prefs().getInt(MainActivity.APP_PREFERENCE_NEXT_RATE_SHOW, 0));
    }

    @Test
    public void ratePromptLaterAndCancelDeferItByFiveLaunches() {
        for (int launch = 1; launch <= 3; launch++) {
            launch();
        }
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The prompt came at launch 3, so deferring it stores 3 + 5 = 8 as the next launch that
        // shows it.
        assertEquals(8, prefs().getInt(MainActivity.APP_PREFERENCE_NEXT_RATE_SHOW, 0));
        assertEquals(SendFeedbackkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (int launch = 4; launch <= 8; launch++) {
            launch();
        }
        // Cancelling the dialog, as the back key would, defers the prompt in the same way: it
        // comes at launch 8, so 8 + 5 = 13 is stored.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertEquals(13, prefs().getInt(MainActivity.APP_PREFERENCE_NEXT_RATE_SHOW, 0));
    }

    private SharedPreferences prefs() {
        // This is the preference file the app keeps its counters and settings in, so tests can
        // read what the app stored.
        return app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsSaveEachChangeAndRejectBadNumbers() throws Exception {
        setDate("2026-12-10 12:00:00");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(0, new SettingFields(app).getPeriod());

        // Selecting spinner index 2 (monthly) opens a date picker for the start day and shows a
        // toast asking for it.
        settings.period_spinner.setSelection(2);
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.select_day), ShadowToast.getTextOfLatestToast());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The picker allows one month either side of today (10 December) and ends each bound at
        // 23:59.
        assertEquals("2027-01-10 23:59", format.format(picker.getDatePicker().getMaxDate()));
        assertEquals("2026-11-10 23:59", format.format(picker.getDatePicker().getMinDate()));
        // Picking 5 December saves the monthly period and its start day together when OK is
        // pressed.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, new SettingFields(app).getPeriod());
        assertEquals(5, new SettingFields(app).getStartCountingCalendar().get(java.util.Calendar.DAY_OF_MONTH));

        // Only whole numbers are accepted. "1.5" is refused with a toast and nothing is stored, so
        // the limit stays 0.
        assertEquals(app.getString(R.string.insert_MB_quantity), enter(settings.mb_value_tv, "1.5"));
        assertEquals(0, new SettingFields(app).getMbValue());
        enter(settings.mb_value_tv, "500");
        assertEquals("Traffic limit, MB: 500", text(settings.mb_value_tv));
        // A negative amount gets its own toast, and an empty field gets the generic one; neither
        // is stored.
        assertEquals(app.getString(R.string.set_used_mb), enter(settings.mb_used_tv, "-5"));
        assertEquals(app.getString(R.string.insert_MB_quantity), enter(settings.mb_used_tv, ""));
        enter(settings.mb_used_tv, "40");
        assertEquals(40, new SettingFields(app).getMbUsed());

        // The percentage controls stay disabled until the limit switch is turned on.
        assertFalse(settings.percents_seek_bar.isEnabled());
        settings.limit_switch.performClick();
        assertTrue(settings.percents_seek_bar.isEnabled());
        assertTrue(settings.limit_percent_tv.isEnabled());
        settings.percents_seek_bar.setProgress(80);
        // The label shows the share and its size: 80% of the 500 MB limit is 400.0 MB.
        assertEquals("Notify when used: 80% (400.0 MB)", text(settings.limit_percent_tv));
        settings.switch_mobile_internet.performClick();
        SettingFields saved = new SettingFields(app);
        assertTrue(saved.getNotifyLimit());
        assertEquals(80, saved.getNotifyPercent());
        assertTrue(saved.getShutOffMobInternet());
        // With a period, a start day on or before today, and a limit stored, counting counts as
        // started.
        assertTrue(saved.IsStartTrafficControll());

        settings.back_button.performClick();
        assertTrue(settings.isFinishing());
    }

    /** Types text into a settings dialog and presses OK; returns the toast it gave, if any. */
    private String enter(TextView field, String text) {
        // Clearing the toasts first means the returned text comes only from this entry, and it is
        // null when the entry was accepted quietly.
        ShadowToast.reset();
        field.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.user_mb_quantity_edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackReachesTheServerThenThanks() throws Exception {
        Path received = Files.createTempFile("feedback", ".txt");
        // The server listens on the port named by the http.proxyPort system property. The app's
        // request goes out through the JVM's HTTP proxy setting and so reaches this server, which
        // writes what it received to the temp file.
        HttpServer server = FeedbackServer.start(Integer.getInteger("http.proxyPort"), received);
        try {
            SendFeedbackkActivity feedback = Robolectric.buildActivity(SendFeedbackkActivity.class).setup().get();
            feedback.feedback_text.setText("Fast & clear = good");
            feedback.send_feedback_send_tv.performClick();
            // The screen closes as soon as Send is pressed, before the server has answered.
            assertTrue(feedback.isFinishing());
            // The send completes in the background, so the test waits up to 250 × 20 ms = 5 s for
            // the thank-you toast, idling the main looper so the toast that was posted can appear.
            for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(20);
                shadowOf(getMainLooper()).idle();
            }
            // The message must arrive unchanged, including & and =, which have a special meaning
            // in form-encoded text.
            assertEquals("TRAFFICITY\t11\tFast & clear = good\n", new String(Files.readAllBytes(received), StandardCharsets.UTF_8));
            assertEquals(app.getString(R.string.thanksForfeedback), ShadowToast.getTextOfLatestToast());
            // Sending feedback also stores -1, so the rate prompt does not come back.
            assertEquals(-1, prefs().getInt(MainActivity.APP_PREFERENCE_NEXT_RATE_SHOW, 0));
        } finally {
            // Stopping the server in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void serviceCountsAlertsOncePerPeriodAndOffersToTurnDataOff() throws Exception {
        setDate("2026-12-15 12:00:00");
        // This is a daily 100 MB plan with nothing used. The alert is set at 70% used, and
        // shut-off is on.
        SettingFields settingFields = plan(0, 100, 0);
        settingFields.setNotifyLimit(true);
        settingFields.setNotifyPercent(70);
        settingFields.setShutOffMobInternet(true);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        // The phone reports mobile data as enabled on the default data subscription.
        shadowOf(telephony).setDataEnabled(true);
        ShadowTrafficStats.setMobileRxBytes(10 * MB);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(MobileTrafficWidget.class, R.layout.mobile_traffic_widget);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first service stores the 10 MB counter as its baseline. The second, at 90 MB, counts
        // 80 MB used, which leaves 20 MB. That is 80% used, above the 70% set, so the alert fires.
        Robolectric.buildService(TrafficService.class).create();
        awaitTimers();
        ShadowTrafficStats.setMobileRxBytes(90 * MB);
        Robolectric.buildService(TrafficService.class).create();
        awaitTimers();
        assertEquals("Left\n20.00 MB", text((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_textView)));
        Notification alert = shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.traffic_limit), shadowOf(alert).getContentTitle());
        // Because shut-off is on, this recount also opens the screen that sends the user to the
        // data settings.
        assertEquals(DisableMobileData.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        notifications.cancelAll();
        ShadowTrafficStats.setMobileRxBytes(95 * MB);
        Robolectric.buildService(TrafficService.class).create();
        awaitTimers();
        // 95 MB on the counter is 85 MB used in the same period, yet no new notification is
        // posted: the alert fires once per period.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        setDate("2026-12-16 12:00:00");
        Robolectric.buildService(TrafficService.class).create();
        awaitTimers();
        // On the next day the daily period starts again. The counter has not moved, so 100 MB is
        // left. At 185 MB, 90 MB are used in the new period, and the alert fires again.
        assertEquals("Left\n100.00 MB", text((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_textView)));
        ShadowTrafficStats.setMobileRxBytes(185 * MB);
        Robolectric.buildService(TrafficService.class).create();
        awaitTimers();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void notificationTapOpensMainScreenAndShowsTheInterstitial() throws Exception {
        TrafficService service = Robolectric.buildService(TrafficService.class).create().get();
        // sendNotify posts the notification under NOTIFICATION_ID, and its content intent opens
        // MainActivity.
        service.sendNotify(app.getString(R.string.low_level_of_traffic));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification alert = shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_ID);

        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        // Opening the screen with the tap's saved intent is the path a real tap takes, and this
        // clears the notification.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The interstitial appears after a delay. The test waits up to 150 × 20 ms = 3 s for its
        // log line, then requires exactly one.
        for (int i = 0; i < 150 && ShadowLog.getLogsForTag("InterstitialAd").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void closedScreenAndStoppedServiceLeaveNoTimerOrReceiver() throws Exception {
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // Opened as from a notification, the screen also runs the tap's path before it is
        // destroyed.
        Intent tap = new Intent(app, MainActivity.class).putExtra(MainActivity.FROM_NOTIFICATION, MainActivity.NOTIFICATION_ID);
        Robolectric.buildActivity(MainActivity.class, tap).setup().destroy();
        Robolectric.buildService(TrafficService.class).create().destroy();
        // Every receiver that the screen and the service registered must be unregistered on
        // destroy.
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        for (Thread timer : timerThreads()) {
            // Each Timer is given 5 s to end its thread after destroy; any thread still alive
            // fails the next assert.
            timer.join(5000);
        }
        assertTrue(timerThreads().isEmpty());
    }

    @Test
    public void disableMobileDataOpensTheDataSettingsOrCloses() {
        DisableMobileData screen = Robolectric.buildActivity(DisableMobileData.class).setup().get();
        screen.findViewById(R.id.disable_mobile_data_button).performClick();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(DisableMobileData.class).setup().get();
        screen.findViewById(R.id.disable_mobile_data_close_button).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A home screen that applies a partial update to the widget it shows. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // A partial update is applied with reapply onto the view that the shadow already holds
            // for that id, so changes made only by partial updates show up in getViewFor.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    @Test
    @Config(shadows = ShadowHomeScreen.class)
    public void widgetShowsWhatIsLeftAndOpensTheMainScreen() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Like a phone's home screen, each full update builds the widget anew.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        View widget = widgets.getViewFor(widgets.createWidget(MobileTrafficWidget.class, R.layout.mobile_traffic_widget));
        // With no plan stored, the widget shows 0 MB left.
        assertEquals("Left\n0.00 MB", text((TextView) widget.findViewById(R.id.widget_textView)));

        plan(2, 1000, 250).setStartCountingCalendar(2026, 0, 1);
        // The first widget was drawn before the plan existed, so a second one is created to show
        // it.
        widget = widgets.getViewFor(widgets.createWidget(MobileTrafficWidget.class, R.layout.mobile_traffic_widget));

        CharSequence text = ((TextView) widget.findViewById(R.id.widget_textView)).getText();
        assertEquals("Left\n750.00 MB", text.toString());
        // A single size span runs from the start of the amount to the end of the text, so only
        // "750.00 MB" is drawn at a different size from "Left".
        AbsoluteSizeSpan[] spans = ((Spanned) text).getSpans(0, text.length(), AbsoluteSizeSpan.class);
        assertEquals(1, spans.length);
        assertEquals("750.00 MB", text.subSequence(((Spanned) text).getSpanStart(spans[0]), text.length()).toString());
        // The bar shows the share left: 750 of 1000 MB is 75.
        assertEquals(75, ((ProgressBar) widget.findViewById(R.id.widget_progressBar)).getProgress());

        // A tap on the widget's root layout opens the main screen.
        widget.findViewById(R.id.widget_relative_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceAndShutdownZeroesTheBaseline() {
        plan(0, 100, 0);
        ShadowTrafficStats.setMobileRxBytes(10 * MB);
        new TrafficControll(app);
        // Constructing TrafficControll stores the current counter as the baseline for the next
        // recount.
        assertEquals(10 * MB, prefs().getLong(TrafficControll.APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES, -1));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(TrafficService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(getMainLooper()).idle();
        // With a zero baseline, the first recount after the phone starts again counts the new
        // counter from zero.
        assertEquals(0, prefs().getLong(TrafficControll.APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES, -1));
    }

    /** Robolectric's phone has no network statistics service: this one answers from BYTES_SINCE. */
    @Implements(NetworkStatsManager.class)
    public static class ShadowNetworkStatsManager {
        /**
         * This maps each query start time, in epoch ms, to the received bytes to report for it.
         */
        static final Map<Long, Long> BYTES_SINCE = new HashMap<>();

        @Implementation
        protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long startTime, long endTime) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // It answers only mobile queries that end within about a second of now. Any other
            // query gets an empty bucket.
            if (networkType == ConnectivityManager.TYPE_MOBILE && endTime >= System.currentTimeMillis() - 1000) {
                ReflectionHelpers.setField(bucket, "mRxBytes", BYTES_SINCE.get(startTime));
                // Sent bytes are always 1, so every total the app reads is the mapped value + 1.
                ReflectionHelpers.setField(bucket, "mTxBytes", 1L);
            }
            return bucket;
        }
    }

    @Test
    @Config(shadows = ShadowNetworkStatsManager.class)
    public void systemStatisticsGiveTheDaysMonthsAndPeriodsMobileBytes() throws Exception {
        setDate("2026-12-20 12:00:00");
        plan(2, 1000, 0).setStartCountingCalendar(2026, 11, 5);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        // This installs the shadowed manager as the context's network statistics service.
        context.setSystemService(Context.NETWORK_STATS_SERVICE, Shadow.newInstanceOf(NetworkStatsManager.class));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The keys are local midnights. A query counts only when its start matches one of them
        // exactly.
        ShadowNetworkStatsManager.BYTES_SINCE.put(day.parse("2026-12-20").getTime(), 5L);
        ShadowNetworkStatsManager.BYTES_SINCE.put(day.parse("2026-12-01").getTime(), 50L);
        ShadowNetworkStatsManager.BYTES_SINCE.put(day.parse("2026-12-05").getTime(), 30L);

        TrafficControll trafficControll = new TrafficControll(app);
        // The day starts at midnight on 20 December: 5 + 1 = 6. The month starts on 1 December: 50
        // + 1 = 51. The period starts on 5 December: 30 + 1 = 31.
        assertEquals(6, trafficControll.getUsedBytesFromNewDayAPI23());
        assertEquals(51, trafficControll.getUsedBytesByMonthAPI23());
        assertEquals(31, trafficControll.getUsedBytesFromPeriodAPI23());
    }
}
