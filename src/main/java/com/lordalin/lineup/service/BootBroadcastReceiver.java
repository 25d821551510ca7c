/*
 * Starts AndroidLineUpService on any broadcast this receiver gets; the intent's action is not
 * checked.
 */
package com.lordalin.lineup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver  {
    @Override 
    public void onReceive(Context context, Intent intent) {
    	Intent service  = new Intent(context, AndroidLineUpService.class);
        context.startService(service);
    }
}
