/*
 * Runs a background poll for server notifications and turns the results into system notifications.
 * onCreate restores the saved polling interval and starts TimeLooper with mListener. Each alarm
 * either calls getNotify or, at night, reschedules itself for the morning. The request callbacks
 * store the returned notice id and interval and schedule the next alarm, so the loop continues
 * only through those callbacks. handleNotification filters items by type and by the Config push
 * flags before sendNotification posts them, while a package-restart receiver and the sticky start
 * mode bring the service back.
 */
package net.valvato.framework.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.timelooper.TimeLoopListener;
import net.valvato.framework.timelooper.TimeLooper;
import net.valvato.framework.tools.DEBUG;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.model.NotificationListModel;
import net.valvato.retie.model.submodel.NotificationItem;
import net.valvato.retie.storage.GlobalDBHelper;

/**
 * 通知service
 * 
 */
public class CoreService extends Service {

    /**
     * Set in onCreate to the running service; getInstance returns it, or null before any onCreate.
     */
    private static CoreService mInstance = null;

    /**
     * Polling delay in seconds (10 * 60 is ten minutes), later replaced by the server's spaced
     * value and saved through GlobalDBHelper so a new instance resumes with it.
     */
    private int mPollingTimeSlot = 10 * 60; // 轮询间隔
    /**
     * Makes onCreate set up the loop once per instance; onDestroy clears it.
     */
    private boolean isRun = false;

    /**
     * Called by TimeLooper when the delay runs out; it polls inside the day window, otherwise it
     * schedules a single alarm for the next morning without polling.
     */
    private TimeLoopListener mListener = new TimeLoopListener() {

        @Override
        public void onAlarm() {
            Time time = new Time();
            time.setToNow();
            int hour = time.hour;
            // 每天6点到22点之间才获取，否则推迟到早上6点之后
            if (hour > 5 && hour < 22) {
                getNotify();
            } else {
                // A random 0 to 119 minutes spreads the morning polls out instead of firing them
                // all at 6:00.
                int rand = (int) (Math.random() * 120);
                // Hours left until 6:00: for hour 23, 6 - 23 = -17 becomes 7 after adding 24, and
                // for hour 3 the result is 3.
                hour = 6 - hour;
                if (hour < 0)
                    hour += 24;
                // Converted to seconds: at hour 23 with rand 30, (7 * 60 + 30) * 60 = 27000, so
                // the next alarm comes about 7.5 hours from now.
                int second = (hour * 60 + rand) * 60;
                TimeLooper.startLoop(second);
            }
        }
    };

    /**
     * Handles the notification list request started by getNotify; both outcomes schedule the next
     * alarm, which keeps the polling loop alive.
     */
    private AsyncListener<NotificationListModel> onNotifyListener =
            new AsyncListener<NotificationListModel>() {

                @Override
                public void onProgressUpdate(NotificationListModel result, boolean isCache) {
                    // nothing needs to do.
                }

                @Override
                public void onSucceed(NotificationListModel result, boolean isCache) {
                    // The saved id is sent as noId on the next request.
                    GlobalDBHelper.getInstance().saveNotifyId(result.getNoId());
                    // Takes the server's interval as the new delay and stores it as text, because
                    // onCreate parses it back from a string.
                    mPollingTimeSlot = result.getSpaced();
                    GlobalDBHelper.getInstance().savePollingTimeSlot(mPollingTimeSlot + "");
                    handleNotification(result);
                    DEBUG.i("notify 成功 id:" + result.getNoId());
                    TimeLooper.startLoop(mPollingTimeSlot);
                }

                @Override
                public void onFailed(String errorMsg) {
                    DEBUG.i("notify 失败 error:" + errorMsg);
                    // On failure the last known interval is kept and the poll is retried after it.
                    TimeLooper.startLoop(mPollingTimeSlot);
                }
            };

