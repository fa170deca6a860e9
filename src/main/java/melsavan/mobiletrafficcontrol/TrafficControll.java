package melsavan.mobiletrafficcontrol;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Keeps running byte totals in SharedPreferences by adding deltas of the device-wide mobile
 * counters, plus period, month and day resets and limit checks. The counter baseline is stored
 * because TrafficStats counts from boot, not from any period start.
 */
public class TrafficControll {
    //Основные поля SharedPreferences для контроля трафика
    public static final String APP_PREFERENCES_USED_BYTES_FROM_MONTH_START="used_bytes_from_month_start";//Трафик потраченный с начала месяца
    public static final String APP_PREFERENCES_USED_BYTES_FROM_PERIOD_START ="used_bytes_from_period";//Трафик потраченный с начала отслеживаемого периода
    public static final String APP_PREFERENCES_USED_BYTES_FROM_NEW_DAY ="used_bytes_from_new_day";//Трафик потраченный с начала нового дня
    public static final String APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES="last_calculate_rx_tx_bytes";//Количество байт для вычисления дельт трафика, подсчитанное в последний раз
    public static final String APP_PREFERENCES_LAST_CALCULATE_CALENDAR="last-calculate_calendar";//Дата последнего вычисления трафика

    private static final double BYTES_IN_MB=1024*1024;
    /**
     * Read even when tracking is off, so the totals then read as zero; they are set up only once
     * tracking is on.
     */
    SharedPreferences sharedPreferences;
    Context context;
    SettingFields settingFields;

    public TrafficControll(Context context){
        this.context=context;
        settingFields=new SettingFields(context);
        sharedPreferences=context.getSharedPreferences("mysettings",Context.MODE_PRIVATE);
        if(!settingFields.IsStartTrafficControll())
            return;
        // The calendar key is the marker for first use. Once written, the RecalculateTraffic path
        // always finds a stored date.
        if(!sharedPreferences.contains(APP_PREFERENCES_LAST_CALCULATE_CALENDAR)){//если настройки sharedpereferences не были никогда проиндицилизированы(например при первом использовании),то устанавливаем начальные настройки трафика
            setTrafficOnCreate();
        }
    }


