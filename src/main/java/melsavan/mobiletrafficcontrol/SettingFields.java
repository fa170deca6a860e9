/*
 * Holds the app's traffic settings in static fields backed by the private SharedPreferences file
 * mysettings. Each constructor reloads every static field from that file, so all instances read
 * the same values, and each setter updates its static field and writes its key with apply, which
 * persists asynchronously. The start day is kept as a year:month:day string and rebuilt into a
 * Calendar at midnight. isStartTrafficControll is derived from period, limit and start day only
 * when an instance is constructed.
 */
package melsavan.mobiletrafficcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class SettingFields {
    /**
     * Stored data is read back by these file and key names; renaming one makes its saved value
     * unreachable.
     */
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_PERIOD = "period";
    public static final String APP_PREFERENCES_MB_VALUE = "mb_value";
    public static final String APP_PREFERENCE_MB_USED = "mb_used";
    public static final String APP_PREFERENCES_NOTIFY_LIMIT = "notify_limit";
    public static final String APP_PREFERENCES_NOTIFY_PERCENT = "notify_percent";
    public static final String APP_PREFERENCES_SHUT_OFF_MOB_INTERNET = "shut_off_mob_internet";
    public static final String APP_PREFERENCES_SHOW_NOTIFY_IN_CURRENT_PERIOD = "show_notify_in_current_period";
    public static final String APP_PREFERENCE_START_COUNTING_CALENDAR = "start_counting_calendar";

    SharedPreferences sharedPreferences;

    public int getPeriod() {
        return period;
    }

    public long getMbValue() {
        return mbValue;
    }

    public long getMbUsed() {
        return mbUsed;
    }

    public boolean getNotifyLimit() {
        return notifyLimit;
    }

    public int getNotifyPercent() {
        return notifyPercent;
    }

    public boolean getShutOffMobInternet() {
        return shutOffMobInternet;
    }

    /**
     * Returns the shared Calendar itself, or null when no start day is stored; a caller that
     * changes it changes the value every instance sees.
     */
    public Calendar getStartCountingCalendar() {
        return startCountingCalendar;
    }

    /**
     * Fixed when the newest instance was built; none of the setters update it.
     */
    public boolean IsStartTrafficControll() {
        return isStartTrafficControll;
    }

    public boolean getShowNotifyInCurrentPeriod() {
        return isShowNotifyInPeriod;
    }

    Context context;

    public SettingFields(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Defaults when a key is absent: period -1 meaning none chosen, limit 0, used 0, percent
        // 70, and both switches and the shown-in-period flag off.
        period = sharedPreferences.getInt(APP_PREFERENCES_PERIOD, -1);
        mbValue = sharedPreferences.getLong(APP_PREFERENCES_MB_VALUE, 0);
        mbUsed = sharedPreferences.getLong(APP_PREFERENCE_MB_USED, 0);
        notifyLimit = sharedPreferences.getBoolean(APP_PREFERENCES_NOTIFY_LIMIT, false);
        notifyPercent = sharedPreferences.getInt(APP_PREFERENCES_NOTIFY_PERCENT, 70);
        shutOffMobInternet = sharedPreferences.getBoolean(APP_PREFERENCES_SHUT_OFF_MOB_INTERNET, false);
        isShowNotifyInPeriod = sharedPreferences.getBoolean(APP_PREFERENCES_SHOW_NOTIFY_IN_CURRENT_PERIOD, false);

        // Split on ':' into year, zero-based month and day; setStartCountingCalendar then rebuilds
        // the Calendar and writes the same string back.
        String startCountingCalendarInString = sharedPreferences.getString(APP_PREFERENCE_START_COUNTING_CALENDAR, null);
        if (startCountingCalendarInString != null) {
            String[] datePeriod = startCountingCalendarInString.split(":");
            setStartCountingCalendar(Integer.parseInt(datePeriod[0]), Integer.parseInt(datePeriod[1]), Integer.parseInt(datePeriod[2]));
        } else
            startCountingCalendar = null;

        // Traffic control starts only when a period is chosen, a limit is nonzero, and the start
        // day is unset or its midnight has already passed. A future start keeps it off. Each new
        // instance sets the flag again from the stored settings.
        isStartTrafficControll = period != -1 && mbValue != 0 && (startCountingCalendar==null || startCountingCalendar.getTimeInMillis()<Calendar.getInstance().getTimeInMillis());

    }

    /**
     * Static, so shared by every instance in the process; a value set through one instance is
     * visible through another at once, even before apply reaches the file.
     */
    private static int period = -1;
    private static long mbValue = 0;
    private static long mbUsed = 0;
    private static boolean notifyLimit = false; //enable/disable, when was used limit
    private static int notifyPercent = 70; //70%
    private static boolean shutOffMobInternet = false; //stop mobile internet when, traffic was ended
    private static boolean isShowNotifyInPeriod;
    private static Calendar startCountingCalendar = null;
    private static boolean isStartTrafficControll = false;

    /**
     * Every setter follows this pattern: assign the static field, then write the same key with
     * apply, which returns before the write is on disk.
     */
    public void setPeriod(int period_position) {
        this.period = period_position;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_PREFERENCES_PERIOD, period_position);
        editor.apply();
    }

    public void setMbValue(Long mb_value) {
        this.mbValue = mb_value;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(APP_PREFERENCES_MB_VALUE, mb_value);
        editor.apply();
    }

    public void setMbUsed(long mbUsed) {
        this.mbUsed = mbUsed;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(APP_PREFERENCE_MB_USED, mbUsed);
        editor.apply();
    }

    public void setNotifyLimit(boolean notifyLimit) {
        this.notifyLimit = notifyLimit;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(APP_PREFERENCES_NOTIFY_LIMIT, notifyLimit);
        editor.apply();
    }

    public void setNotifyPercent(int notifyPercent) {
        this.notifyPercent = notifyPercent;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_PREFERENCES_NOTIFY_PERCENT, notifyPercent);
        editor.apply();
    }

    public void setShutOffMobInternet(boolean shutOffMobInternet) {
        this.shutOffMobInternet = shutOffMobInternet;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(APP_PREFERENCES_SHUT_OFF_MOB_INTERNET, shutOffMobInternet);
        editor.apply();
    }

    public void setIsShowNotifyInPeriod(boolean isShowNotifyInPeriod) {
        this.isShowNotifyInPeriod = isShowNotifyInPeriod;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(APP_PREFERENCES_SHOW_NOTIFY_IN_CURRENT_PERIOD, isShowNotifyInPeriod);
        editor.apply();
    }

    /**
     * Builds the start day at 00:00:00 of the given date; month is zero-based as Calendar uses, so
     * (y, 0, 15) means the 15th of January of year y and is stored as y:0:15.
     */
    public void setStartCountingCalendar(int year, int month, int day) {
        this.startCountingCalendar = Calendar.getInstance();
        this.startCountingCalendar.set(Calendar.YEAR, year);
        this.startCountingCalendar.set(Calendar.MONTH, month);
        this.startCountingCalendar.set(Calendar.DAY_OF_MONTH, day);
        this.startCountingCalendar.set(Calendar.HOUR_OF_DAY, 0);
        this.startCountingCalendar.set(Calendar.MINUTE, 0);
        this.startCountingCalendar.set(Calendar.SECOND, 0);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This format must match the split in the constructor that reads it back.
        editor.putString(APP_PREFERENCE_START_COUNTING_CALENDAR, "" + year + ":" + month + ":" + day);
        editor.apply();
    }
}
