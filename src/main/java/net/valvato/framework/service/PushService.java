package net.valvato.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ValvatoApp on every launch. Nothing binds to it or sends it commands.
 */
public class PushService extends Service {

    public IBinder onBind(Intent intent) {
        return null;
    }
}