    private long getCurrentRxTxTraffic(){
        return TrafficStats.getMobileTxBytes()+TrafficStats.getMobileRxBytes();
    }
    private long getBytesFromNewDay(){
        return sharedPreferences.getLong(APP_PREFERENCES_USED_BYTES_FROM_NEW_DAY,0);
    }
    private long getBytesFromMonthStart(){
        return sharedPreferences.getLong(APP_PREFERENCES_USED_BYTES_FROM_MONTH_START,0);
    }
    private long getBytesFromPeriodStart(){
        return sharedPreferences.getLong(APP_PREFERENCES_USED_BYTES_FROM_PERIOD_START,0);
    }
    private long getLastRecalculateRxTxbytes(){
        // A missing baseline defaults to the current counter, so the first delta is zero rather
        // than everything since boot.
        return sharedPreferences.getLong(APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES,getCurrentRxTxTraffic());//по умолчанию берется текущее значение
    }
    private Calendar getLastRecalculateCalendar() {//Получение последней даты пересчета наченных байт
        // Stored as year:month:day with the zero-based Calendar.MONTH, and read back with
        // set(MONTH), so both sides agree. Time-of-day fields keep the current time.
        String calendarInfo=sharedPreferences.getString(APP_PREFERENCES_LAST_CALCULATE_CALENDAR,null);
        if(calendarInfo!=null) {
            String[] dateStr = calendarInfo.split(":");
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.set(Calendar.YEAR, Integer.parseInt(dateStr[0]));
            tempCalendar.set(Calendar.MONTH, Integer.parseInt(dateStr[1]));
            tempCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStr[2]));
            return tempCalendar;
        }
        else
            return null;
    }
    public void updateLastRecalculateCalendar(){//Установка  данных о последних изменениях
        Calendar dateCalendar=Calendar.getInstance();
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(APP_PREFERENCES_LAST_CALCULATE_CALENDAR,dateCalendar.get(Calendar.YEAR)+":"+dateCalendar.get(Calendar.MONTH)+":"+dateCalendar.get(Calendar.DAY_OF_MONTH));
        editor.apply();
    }
    public String getTextToReset(){//Подсчет времени до сброса пакета трафика
        Calendar currentCalendar=Calendar.getInstance();
        try {
            long timeInMillisToReset = 0;
            if (settingFields.getPeriod() == 0) {//для суточного отслеживания
                Calendar endOfDay = Calendar.getInstance();
                endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                endOfDay.set(Calendar.MINUTE, 59);
                endOfDay.set(Calendar.SECOND, 59);
                timeInMillisToReset = endOfDay.getTimeInMillis() - currentCalendar.getTimeInMillis();//получаем разницу в мс между сейчас и сброса

            } else {//для недельного и месячного отслеживания
                Calendar resetCalendar = settingFields.getStartCountingCalendar();
                resetCalendar.set(Calendar.HOUR_OF_DAY, 0);
                resetCalendar.set(Calendar.MINUTE, 0);
                resetCalendar.set(Calendar.SECOND, 0);
                if (settingFields.getPeriod() == 1) {//если период недельный,то каждая неделя насчитывает от выбранного дня недели
                    timeInMillisToReset = resetCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();//получаем разницу в мс между сейчас и сброса
                    // The stored start can lie weeks in the past, so it is stepped forward whole
                    // weeks until it lies ahead of now.
                    while (timeInMillisToReset <= 0) {//сдвигаем дату сброса на неделю, пока она не окажется в будущем
                        resetCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                        timeInMillisToReset = resetCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();//получаем разницу в мс между сейчас и сброса
                    }
                }
                if(settingFields.getPeriod() == 2) {//если период меясячный, от делаем то же самое
                    timeInMillisToReset = resetCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();//получаем разницу в мс между сейчас и сброса
                    while (timeInMillisToReset <= 0) {
                        resetCalendar.add(Calendar.MONTH, 1);
                        timeInMillisToReset = resetCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();//получаем разницу в мс между сейчас и сброса
                    }
                }
            }
            // TimeUnit.convert truncates, so the largest non-zero unit wins. 90,000,000 ms gives 1
            // day, while 3,000,000 ms gives 0 days, then 0 hours, then 50 minutes.
            long timeToReset = TimeUnit.DAYS.convert(timeInMillisToReset, TimeUnit.MILLISECONDS);
            if (timeToReset != 0)
                return timeToReset + context.getString(R.string.d);
            timeToReset = TimeUnit.HOURS.convert(timeInMillisToReset, TimeUnit.MILLISECONDS);
            if (timeToReset != 0)
                return timeToReset + context.getString(R.string.h);

            timeToReset = TimeUnit.MINUTES.convert(timeInMillisToReset, TimeUnit.MILLISECONDS);
            return timeToReset + context.getString(R.string.min);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return "-";
    }
    public long getUsedBytesFromPeriod() {//метод возвращает объем выкачанного трафика за выбранный период отсчета
        return getBytesFromPeriodStart()+(long) (settingFields.getMbUsed()*BYTES_IN_MB);
    }
    public long getUsedBytesFromNewDay() {
        long bytes=getBytesFromNewDay();
        // The manual MB offset counts toward today only when the period itself is a day.
        if(settingFields.getPeriod()==0)
            bytes=(long) (bytes+settingFields.getMbUsed()*BYTES_IN_MB);
        return  bytes;
    }
    public long getUsedBytesByMonth() {//метод возвращает объем выкачанного трафика за месяц
        return getBytesFromMonthStart()+(long) (settingFields.getMbUsed()*BYTES_IN_MB);
    }
    //----------------методы для устройств с api 23 и выше для получения объема данных об объеме трафика---------
    @RequiresApi(api = Build.VERSION_CODES.M)//потраченный трафик сейчас(используется только на устройствах с api 23 и выше)
    public  long getUsedBytesFromNewDayAPI23() throws RemoteException {
        NetworkStatsManager networkStatsManager = context.getSystemService(NetworkStatsManager.class);//получаем статистику объема данных
        // The window runs from today's midnight to now. The empty subscriber string is passed as
        // is for the mobile query.
        NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, "", getStartOfDay(Calendar.getInstance()), Calendar.getInstance().getTimeInMillis());//получаем объем данных, начиная с на начала дня
        return (bucket.getRxBytes() + bucket.getTxBytes());//получаем объем исходящего и входящего траффика
    }
    @RequiresApi(api = Build.VERSION_CODES.M)//потраченный трафик в текущем месяце(используется только на устройствах с api 23 и выше)
    public  long getUsedBytesByMonthAPI23() throws RemoteException {
        NetworkStatsManager networkStatsManager = context.getSystemService(NetworkStatsManager.class);//получаем статистику объема данных
        Calendar tempCal=Calendar.getInstance();
        // Day 1, then getStartOfDay, gives midnight on the first of this month.
        tempCal.set(Calendar.DAY_OF_MONTH,1);
        NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, "", getStartOfDay(tempCal), Calendar.getInstance().getTimeInMillis());//получаем объем данных в текущем месяце
        return (bucket.getRxBytes() + bucket.getTxBytes());//получаем объем исходящего и входящего траффика
    }
    @RequiresApi(api = Build.VERSION_CODES.M)//потраченный трафик в текущем периоде(используется только на устройствах с api 23 и выше)
    public  long getUsedBytesFromPeriodAPI23() throws RemoteException {
        NetworkStatsManager networkStatsManager = context.getSystemService(NetworkStatsManager.class);//получаем статистику объема данных
        NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, "", getStartOfDay(settingFields.getStartCountingCalendar()), Calendar.getInstance().getTimeInMillis());
        return (bucket.getRxBytes() + bucket.getTxBytes());
    }
