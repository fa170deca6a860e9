/*
 * Reacts to two system broadcasts. On shutdown it asks a fresh TrafficControll to run its shutdown
 * step, and once boot completes it starts TrafficService. The action is compared
 * case-insensitively, and MainActivity also registers an instance at runtime for the shutdown
 * broadcast.
 */
package melsavan.mobiletrafficcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.ACTION_SHUTDOWN".equalsIgnoreCase(intent.getAction())) {
            Log.i("Boot Receiver", "Shutdown event");
            TrafficControll controll = new TrafficControll(context);
            controll.onShutdownAction();
        }
        if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
            Log.i("Boot Completed", "Boot event");
            context.startService(new Intent(context, TrafficService.class));
        }
    }
}
