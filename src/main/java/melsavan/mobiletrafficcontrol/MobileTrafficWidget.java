/*
 * Fills each home-screen widget with the remaining traffic and a percentage bar from a fresh
 * TrafficControll, and makes a tap open MainActivity. onUpdate first writes the text and progress
 * with a full update. It then adds the click handler with a partial update on the same widget.
 */
package melsavan.mobiletrafficcontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.widget.RemoteViews;

public class MobileTrafficWidget extends AppWidgetProvider {

    /**
     * The label and the amount are joined with a line break, and only the amount is enlarged, by a
     * 50-pixel size span covering its whole length.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        TrafficControll trafficControll = new TrafficControll(context);
        CharSequence widgetText = context.getString(R.string.left);
        CharSequence traffictext = trafficControll.getFormattedTraffic(trafficControll.getRemainingTraffic());

        SpannableString spannable = new SpannableString(traffictext);
        spannable.setSpan(new AbsoluteSizeSpan(50), 0, traffictext.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        widgetText = TextUtils.concat(widgetText, "\n", spannable);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mobile_traffic_widget);
        views.setTextViewText(R.id.widget_textView, widgetText);

        // Max is 100 and the value is getLeftPercent; false makes the bar determinate.
        views.setProgressBar(R.id.widget_progressBar, 100, trafficControll.getLeftPercent(), false);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            Intent mainActivity = new Intent(context, MainActivity.class);
            // Request code 0 and flags 0 give every widget the same PendingIntent, which opens
            // MainActivity without extras.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, mainActivity, 0);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mobile_traffic_widget);
            views.setOnClickPendingIntent(R.id.widget_relative_layout, pendingIntent);

            // A partial update adds the click to the text and progress set above.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