    /**
     * Restarts this service when the system reports that this package was restarted.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageRestart = "net.valvato.retie";
            // The intent data has the form package:<name>; lowercasing it and stripping the prefix
            // leaves the bare package name.
            String packageName =
                    intent.getData().toString().toLowerCase()
                            .replace("package:", "");
            if (packageName != null && packageName.equals(packageRestart)) {
                startService(new Intent(context, CoreService.class));
            }
        }
    };

    public static CoreService getInstance() {
        return mInstance;
    }

    public void onCreate() {
        super.onCreate();
        if (!isRun) {
            mInstance = this;
            // A stored "-1" or an empty value means no interval has been saved yet, so the
            // ten-minute default applies; any other value must parse as an integer or parseInt
            // throws NumberFormatException.
            String timeSlot = GlobalDBHelper.getInstance().getPollingTimeSlot();
            if ("-1".equals(timeSlot) || "".equals(timeSlot)) {
                mPollingTimeSlot = 10 * 60;
            } else {
                mPollingTimeSlot = Integer.parseInt(timeSlot);
            }
            startTimeLooper(mPollingTimeSlot);
            isRun = true;
        }
        // Registered on every onCreate to match the unregisterReceiver in onDestroy; the package
        // data scheme is needed because PACKAGE_RESTARTED carries a package: URI, which a filter
        // without a scheme would not match.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_RESTARTED");
        filter.addDataScheme("package");
        registerReceiver(mReceiver, filter);

    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills the process, which
     * restarts polling through onCreate.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public void onDestroy() {
        isRun = false;
        // The loop and the receiver are torn down before the possible restart below, so the new
        // instance sets them up again in onCreate.
        TimeLooper.endLoop();
        unregisterReceiver(mReceiver);
        super.onDestroy();
        // A destroy starts the service again while a push setting still needs it, so stopService
        // keeps it stopped only once both are off.
        if (Config.IS_PUSHING || Config.IS_PUSHING_MESSAGE) {
            Intent intent = new Intent();// 销毁自己，立刻重启
            intent.setClass(this, CoreService.class);
            startService(intent);
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startTimeLooper(int timeSlot) {
        TimeLooper.initLooper(mListener);
        TimeLooper.startLoop(timeSlot);
    }

    /**
     * noId tells the server which notice was received last; dig and reply send the current push
     * settings as 1 or 0.
     */
    private void getNotify() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("noId", GlobalDBHelper.getInstance().getNotifyId());
        params.put("dig", Config.IS_PUSHING_DIG ? 1 : 0);
        params.put("reply", Config.IS_PUSHING_REPLY ? 1 : 0);
        DEBUG.i("getNotify id:" + GlobalDBHelper.getInstance().getNotifyId());
        ApiFactory.getInstance().getNotificationListApi().asyncRequest(params, onNotifyListener);
    }

    /**
     * Type 0 items are notices, shown when IS_PUSHING is on; positive types are messages, shown
     * only while the app is in the background; any other item is skipped.
     */
    private void handleNotification(NotificationListModel model) {
        ArrayList<NotificationItem> list = model.getNotificationItems();
        if (list == null)
            return;
        for (int index = 0; index < list.size(); index++) {
            NotificationItem item = list.get(index);
            int type = item.getType();
            // notice
            if (type == 0 && Config.IS_PUSHING) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(CoreService.this, ArticleActivity.class);
                intent.putExtra("aId", item.getAId());
                intent.putExtra("ext", item.getExt());
                intent.putExtra("isOpenFromNotify", 1);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target
                // activity, and the fixed notification ids make a later item of the same kind
                // replace an earlier one, so only the last notice and the last message of a batch
                // stay visible.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(CoreService.this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                sendNotification(item.getSubject(), item.getSummary(), pendingIntent, false, false, 0);
                // 接受回复 和 赞
            } else if (type > 0 && !Config.IS_APP_FOREGROUND) {
                if (!Config.IS_PUSHING_MESSAGE)
                    continue;
                boolean doSend = false;
                switch (type) {
                    case 1:
                        if (Config.IS_PUSHING_REPLY) {
                            doSend = true;
                        }
                        break;
                    case 2:
                        if (Config.IS_PUSHING_DIG) {
                            doSend = true;
                        }
                        break;
                    case 3:
                        if (Config.IS_PUSHING_REPLY || Config.IS_PUSHING_DIG) {
                            doSend = true;
                        }
                        break;
                }
                if (!doSend)
                    continue;
                // Messages open MainActivity at defaultindex 2 and use the user's sound and
                // vibration settings, under notification id 1.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(CoreService.this, MainActivity.class);
                intent.putExtra("defaultindex", 2);
                intent.putExtra("ext", item.getExt());
                intent.putExtra("isOpenFromNotify", 1);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(CoreService.this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                sendNotification(item.getSubject(), item.getSummary(), pendingIntent,
                        Config.IS_SOUND_ENABLE, Config.IS_VIBRATE_ENABLE, 1);
            }
        }
    }

    /**
     * ntfType is passed as the notification id, so each id shows at most one notification at a
     * time.
     */
    private void sendNotification(String title, String summary, PendingIntent pendingIntent,
            boolean sound, boolean vibrate, int ntfType) {
        // 创建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        builder.setContentText(summary);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        notification.tickerText = title;
        // Sound overwrites the defaults bits while vibration ORs into them, so with both flags set
        // the result is DEFAULT_SOUND | DEFAULT_VIBRATE.
        if (sound) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ntfType, notification);
    }
}
