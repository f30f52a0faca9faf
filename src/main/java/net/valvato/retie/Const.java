/*
 * Collects app-wide constants: service keys and ids, the polling window and intervals, activity
 * request and result codes, and the Intent extra keys that activities and notifications use to
 * pass data.
 */
package net.valvato.retie;

/**
 * 常量类
 */
public class Const {

    public static final String PUBLIC_KEY = "YOUR_PUBLIC_KEY";

    public static final String SOSO_APP_NAME = "DailyPopThreads";

    public static final String SOSO_APP_KEY = "YOUR_SOSO_APP_KEY";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final String WX_APP_KEY = "YOUR_WX_APP_KEY";

    public static final Boolean WX_CHECK_SIG = true;

    /**
     * 栏目轮询默认时间间隔
     */
    public static final int POLLING_DEFAULT_TIME_SLOT = 10 * 60;

    /**
     * 轮询开始时间：上午6点开始 6
     */
    public static final int POLLING_START = 6;

    /**
     * 轮询结束时间：晚上10点结束 22
     */
    public static final int POLLING_END = 22;

    /**
     * 开发环境轮询时间间隔(分钟)：默认为两小时
     */
    public static final int POLLING_START_DEV_MINUTES = 2 * 60;

    /**
     * 定义下拉刷新的最小时间间隔(毫秒)
     */
    public static final int START_PULLTOREFRESH_MINTIME = 1000;

    /**
     * 请求码与结果码
     */
    public static final int REQUEST_NONE = 0;

    /**
     * Request and result codes are passed between activities to report whether favorites or
     * subscriptions changed.
     */
    public static final int REQUEST_FAV = 1;

    public static final int REQUEST_SUB = 2;

    public static final int RESULT_NONE = 0;

    public static final int RESULT_FAV_CHANGED = 1;

    public static final int RESULT_SUB_CHANGED = 2;

    /**
     * Equals RESULT_FAV_CHANGED | RESULT_SUB_CHANGED, 1 | 2 = 3, for when both changed.
     */
    public static final int RESULT_FAV_SUB_CHANGED = 3;

    // 通知事件
    public static final String INTENT_EVENT = "event";

    public static final int EVENT_NONE = 0;

    public static final int EVENT_POLLING = 1;

    public static final String IS_OPEN_FROM_NOTIFY = "isOpenFromNotify";

    // Intent传递的数据的Key
    public static final String DATATYPE_DEFAULTINDEX = "defaultindex";
    /**
     * MainActivity.onCreate reads this extra and passes it to loadMyAtFragment when the
     * defaultindex extra is 2.
     */
    public static final String DATATYPE_EXT = "ext";
    public static final String DATATYPE_AID = "aId";
}
