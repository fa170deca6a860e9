/*
 * Runs a timer that starts at once and then ticks every minute. Each tick rebuilds the settings
 * and traffic objects from stored preferences, recalculates usage, broadcasts an update to every
 * placed MobileTrafficWidget and then checks the limit alert. A stored per-period flag is read on
 * each tick and set before the notification is sent, so the alert does not repeat until a new
 * period clears that flag. If the user's setting asks for it and mobile data reads as enabled, a
 * DisableMobileData screen is opened as well.
 */
package melsavan.mobiletrafficcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class TrafficService extends Service {

    private TrafficControll trafficControll;
    private SettingFields settingFields;
    private Timer timer;
    /**
     * Overwritten from the stored flag on every tick before the limit check reads it, so this
     * starting value never decides anything.
     */
    private boolean isNotified=false;//Было ли уже показано оповещение о том,что трафик ниже установленной границы
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settingFields =new SettingFields(getApplicationContext());
        trafficControll=new TrafficControll(getApplicationContext());
        TimerTask timerTask=new TimerTask() {
            @Override
            public void run() {
                // Fresh instances on each tick pick up settings changed since the last run; the
                // TrafficControll constructor also seeds the counters once tracking has been
                // switched on.
                settingFields =new SettingFields(getApplicationContext());
                trafficControll=new TrafficControll(getApplicationContext());
                trafficControll.RecalculateTraffic();
                isNotified=settingFields.getShowNotifyInCurrentPeriod();
                //Обновления виджета
                Intent intent = new Intent(getApplicationContext(), MobileTrafficWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MobileTrafficWidget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
                //обработчик лимита трафика
                if(settingFields.IsStartTrafficControll()) {
                    if (trafficControll.isNotifyLimit()&&!isNotified) {
                        settingFields.setIsShowNotifyInPeriod(true);
                        sendNotify(getString(R.string.low_level_of_traffic));
                        if(settingFields.getShutOffMobInternet()){
                            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                            try {
                                // Reads the hidden getMobileDataEnabled through reflection; any
                                // exception is swallowed, so on failure the pop-up is simply
                                // skipped while the notification has already gone out.
                                Class<?> c = Class.forName(cm.getClass().getName());
                                Method m = c.getDeclaredMethod("getMobileDataEnabled");
                                m.setAccessible(true);
                                boolean isMobileDataEnabled=(boolean)m.invoke(cm);
                                if(isMobileDataEnabled) {
                                    showPopUp();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        };
        timer=new Timer();
        // A delay of 0 runs the first tick immediately, and a period of 60000 ms repeats it each
        // minute on the Timer's own background thread.
        timer.schedule(timerTask,0,60000);
    }

    @Override
    public void onDestroy() {
        // A recreated service schedules its own Timer in onCreate.
        timer.cancel();
        super.onDestroy();
    }


    public void sendNotify(String text){
        //Создаем интент для запуска MainActivity при нажатий на уведомление
        NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent=new Intent(getApplicationContext(),MainActivity.class);
        notificationIntent.putExtra(MainActivity.FROM_NOTIFICATION, MainActivity.NOTIFICATION_ID);

        // NEW_TASK is needed to start an activity from a service, and CLEAR_TASK makes a tap open
        // MainActivity in a fresh task; FLAG_CANCEL_CURRENT replaces any earlier pending intent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        //Интент для работы уведомления по нажатию
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        // Ongoing and not auto-cancelled, so the alert stays until code removes it; reusing
        // NOTIFICATION_ID makes a later alert replace it.
        Notification notification=new Notification.Builder(this)
                .setContentText(text)
                .setContentTitle(getString(R.string.traffic_limit))
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(contentIntent)
                .setOngoing(true).setAutoCancel(false).build();
        //посылаем уведомление
        notificationManager.notify(MainActivity.NOTIFICATION_ID, notification);
    }
    //Метод для показа экрана, увед-го о том,что пред трафика был превышен
    private void showPopUp() {
        Intent intent = new Intent(getApplicationContext(), DisableMobileData.class);
        // Required because the activity is started from a service context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