//------------------------------------------------------------------------------
    public long getUsedBytesFromMonthOrWeek() {
        if(settingFields.getPeriod()==1)
            return getUsedBytesFromPeriod();
        return getUsedBytesByMonth();
    }
    public String getFormattedTraffic(long usedTrafficByBytes) {//Трансформация трафика из байт в мб и гб
        String formatted;
        double trafficInMbytes = (usedTrafficByBytes / BYTES_IN_MB);
        // abs lets a negative remainder, after going over the plan, also switch to GB.
        if (Math.abs(trafficInMbytes) >= 1024)//если величина трафика > 1024, то
            formatted = String.format("%.2f", trafficInMbytes / 1024) + context.getString(R.string.Gb);
        else
            formatted = String.format("%.2f", trafficInMbytes) + context.getString(R.string.MB);//в  мб
        return formatted;
    }

    public long getRemainingTraffic(){//получение количества остаточного пакета трафика
       return (long) (settingFields.getMbValue()*BYTES_IN_MB)-getUsedBytesFromPeriod();
    }
    public int getLeftPercent(){
        // Worked in double, then truncated. A 1024 MB plan with 256 MB used leaves 768 MB, which
        // gives 75.
        return (int) ((getRemainingTraffic()/(settingFields.getMbValue()* BYTES_IN_MB))*100);
    }
    public boolean isNotifyLimit(){//пересекает ли текущий остаток лимит,при котором оповещение должно быть показано
        boolean notify=settingFields.getNotifyLimit();
        // notifyPercent is the used share that triggers the alert. At 80 it fires once less than
        // 20% is left, and not at exactly 20.
        if(notify&&100-settingFields.getNotifyPercent()>getLeftPercent())
            return true;
        return false;
    }

    private void setTrafficOnCreate(){//пербичная установка исходных значений при первом использовании на устройстве
        SharedPreferences.Editor ed=sharedPreferences.edit();
        ed.putLong(APP_PREFERENCES_USED_BYTES_FROM_NEW_DAY,0);
        ed.putLong(APP_PREFERENCES_USED_BYTES_FROM_MONTH_START,0);
        ed.putLong(APP_PREFERENCES_USED_BYTES_FROM_PERIOD_START,0);
        ed.putLong(APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES,getCurrentRxTxTraffic());
        // Writes the date through its own editor, applied ahead of this one. Each editor only
        // commits its own keys.
        updateLastRecalculateCalendar();
        ed.apply();
    }
    public void onShutdownAction(){//обработчик действий после выключения устройства
        SharedPreferences.Editor ed=sharedPreferences.edit();
        // A zero baseline means the first delta after boot is the whole new counter value, which
        // TrafficStats restarts from zero.
        ed.putLong(APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES,0);
        ed.apply();
    }
    public void onNewDay(){//обработчик действий при наступлении нового дня
        SharedPreferences.Editor ed=sharedPreferences.edit();
        ed.putLong(APP_PREFERENCES_USED_BYTES_FROM_NEW_DAY,0);//обнулить трафик на новый день
        // Lowers the baseline only when the counter fell below it, as after a reboot, so the next
        // delta is not negative.
        if(getCurrentRxTxTraffic()<getLastRecalculateRxTxbytes())//если предпочитанное значение окажется больше тек значения rxTx байт
            ed.putLong(APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES,getCurrentRxTxTraffic());//обновляем это значение
        ed.apply();
    }
    public void onNewMonth(){//обработчик действий при наступлении нового месяца
        SharedPreferences.Editor ed=sharedPreferences.edit();
        ed.putLong(APP_PREFERENCES_USED_BYTES_FROM_MONTH_START,0);//обнуляем трафик с начала месяца
        ed.apply();
    }
    public void onNewPeriod(){//метод обновления количества байт при новом периоде
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putLong(APP_PREFERENCES_USED_BYTES_FROM_PERIOD_START,0);//обнуляем объем начисления от
        editor.apply();
        // Resets the manual MB offset and the limit alert's flag, and moves the period start to
        // today, so getTextToReset counts from here.
        settingFields.setMbUsed(0);
        settingFields.setIsShowNotifyInPeriod(false);
        Calendar currentCalendar=Calendar.getInstance();
        settingFields.setStartCountingCalendar(currentCalendar.get(Calendar.YEAR),currentCalendar.get(Calendar.MONTH),currentCalendar.get(Calendar.DAY_OF_MONTH));//устанавливаем новую точку отсчета
    }
    public void RecalculateTraffic(){//Вычисление тарфика
        if(!settingFields.IsStartTrafficControll())
            return;
        Calendar lastCalculateCal=getLastRecalculateCalendar();
        Calendar currentCal=Calendar.getInstance();
        // Compares only day-of-month, so the 1st (a smaller day) is taken as a new day of a new month.
        boolean newMonth=currentCal.get(Calendar.DAY_OF_MONTH)==1&&lastCalculateCal.get(Calendar.DAY_OF_MONTH)!=1;//если дата текущий дата  оприделяется 1, значит пришел новый месяц
        if(currentCal.get(Calendar.DAY_OF_MONTH)>lastCalculateCal.get(Calendar.DAY_OF_MONTH)||newMonth){//если дата текущий больше даты предыдущего вычисления,то значит прошел день
            onNewDay();
            if(settingFields.getPeriod()==0)//при суточном отслеживании новый день означает новый период
                onNewPeriod();
            if(newMonth) {
                onNewMonth();
                if(settingFields.getPeriod()==2)
                    onNewPeriod();
            }
            if(settingFields.getPeriod()==1&&currentCal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)//если отслеживается недельный трафик и наступило воскресенье, то начинается новый период
                onNewPeriod();
            updateLastRecalculateCalendar();//новый день стал следующим после текущего в последний раз
            // The baseline is left untouched, so traffic since the last run is added on the next
            // call, into the freshly zeroed totals.
            return;//возвращаемся, не меняя значение трафика
        }
        SharedPreferences.Editor editor=sharedPreferences.edit();
        long usedTraffic=(getCurrentRxTxTraffic())- getLastRecalculateRxTxbytes();//получения изменения трафика с последних изменений
        // A counter below the baseline means a reboot or reset. The baseline is moved to now and
        // nothing is counted for this interval.
        if(usedTraffic<0) {
            editor.putLong(APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES, getCurrentRxTxTraffic());//корректируем значение Rx Tx байт,если случалось перезагруска
            editor.apply();
            updateLastRecalculateCalendar();//ложим дату последних изменяений
            return;//возвращаемся, не меняя значение трафика
        }
        else
            editor.putLong(APP_PREFERENCES_LAST_CALCULATE_RX_TX_BYTES, getCurrentRxTxTraffic());//запоминаем текущее значение Rx Tx байт
        updateLastRecalculateCalendar();//ложим дату последних изменяений
        // The same delta feeds the month, period and day totals.
        editor.putLong(APP_PREFERENCES_USED_BYTES_FROM_MONTH_START, usedTraffic+ getBytesFromMonthStart());//добавляем к началом значению месяца созданные байты
        editor.putLong(APP_PREFERENCES_USED_BYTES_FROM_PERIOD_START, usedTraffic + getBytesFromPeriodStart());
        editor.putLong(APP_PREFERENCES_USED_BYTES_FROM_NEW_DAY, usedTraffic + getBytesFromNewDay());
        editor.apply();
    }
    public long getStartOfDay(Calendar calendar) {
        // A null argument means today. A passed calendar is changed in place.
        if(calendar==null)
            calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
