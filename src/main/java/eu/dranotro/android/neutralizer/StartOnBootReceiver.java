/*
 * Broadcast receiver whose onReceive returns at once, doing nothing with the context or the
 * intent.
 */
package eu.dranotro.android.neutralizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartOnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
