/*
 * Settings screen where the user sets the counting period, the traffic limit in megabytes, the
 * megabytes already used, a usage-percent notification and whether mobile internet is shut off.
 * onCreate binds the views, creates a SettingFields whose setters persist each change at once,
 * attaches every listener and only then calls setViewByCurrentPosition to load stored values into
 * the views. Clicks on the two megabyte labels open input dialogs, choosing week or month opens a
 * start-day picker, and the seek bar and switches write straight through. Edits to the limit, used
 * megabytes, limit switch and percent clear the stored shown-in-period flag, and each resume sends
 * an analytics screen view through a lazily created tracker.
 */
package melsavan.mobiletrafficcontrol;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    Spinner period_spinner;
    TextView mb_value_tv;
    TextView mb_used_tv;
    Switch limit_switch;
    Switch switch_mobile_internet;

    TextView limit_percent_tv;

    SeekBar percents_seek_bar;

    ImageView back_button;
    String[] period_items;

    /**
     * Created in onCreate before any listener can run; every handler reads and writes settings
     * through this one object.
     */
    SettingFields settingFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Spinner labels in index order 0 day, 1 week, 2 month; these indexes are what
        // SettingFields stores as the period, so this order must match the checks in
        // setIntervalView.
        period_items = new String[]{getResources().getString(R.string.day), getResources().getString(R.string.week), getResources().getString(R.string.month)};

        back_button = (ImageView) findViewById(R.id.setting_activity_button_back);
        back_button.setOnClickListener(this);

        // Must exist before setIntervalView, because the spinner listener compares each selection
        // against the stored period.
        settingFields = new SettingFields(getApplicationContext());

        setIntervalView();

        mb_value_tv = (TextView) findViewById(R.id.MB_textView);
        mb_value_tv.setOnClickListener(this);

        mb_used_tv = (TextView) findViewById(R.id.MB_was_used_textView);
        mb_used_tv.setOnClickListener(this);

        limit_switch = (Switch) findViewById(R.id.limit_switch);

        limit_percent_tv = (TextView) findViewById(R.id.limit_percent_textView);

        percents_seek_bar = (SeekBar) findViewById(R.id.percents_seekBar);
        // The seek bar and its label are usable only while the limit notification is on. The
        // switch handler keeps them in step afterwards.
        percents_seek_bar.setEnabled(settingFields.getNotifyLimit());
        limit_percent_tv.setEnabled(settingFields.getNotifyLimit());
        limit_switch.setOnClickListener(this);
        // Attached before setViewByCurrentPosition so that its setProgress call runs this listener
        // and fills the percent label; since that progress equals the stored percent, loading does
        // not clear the shown-in-period flag.
        percents_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only a real change of threshold clears the stored shown-in-period flag.
                if(i!=settingFields.getNotifyPercent()){
                    settingFields.setIsShowNotifyInPeriod(false);
                }
                // Example: limit 1000 and i = 70 gives the when_was_used text, then 70%, then
                // (700.0 plus the MB string); with a limit of 0 the megabyte part is left off.
                String text = getString(R.string.when_was_used)+String.valueOf(i)+"%";
                if(settingFields.getMbValue()!=0)
                    text += " ("+getFromPercentValueInMb(i)+")";
                limit_percent_tv.setText(text);
                // Saved on every step while dragging, so each step is a preferences write.
                settingFields.setNotifyPercent(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        switch_mobile_internet = (Switch)findViewById(R.id.switch_mobile_internet);
        switch_mobile_internet.setOnClickListener(this);

        setViewByCurrentPosition();

        // Obtain the shared Tracker instance.
        mTracker = getDefaultTracker();
    }

    /**
     * Megabytes equal to i percent of the limit, one decimal: limit 250 and i = 30 give 2.5 × 30 =
     * 75.0. Dividing as double keeps the fraction for limits under 100, and String.format uses the
     * default locale's decimal separator.
     */
    private String getFromPercentValueInMb(int i) {
        return String.format("%.1f", ((double)settingFields.getMbValue()/100)*i)+getApplicationContext().getString(R.string.MB);
    }

    /**
     * Reacts only to a selection different from the stored period, so the setSelection in
     * setViewByCurrentPosition opens no dialog. With no stored period (-1), the spinner's initial
     * selection of index 0 counts as a change and stores day without a dialog.
     */
    private void setIntervalView() {
        period_spinner = (Spinner) findViewById(R.id.interval_spinner);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spiner_item, period_items);
        period_spinner.setAdapter(adapter);
        period_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                if (i != settingFields.getPeriod()) {
                    if (i == 2 || i == 1) {
                        Calendar minDate = Calendar.getInstance();
                        Calendar maxDate = Calendar.getInstance();
                        // Both bounds are moved to 23:59:59 of today before being shifted.
                        minDate.set(Calendar.HOUR_OF_DAY, 23);
                        minDate.set(Calendar.MINUTE, 59);
                        minDate.set(Calendar.SECOND, 59);
                        maxDate.set(Calendar.HOUR_OF_DAY, 23);
                        maxDate.set(Calendar.MINUTE, 59);
                        maxDate.set(Calendar.SECOND, 59);
                        // Month allows one month back to one month ahead, e.g. on day 15 the range
                        // runs from day 15 of the previous month to day 15 of the next; week
                        // allows seven days either side.
                        if (i == 2) {
                            maxDate.add(Calendar.MONTH, 1);
                            minDate.add(Calendar.MONTH, -1);
                        } else {
                            maxDate.add(Calendar.DAY_OF_YEAR, 7);
                            minDate.add(Calendar.DAY_OF_YEAR, -7);
                        }
                        long maxDateInMillis = maxDate.getTimeInMillis();
                        long minDateInMillis = minDate.getTimeInMillis();
                        createDialog(0, minDateInMillis, maxDateInMillis).show();
                    }
                    // Stored as soon as the picker is shown, not after a day is picked, so the
                    // period changes even if the picker is dismissed; createDialog has already
                    // stored today as the start day for that case.
                    settingFields.setPeriod(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    // установка обработчика выбора даты
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        // Replaces the start day stored by createDialog with the picked one; monthOfYear is
        // zero-based like Calendar months and is stored that way.
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            settingFields.setStartCountingCalendar(year, monthOfYear, dayOfMonth);
        }
    };


    /**
     * Shows a toast asking for a day and builds, without showing, a date picker opened on today
     * and bounded by minDate and maxDate. It stores today as the start day at once, so dismissing
     * the picker leaves today as the start.
     */
    protected Dialog createDialog(int id, long minDate, long maxDate) {
        Calendar c = Calendar.getInstance();
        Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.select_day),Toast.LENGTH_LONG).show();

        DatePickerDialog startDatePicker = new DatePickerDialog(this, myCallBack,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        startDatePicker.getDatePicker().setMinDate(minDate);
        startDatePicker.getDatePicker().setMaxDate(maxDate);

        settingFields.setStartCountingCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return startDatePicker;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of each view whose click listener onCreate set to this activity.
        switch (view.getId()){
            case R.id.MB_textView: {
                // Cleared when the dialog opens, so it stays cleared even if the user then
                // cancels.
                settingFields.setIsShowNotifyInPeriod(false);
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View promptView = layoutInflater.inflate(R.layout.dialog_window, null);
                TextView tv = (TextView) promptView.findViewById(R.id.tv);
                tv.setText(getResources().getString(R.string.traffic_value));
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(promptView);
                final EditText user_MB_quantity = (EditText) promptView.findViewById(R.id.user_mb_quantity_edit_text);
                user_MB_quantity.setText(String.valueOf(settingFields.getMbValue()));

                // Not cancelable, so the dialog closes only through OK or Cancel.
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // validates that the input is a number
                                            Double.parseDouble(user_MB_quantity.getText().toString());
                                            // Only whole numbers are stored: 1.5 passes
                                            // parseDouble but Long.valueOf throws, and empty text
                                            // fails parseDouble; either way the catch shows a
                                            // toast and nothing is saved.
                                            settingFields.setMbValue(Long.valueOf((user_MB_quantity.getText().toString())));
                                            mb_value_tv.setText(getResources().getString(R.string.traffic_value) + settingFields.getMbValue());
                                            // The percent label's MB hint follows the new limit.
                                            String text = getString(R.string.when_was_used) + settingFields.getNotifyPercent() + "%";
                                            if (settingFields.getMbValue() != 0)
                                                text += " (" + getFromPercentValueInMb(settingFields.getNotifyPercent()) + ")";
                                            limit_percent_tv.setText(text);
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.insert_MB_quantity), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
            break;

            case R.id.MB_was_used_textView: {
                // As with the limit, opening this dialog clears the flag even if the user cancels.
                settingFields.setIsShowNotifyInPeriod(false);
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View promptView = layoutInflater.inflate(R.layout.dialog_window, null);
                TextView tv = (TextView) promptView.findViewById(R.id.tv);
                tv.setText(getResources().getString(R.string.used));
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(promptView);
                final EditText user_MB_before = (EditText) promptView.findViewById(R.id.user_mb_quantity_edit_text);
                user_MB_before.setText(String.valueOf(settingFields.getMbUsed()));

                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // A negative whole number gets its own toast and is
                                            // not saved; text that is not a whole number reaches
                                            // the catch. Example: -5 shows set_used_mb, abc shows
                                            // insert_MB_quantity, 300 is saved and shown.
                                            long user_MB_before_value = Long.valueOf((user_MB_before.getText().toString()));
                                            if(user_MB_before_value<0) {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_used_mb), Toast.LENGTH_LONG).show();
                                            }
                                            else {
                                                settingFields.setMbUsed(user_MB_before_value);
                                                mb_used_tv.setText(getResources().getString(R.string.used) + settingFields.getMbUsed());
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.insert_MB_quantity), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
            break;
            case R.id.limit_switch: {
                // Stores the new switch state and enables or disables the seek bar and its label
                // to match, as onCreate does at start.
                settingFields.setIsShowNotifyInPeriod(false);
                settingFields.setNotifyLimit(limit_switch.isChecked());
                percents_seek_bar.setEnabled(limit_switch.isChecked());
                limit_percent_tv.setEnabled(limit_switch.isChecked());
            }
            break;
            case R.id.setting_activity_button_back: {
                // The back image behaves like the system back key.
                onBackPressed();
            }
            break;
            case R.id.switch_mobile_internet:{
                // Only the stored setting changes here.
                settingFields.setShutOffMobInternet(switch_mobile_internet.isChecked());
            }
            break;
        }
    }

    /**
     * Loads stored settings into the views and must run after the listeners are attached. A period
     * of -1 leaves the spinner's own first selection, and a limit of 0 leaves the limit label with
     * its layout text. setChecked does not fire the switches' click listeners, so loading writes
     * nothing back.
     */
    private void setViewByCurrentPosition() {
        if (settingFields.getPeriod() != -1) {
            period_spinner.setSelection(settingFields.getPeriod());
        }
        if (settingFields.getMbValue() != 0)
            mb_value_tv.setText(getResources().getString(R.string.traffic_value) + settingFields.getMbValue());

        mb_used_tv.setText(getResources().getString(R.string.used) + settingFields.getMbUsed());
        limit_switch.setChecked(settingFields.getNotifyLimit());
        percents_seek_bar.setProgress(settingFields.getNotifyPercent());
        switch_mobile_internet.setChecked(settingFields.getShutOffMobInternet());
    }

    /**
     * Set in onCreate through getDefaultTracker, so it is already non-null when onResume runs.
     */
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name.
        mTracker.setScreenName("Image~ " + "SettingActivity");

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    /**
     * Creates the tracker from the global_tracker XML configuration on the first call and returns
     * the same one afterwards; synchronized so that two callers cannot each create one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
