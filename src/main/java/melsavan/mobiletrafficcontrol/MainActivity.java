/*
 * Shows the remaining and used mobile traffic for the chosen period. It refreshes on start, on
 * resume, on a tap of the wave view and once a minute from a Timer. onCreate wires the views,
 * registers a shutdown receiver and starts TrafficService if it is not running; it then sets up
 * analytics, ads and the rating prompt. Traffic figures come from TrafficControll, and the on/off
 * state and period come from SettingFields; both are rebuilt in onResume. Launch counts and the
 * rating schedule live in the "mysettings" preferences, which showRateDialog edits too.
 */
package melsavan.mobiletrafficcontrol;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fanrunqi.waveprogress.WaveProgressView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Number of times onCreate has run. The new value is computed before the rating check and
     * stored after it.
     */
    public static final String APP_PREFERENCE_LAUNCH_COUNT = "launch_count";// заходил в приложение раз
    /**
     * Launch number at which the rating dialog appears. It defaults to 3, moves 5 further on each
     * Later or cancel, and becomes -1 once the user chooses Rate.
     */
    public static final String APP_PREFERENCE_NEXT_RATE_SHOW = "next_rate_show";// на каком запуске показать оценку
    /**
     * Intent extra key whose presence marks a start from a notification; its int value is the id
     * of the notification to cancel.
     */
    public static String FROM_NOTIFICATION = "from_notification";
    public static int NOTIFICATION_ID = 111;

    ImageView backButton;
    ImageView settingsImageView;
    WaveProgressView waveProgressView;
    TextView waveProgressbarTextView;
    TextView todayTV;
    TextView monthOrWeekTV;
    TextView monthWeekTextTV;
    TextView resetTV;

    SharedPreferences sharedPreferences;
    private InterstitialAd mInterstitialAd;

    private BroadcastReceiver mReceiver = null;
    /**
     * Fires the one-minute refresh; cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Created only for starts from a notification, so it may stay null.
     */
    private Timer checkLimitTimer;
    private AdView mAdView;
    private Tracker mTracker;


    SettingFields settingFields;
    TrafficControll trafficControll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Same preferences file that showRateDialog and the feedback task read and write.
        sharedPreferences = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        settingFields = new SettingFields(getApplicationContext());
        trafficControll = new TrafficControll(getApplicationContext());


        todayTV = (TextView) MainActivity.this.findViewById(R.id.main_activity_today_tv);
        monthOrWeekTV = (TextView) MainActivity.this.findViewById(R.id.main_activity_month_tv);
        resetTV = (TextView) MainActivity.this.findViewById(R.id.main_activity_reset_tv);
        monthWeekTextTV = (TextView) MainActivity.this.findViewById(R.id.main_activity_month_weak_tv);
        waveProgressbarTextView = (TextView) MainActivity.this.findViewById(R.id.waveProgressbarTextView);
        settingsImageView = (ImageView) MainActivity.this.findViewById(R.id.setting_imageView);
        settingsImageView.setOnClickListener(this);
        backButton = (ImageView) MainActivity.this.findViewById(R.id.main_activity_back_button);
        backButton.setOnClickListener(this);

        waveProgressView = (WaveProgressView) MainActivity.this.findViewById(R.id.waveProgressbar);
        waveProgressView.setOnClickListener(this);
        waveProgressView.setWaveColor("#5b9ef4");
        // Progress runs from 0 to 100, matching the percentage given by getLeftPercent.
        waveProgressView.setMaxProgress(100);
        waveProgressView.setText("#FFFFFF", 90);
        waveProgressView.setCurrent(0, "0 MB");


        // Registers BootReceiver for the shutdown broadcast for as long as this activity lives;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        mReceiver = new BootReceiver();
        registerReceiver(mReceiver, filter);

        // Timer tasks run on the Timer's own thread, and views may only be touched on the UI
        // thread, so the refresh is posted there.
        final TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        RefreshInfoAboutTraffic();
                    }
                });
            }
        };
        timer = new Timer();
        // The first run has no delay, then it repeats every 60 * 1000 ms, that is once a minute.
        timer.scheduleAtFixedRate(refreshTask, 0, 60 * 1000L);

        // Starts the service only if no running service has its class name.
        if (!isMyServiceRunning(TrafficService.class)) {
            Intent trafficServiceIntent = new Intent(MainActivity.this, TrafficService.class);
            this.startService(trafficServiceIntent);
        }

        mTracker = getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("OnCreate() Main Activity").build());
        initAds();
        rateActions();
    }

    /**
     * Loads an interstitial and the banner. When the activity was opened from a notification, it
     * polls once a second, starting after one second, until the interstitial has loaded, then
     * shows it.
     */
    private void initAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adbannerRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adbannerRequest);
        if (getIntent().hasExtra(FROM_NOTIFICATION)) {
            checkLimitTimer = new Timer();
            TimerTask checkLimitTimerTask = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (mInterstitialAd.isLoaded()) {
                                // Cancelling before showing stops later ticks from showing the ad
                                // again.
                                checkLimitTimer.cancel();
                                mInterstitialAd.show();
                            }
                        }
                    });
                }
            };
            checkLimitTimer.schedule(checkLimitTimerTask, 1000, 1000);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // getExtras is non-null here because hasExtra returned true; the extra's int is used
            // as the id of the notification to remove.
            notificationManager.cancel(getIntent().getExtras().getInt(FROM_NOTIFICATION));
        }
    }

    /**
     * Example with defaults: the third creation reads 2 and makes launchCount 3, which equals the
     * default 3, so the dialog shows. After Later the target becomes 8.
     */
    private void rateActions() {
        int launchCount = sharedPreferences.getInt(APP_PREFERENCE_LAUNCH_COUNT, 0) + 1;
        int next_rate_show = sharedPreferences.getInt(APP_PREFERENCE_NEXT_RATE_SHOW, 3);
        if (next_rate_show == launchCount) {
            showRateDialog(MainActivity.this);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_PREFERENCE_LAUNCH_COUNT, launchCount);
        editor.apply();
    }


    /**
     * The receiver and the Timers belong to this instance; a new one registers and starts its own
     * in onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        timer.cancel();
        if (checkLimitTimer != null) {
            checkLimitTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Compares fully qualified class names against every service the ActivityManager reports as
     * running; Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isMyServiceRunning(Class<TrafficService> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both helpers are built again from the application context before each refresh on resume.
        settingFields = new SettingFields(getApplicationContext());
        trafficControll = new TrafficControll(getApplicationContext());
        RefreshInfoAboutTraffic();

        mTracker.setScreenName("Image~ " + "MainActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.main_activity_back_button:
                MainActivity.this.onBackPressed();
                break;
            case R.id.setting_imageView:
                Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
                MainActivity.this.startActivity(settingIntent);
                break;
            case R.id.waveProgressbar:
                RefreshInfoAboutTraffic();
                break;
        }
    }

    /**
     * Static and given only a Context, so it reaches the preferences through the application
     * context rather than through the activity's field.
     */
    public static void showRateDialog(final Context context) {
        final AlertDialog.Builder form = new AlertDialog.Builder(context)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                        // Backing out of the dialog counts like Later: the next prompt moves 5
                        // launches on, e.g. from 3 to 8, but no feedback screen opens.
                        int nextRateShow = sharedPreferences.getInt(APP_PREFERENCE_NEXT_RATE_SHOW, 3) + 5;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(APP_PREFERENCE_NEXT_RATE_SHOW, nextRateShow);
                        editor.apply();
                    }
                })
                .setTitle(R.string.rate_application)
                .setMessage(R.string.please_rate_app_at_play)
                .setPositiveButton(R.string.rate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (context != null) {


                                    String intentString = "market://details?id=";

                                    try {
                                        // Throws NameNotFoundException when the Play Store app is
                                        // absent, which switches the link to the web page.
                                        context.getPackageManager().getPackageInfo("com.android.vending", 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                        intentString = "https://play.google.com/store/apps/details?id=";
                                    }
                                    SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // -1 never equals a launch count, which starts at 1 and only
                                    // grows, so the dialog does not appear again.
                                    editor.putInt(APP_PREFERENCE_NEXT_RATE_SHOW, -1);
                                    editor.apply();
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(intentString + context.getPackageName())));

                                }
                            }
                        })

                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                        int nextRateShow = sharedPreferences.getInt(APP_PREFERENCE_NEXT_RATE_SHOW, 3) + 5;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(APP_PREFERENCE_NEXT_RATE_SHOW, nextRateShow);

                        editor.apply();
                        // Later also opens the feedback screen; feedback that is delivered there
                        // sets the same -1 as Rate.
                        context.startActivity(new Intent(context, SendFeedbackkActivity.class));

                    }
                });
        form.show();

    }

    public void RefreshInfoAboutTraffic() {
        // When traffic control is off, every figure shows a dash and nothing is recalculated.
        if (!settingFields.IsStartTrafficControll()) {
            waveProgressbarTextView.setText(R.string.select_options);
            todayTV.setText("-");
            resetTV.setText("-");
            monthOrWeekTV.setText("-");
            return;
        }
        // Runs before the reads below, which all take their values from the same TrafficControll.
        trafficControll.RecalculateTraffic();
        int period = settingFields.getPeriod();
        String periodText;
        // 0 maps to day, 1 to week, and any other value to month.
        if (period == 0) {
            periodText = getString(R.string.day);
        } else if (period == 1) {
            periodText = getString(R.string.week);
        } else {
            periodText = getString(R.string.month);
        }
        waveProgressView.setCurrent(trafficControll.getLeftPercent(), trafficControll.getFormattedTraffic(trafficControll.getRemainingTraffic()));
        waveProgressbarTextView.setText(getString(R.string.left_behind) + periodText);
        // Only period 1 gets the week label; any other value, 0 included, gets the month label.
        if (settingFields.getPeriod() == 1) {
            monthWeekTextTV.setText(R.string.During_the_week);
        } else {
            monthWeekTextTV.setText(R.string.during_the_month);
        }
        todayTV.setText(trafficControll.getFormattedTraffic(trafficControll.getUsedBytesFromNewDay()));
        resetTV.setText(trafficControll.getTextToReset());
        monthOrWeekTV.setText(trafficControll.getFormattedTraffic(trafficControll.getUsedBytesFromMonthOrWeek()));
    }


    /**
     * Creates the tracker on the first call and returns that same one afterwards; synchronized so
     * two callers cannot each create one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }


}
