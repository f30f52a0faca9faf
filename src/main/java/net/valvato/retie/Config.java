/*
 * Holds process-wide settings in static fields that any class can read or set, filled once by
 * initialize from package info, display metrics, the device id, the global database helper and the
 * network check, after which the analytics SDK is configured. The isInitialized guard makes later
 * calls return at once, and because the flag is set only at the end, a step that throws leaves the
 * next call to run everything again. setQQLoginStatus is also callable alone whenever the account
 * changes, keeping IS_LOGIN, USER_NICKNAME and USER_AVATAR_URL consistent. Change flags such as
 * MYFOLLOW_CHANGED are set and cleared by other classes.
 */
package net.valvato.retie;

import android.content.Context;
import android.util.DisplayMetrics;

import com.mobclick.android.MobclickAgent;
import com.umeng.common.Log;

import java.util.Locale;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.app.ValvatoApp;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.storage.GlobalDBHelper;

public class Config {

    public static int VERSION_CODE;

    public static String VERSION_Name;

    public static float DENSITY;

    public static int SCREEN_WIDTH;

    public static int SCREEN_HEIGHT;

    public static String PRIVATE_KEY;

    public static String IMEI;

    public static boolean IS_PUSHING = true;
    public static boolean IS_PUSHING_MESSAGE = true;
    public static boolean IS_PUSHING_REPLY = true;
    public static boolean IS_PUSHING_DIG = true;
    /**
     * 消息通知是否有声音
     */
    public static boolean IS_SOUND_ENABLE = true;

    /**
     * 消息通知是否震动
     */
    public static boolean IS_VIBRATE_ENABLE = true;

    /**
     * 启动标记，例如打开我的at或回复时为 3|ext
     */
    public static String APP_START_TAG;

    /**
     * 前台标志
     */
    public static boolean IS_APP_FOREGROUND = false;

    /**
     * 用户头像地址
     */
    public static String USER_AVATAR_URL = null;

    /**
     * 用户昵称，默认为 我
     */
    public static String USER_NICKNAME = "我";

    /**
     * 是否已登录
     */
    public static boolean IS_LOGIN = false;

    /**
     * 是否加载图片，默认为是
     */
    public static boolean IS_SHOW_PIC = true;

    /**
     * 云端栏目更新版本号
     */
    public static int CLOUD_CHANNEL_VERSION = 1;

    /**
     * 云端闪屏更新版本号
     */
    public static int CLOUD_SPLASH_VERSION = 1;

    /**
     * 网络类型
     */
    public static int NETWORK_TYPE = 0;

    /**
     * 首屏显示的默认栏目ID
     */
    public static int DEFAULT_CNID = 0;

    public static boolean IS_MAINACTIVITY_OPEN = false;

    /**
     * 是否有新版本
     */
    public static boolean HAVE_NEW_VERSION = false;

    /**
     * 分辨率索引，用于显示图片
     */
    public static int RESOLUTION_INDEX = 0;

    /**
     * 头版模板版本号
     */
    public static int HTML_TEMPLATE_VERSION;

    /**
     * 收藏已更改标志，用于刷新收藏页
     */
    public static boolean FAVORITE_CHANGED = false;

    public static boolean SUBSCRIPTION_CHANGED = false;

    /**
     * 我的关注已更改标志，用于刷新侧边栏栏目列表
     */
    public static boolean MYFOLLOW_CHANGED = false;

    /**
     * Set true only as the last step of initialize, so a partial run is retried on the next call.
     */
    private static boolean isInitialized = false;

    /**
     * Only the version lookup, display metrics and analytics calls use the passed context; the
     * IMEI is read through the application instance instead.
     */
    public static void initialize(Context context) {
        if (isInitialized) {
            return;
        }
        VERSION_CODE = Tools.getVersionCode(context);
        VERSION_Name = Tools.getVersionName(context);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        DENSITY = dm.density;
        int screenWidth = dm.widthPixels;
        // Wider screens get a smaller index: 1080 px gives 1, 720 px gives 2 because the test is
        // strictly greater than 720, and 480 px or less gives 3.
        if (screenWidth > 720) {
            RESOLUTION_INDEX = 1;
        } else if (screenWidth > 480) {
            RESOLUTION_INDEX = 2;
        } else {
            RESOLUTION_INDEX = 3;
        }

        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;

        IMEI = Tools.getIMEI(ValvatoApp.getInstance());
        PRIVATE_KEY = GlobalDBHelper.getInstance().getAuthKey();
        // When the stored auth key equals "-1", an update-check model is requested with the
        // current version code.
        if ("-1".equals(PRIVATE_KEY)) {
            Tools.getUpdateCheckModel(VERSION_CODE);
        }
        // The master push switch is on only when the stored push mode is exactly 1; any other
        // value turns it off.
        IS_PUSHING = GlobalDBHelper.getInstance().getPushMod() == 1;
        IS_PUSHING_MESSAGE = GlobalDBHelper.getInstance().getMessagePush();
        IS_PUSHING_REPLY = GlobalDBHelper.getInstance().getMessageReplyMe();
        IS_PUSHING_DIG = GlobalDBHelper.getInstance().getMessageDigMe();
        IS_SOUND_ENABLE = GlobalDBHelper.getInstance().getSoundEnable();
        IS_VIBRATE_ENABLE = GlobalDBHelper.getInstance().getVibrateEnable();
        QQAccountModel QQAccount = GlobalDBHelper.getInstance().getQQAccount();
        setQQLoginStatus(QQAccount);
        NETWORK_TYPE = Tools.getNet();

        // 配置友盟SDK
        Log.LOG = BuildConfig.DEBUG;
        MobclickAgent.setDebugMode(BuildConfig.DEBUG);
        // Sessions resumed within 60 000 ms (one minute) are counted as the same analytics
        // session.
        MobclickAgent.setSessionContinueMillis(60 * 1000L);
        MobclickAgent.onError(context);

        isInitialized = true;
    }

    /**
     * A null account or an empty Uin resets all three login fields to the same values the fields
     * start with, so logging out restores the defaults.
     */
    public static void setQQLoginStatus(QQAccountModel account) {
        if (account == null || Tools.stringIsNullOrEmpty(account.Uin)) {
            IS_LOGIN = false;
            USER_NICKNAME = "我";
            USER_AVATAR_URL = null;
        } else {
            if (Tools.stringIsNullOrEmpty(account.ImageUrl)) {
                // 没有头像地址时按QQ号拼出空间头像地址
                USER_AVATAR_URL = String.format(Locale.CHINA, "http://qlogo%d.store.qq.com/qzone/%s/%s/30",
                        Tools.getRandomInt(1, 4), account.Uin, account.Uin);
            } else {
                USER_AVATAR_URL = account.ImageUrl;
            }
            // The nickname is taken as stored, and IS_LOGIN is set only after the avatar and
            // nickname are in place.
            USER_NICKNAME = account.Nick;
            IS_LOGIN = true;
        }

    }

}
