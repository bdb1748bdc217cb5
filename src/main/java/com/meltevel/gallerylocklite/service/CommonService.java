/*
 * Accepts start commands, tolerating a null intent or missing extras, and reads an "action" int
 * and two string extras; it offers no binding and returns START_STICKY for a null intent,
 * otherwise the base class result.
 */
package com.meltevel.gallerylocklite.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class CommonService extends Service {

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {

            return START_STICKY;
        }
        Bundle bd = intent.getExtras();
        if (bd == null) {
            bd = new Bundle();
        }

        int flag = bd.getInt("action");
        String param1 = bd.getString("param1");
        String param2 = bd.getString("param2");

        return super.onStartCommand(intent, flags, startId);
    }

}
