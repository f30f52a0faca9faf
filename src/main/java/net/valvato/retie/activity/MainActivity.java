/*
 * Runs the main screen: a SlidingMenu with the channel list view on the left, the profile
 * fragment's view on the right, and the selected channel's fragment in main_layout. onLoadData
 * uses the stored index-start model when one exists and otherwise requests it from the network;
 * either path fills the three channel lists, picks mCnId, shows that channel's fragment and
 * redraws both sides. Picking a channel only records it and closes the menu, and the fragment swap
 * runs in the close listener. Tag and login receivers registered in onCreate are unregistered in
 * onDestroy.
 */
package net.valvato.retie.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.app.ValvatoApp;
import net.valvato.retie.fragment.HotThreadsFragment;
import net.valvato.retie.fragment.MyTagFragment;
import net.valvato.retie.fragment.ProfileFragment;
import net.valvato.retie.listener.OnChannelChangedListener;
import net.valvato.retie.listener.OnSlidingMenuOpenListener;
import net.valvato.retie.model.ArticleChannelModel;
import net.valvato.retie.model.ChannelMyFollowModel;
import net.valvato.retie.model.IndexStartModel;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.model.submodel.SysItem;
import net.valvato.retie.receiver.MyTagReceiver;
import net.valvato.retie.receiver.ReplyLoginReceiver;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.retie.view.LeftSideView;

/**
 * 今日热帖主页，包含左边的栏目列表，右边的个人页，中间的今日热帖列表
 */
public class MainActivity extends BaseActivity implements OnSlidingMenuOpenListener, OnChannelChangedListener,
        MyTagReceiver.OnTagRefreshListener, ReplyLoginReceiver.OnLoginRefreshListener {

    private TitleBar mTitleBar;

    LeftSideView mLeftView;

    /**
     * Its view is built by calling onCreateView directly and used as the secondary menu; the
     * fragment is never added through a transaction.
     */
    ProfileFragment mRightFragment;

    private SlidingMenu menu;

    /**
     * The three lists are replaced wholesale by each successful load and handed to the side views
     * by refreshSides.
     */
    private ArrayList<ChannelItem> mRecommend;
    private ArrayList<ChannelItem> mChannels;

    /**
     * 我的关注
     */
    private ArrayList<ChannelItem> mMyFollow;

    /**
     * Selected channel id, used both as the key into mFragmentCache and as the left list's
     * selection; it stays 0 until a loaded model supplies one.
     */
    private int mCnId;

    private String mCnName;

    private String mExt;

    /**
     * 栏目Fragment缓存，方便切换复用
     */
    private SparseArray<SoftReference<HotThreadsFragment>> mFragmentCache;

    /**
     * 0 means no recent back press; a first press sets it to 1 and a timer sets it back to 0 after
     * 3000 ms, so only a second press within that window exits.
     */
    private int mBackCount = 0;

    /**
     * Recorded when a menu opens and read when it closes, so the close listener knows whether the
     * left side was the one shown.
     */
    private boolean showingLeftBefore = false;

    private SlidingMenu.OnOpenedListener mOnOpenedListener = new SlidingMenu.OnOpenedListener() {

        @Override
        public void onOpened() {
            if (menu.isSecondaryMenuShowing()) {
                showingLeftBefore = false;
            } else {
                showingLeftBefore = true;
            }
        }
    };

    /**
     * Set by channelChanged and consumed by the close listener, so the fragment swap happens after
     * the menu has closed.
     */
    private boolean needRefresh = false;

    private SlidingMenu.OnClosedListener mClosedListener = new SlidingMenu.OnClosedListener() {

        @Override
        public void onClosed() {
            if (showingLeftBefore) {
                // Edit mode is cancelled only when the left menu was the one open; closing the
                // right menu leaves the left view as it is.
                mLeftView.CancelEditMode();
            }

            // 关闭侧边栏后才刷新列表
            if (needRefresh) {
                needRefresh = false;
                // Passing null builds a new fragment without preloaded articles, so it loads its
                // own data.
                refreshChangedChannelView(null);
            }

            if (Config.MYFOLLOW_CHANGED) {
                // 栏目已更改，重新刷新栏目列表
                Config.MYFOLLOW_CHANGED = false;
                // Reloads the side lists with cache allowed and readonly false, after another
                // screen changed the followed channels.
                loadSidesData(true, false);
            }
        }
    };

    /**
     * The SlidingMenu is created and both sides set before the title bar buttons can open them,
     * and the fragment cache exists before loadMyAtFragment or onLoadData can show a channel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.IS_MAINACTIVITY_OPEN = true;
        setContentView(R.layout.main_activity);

        Intent intent = getIntent();
        mExt = intent.getStringExtra(Const.DATATYPE_EXT);
        menu = new SlidingMenu(this);
        setSideView();

        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        mTitleBar.setTitle("今日热帖");
        mTitleBar.setTitleLoadingIconVisibility(true);
        mTitleBar.setLeftBtn(R.drawable.icon_titlebar_list, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnLeftSideOpen();
            }
        });

        mTitleBar.setRightBtn(R.drawable.icon_titlebar_person, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnRightSideOpen();
            }
        });

        mFragmentCache = new SparseArray<SoftReference<HotThreadsFragment>>();
        // defaultindex 为 2 时显示我的at或回复
        if (2 == intent.getIntExtra(Const.DATATYPE_DEFAULTINDEX, 0)) {
            // Opens the at/reply view on tab 0 over the main list, with the notification's ext
            // value.
            loadMyAtFragment(0, mExt);
        }
        onLoadData();

        // References are kept so onDestroy can unregister both receivers.
        receiver = MyTagReceiver.registerReceiver(this);
        loginReceiver = ReplyLoginReceiver.registerReceiver(this);
    }

    /**
     * LEFT_RIGHT mode enables both menus; the behind offset leaves side_view_subwidth pixels of
     * content visible, and a scroll scale of 0 keeps the menu still while the content slides over
     * it.
     */
    private void setSideView() {
        // customize the SlidingMenu
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidth(0);
        int offset = getResources().getDimensionPixelSize(R.dimen.side_view_subwidth);
        menu.setBehindOffset(offset);
        menu.setBehindScrollScale(0f);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setOnOpenedListener(mOnOpenedListener);
        menu.setOnClosedListener(mClosedListener);

        setLeftSideView();
        setRightSideView();
    }

    private void setLeftSideView() {
        mLeftView = new LeftSideView(this);
        mLeftView.setFragmentManager(getSupportFragmentManager());
        mLeftView.setOnChannelChangedListener(this);
        menu.setMenu(mLeftView);
    }

    /**
     * setActivity runs before onCreateView so the fragment has its activity before its view is
     * built; the container and saved state are both null.
     */
    private void setRightSideView() {
        mRightFragment = ProfileFragment.newInstance();
        mRightFragment.setActivity(this);
        menu.setSecondaryMenu(mRightFragment.onCreateView(getLayoutInflater(), null, null));
    }

    private void refreshSides() {
        refreshLeft();
        refreshRight();
    }

    private void refreshLeft() {
        mLeftView.refreshInBack(mChannels, mMyFollow);
    }

    private void refreshRight() {
        mRightFragment.initAdapter(mRecommend);
    }

    @Override
    public void OnLeftSideOpen() {
        menu.showMenu();
    }

    @Override
    public void OnRightSideOpen() {
        menu.showSecondaryMenu();
    }

    /**
     * Trace: first press, count 0, shows the toast and returns true without exiting; a second
     * press within 3 s, count 1, marks the app for exit and defers to the base handler; any other
     * count goes straight to the base handler.
     */
    @Override
    protected boolean onBackKeyEvent() {
        boolean ret = true;
        if (mBackCount == 0) {
            mBackCount = 1;
            CustomToast.getInstance(this).showToast("再按一次退出", Toast.LENGTH_LONG);
            Timer mCancelTimer = new Timer();
            mCancelTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mBackCount = 0;
                }
            }, 3000);
        } else if (mBackCount == 1) {
            isExitApp = true;
            ret = super.onBackKeyEvent();
        } else {
            ret = super.onBackKeyEvent();
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        StatService.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }

    /**
     * 切换栏目时使用，根据mCnId显示对应栏目的Fragment，优先使用缓存
     */
    private void refreshChangedChannelView(ArticleChannelModel articleChannelModel) {
        // Fragments are held through soft references keyed by channel id, so under memory pressure
        // an entry can be cleared and a fresh fragment is then created for that channel.
        if (mFragmentCache == null) {
            mFragmentCache = new SparseArray<SoftReference<HotThreadsFragment>>();
        }
        HotThreadsFragment fragment;
        SoftReference<HotThreadsFragment> tmpCache = mFragmentCache.get(mCnId);
        if (tmpCache == null || tmpCache.get() == null) {
            fragment = HotThreadsFragment.newInstance(mCnId);
            fragment.setTitleBar(mTitleBar);
            // Preloaded articles reach only a newly created fragment; a cached one keeps the data
            // it already has.
            if (articleChannelModel != null) {
                fragment.setArticleChannelModel(articleChannelModel);
            }
            SoftReference<HotThreadsFragment> newCache = new SoftReference<HotThreadsFragment>(fragment);
            mFragmentCache.put(mCnId, newCache);
        } else {
            fragment = tmpCache.get();
            Fragment oldFragment = mFragmentManager.findFragmentById(R.id.main_layout);
            // A cached fragment causes no transaction when it is already the one in main_layout or
            // when that container holds no fragment.
            if (oldFragment == null || oldFragment == fragment) {
                return;
            }
        }

        // The title bar's refresh action is pointed at whichever fragment is about to be shown.
        mTitleBar.setOnTitleRefreshListener(fragment);
        FragmentTransaction fragTran = mFragmentManager.beginTransaction();
        fragTran.replace(R.id.main_layout, fragment, fragment.toString());
        fragTran.commit();
    }

    /**
     * Two paths: with a stored index-start model the screen is built at once from it; without one
     * a loading view is shown and the network listener builds the screen and stores the result.
     */
    @Override
    protected void onLoadData() {

        IndexStartModel indexStartModel = GlobalDBHelper.getInstance().getIndexStartModel();
        if (indexStartModel == null) {
            // 使用indexStart方式请求网络栏目和文章
            showLoading(getString(R.string.loading_text), R.id.main_layout);
            HashMap<String, Object> getParams = new HashMap<String, Object>();
            getParams.put("versionId", Config.VERSION_CODE);
            getParams.put("device", Build.BRAND + " " + Build.MODEL);
            getParams.put("splashId", Config.CLOUD_SPLASH_VERSION);
            ApiFactory.getInstance().getIndexStartApi(true, true).asyncRequest(getParams, mIndexStartModelListener);
        } else {
            ChannelMyFollowModel cmfModel = indexStartModel.getChannelMyFollowModel();

            mChannels = cmfModel.getChannels();
            mMyFollow = cmfModel.getMyfollow();
            mRecommend = cmfModel.getRecommend();
            ArticleChannelModel articleChannelModel = indexStartModel.getArticleChannelModel();
            // Becomes false when the stored channel has a null or empty article list; the model is
            // then dropped so the fragment loads its own articles, and the side lists are
            // requested again.
            boolean isChannelMyFollowModelOk = true;
            if (articleChannelModel != null) {
                mCnId = articleChannelModel.getCnId();
                Config.DEFAULT_CNID = mCnId;
                if (articleChannelModel.getArticles() == null || articleChannelModel.getArticles().size() == 0) {
                    isChannelMyFollowModelOk = false;
                    articleChannelModel = null;
                }
            }
            refreshChangedChannelView(articleChannelModel);
            mLeftView.setSelectedCnId(mCnId);
            refreshSides();
            if (!isChannelMyFollowModelOk) {
                loadSidesData(true, true);
            }

            // 有提示或我的消息时发送状态标记
            SysItem sys = indexStartModel.getSys();
            // The bitwise OR is nonzero when either count is nonzero: prompt 0 and my 3 gives 3,
            // so a mark is sent; both 0 sends nothing.
            if (sys != null && (sys.getPrompt() | sys.getMy()) != 0) {
                StatusMonitor.getInstance().sendMark(sys);
            }
        }
    }

    private AsyncListener<IndexStartModel> mIndexStartModelListener = new AsyncListener<IndexStartModel>() {

        @Override
        public void onSucceed(IndexStartModel result, boolean isCache) {
            dismissLoading();

            ChannelMyFollowModel cmfModel = result.getChannelMyFollowModel();
            mChannels = cmfModel.getChannels();
            mMyFollow = cmfModel.getMyfollow();
            mRecommend = cmfModel.getRecommend();
            ArticleChannelModel articleChannelModel = result.getArticleChannelModel();
            if (articleChannelModel != null) {
                mCnId = articleChannelModel.getCnId();
                Config.DEFAULT_CNID = mCnId;
            }
            refreshChangedChannelView(articleChannelModel);
            mLeftView.setSelectedCnId(mCnId);
            refreshSides();
            GlobalDBHelper.getInstance().saveIndexStartModel(result);
        }

        @Override
        public void onProgressUpdate(IndexStartModel result, boolean isCache) {
        }

        @Override
        public void onFailed(String errorText) {
            dismissLoading();
            showError(R.id.main_layout);
            loadSidesData(true, true);
        }
    };

    /**
     * Both flags are passed through to the API factory unchanged, and no request parameters are
     * sent.
     */
    private void loadSidesData(boolean needCache, boolean readonly) {
        ApiFactory.getInstance().getChannelMyFollowApi(needCache, readonly)
                .asyncRequest(null, mChannelsMyFollowListener);
    }

    /**
     * Progress and success results are handled the same way: each one replaces all three lists and
     * redraws both sides, while a failure leaves the previous lists in place.
     */
    private AsyncListener<ChannelMyFollowModel> mChannelsMyFollowListener = new AsyncListener<ChannelMyFollowModel>() {

        @Override
        public void onSucceed(ChannelMyFollowModel result, boolean isCache) {
            mChannels = result.getChannels();
            mMyFollow = result.getMyfollow();
            mRecommend = result.getRecommend();
            refreshSides();
        }

        @Override
        public void onFailed(String errorText) {
        }

        @Override
        public void onProgressUpdate(ChannelMyFollowModel result, boolean isCache) {
            mChannels = result.getChannels();
            mMyFollow = result.getMyfollow();
            mRecommend = result.getRecommend();
            refreshSides();
        }

    };

    @Override
    protected void onLoadCancelled() {
        dismissLoading();
    }

    /**
     * Records the choice and closes the menu; the title reads 今日热帖 when the id equals
     * Config.DEFAULT_CNID, and the fragment swap waits for the close listener through needRefresh.
     */
    @Override
    public void channelChanged(int cnId, String cnName) {
        mCnId = cnId;
        mCnName = cnName;
        needRefresh = true;

        mTitleBar.setTitle(mCnId == Config.DEFAULT_CNID ? "今日热帖" : mCnName);
        menu.showContent();
    }

    /**
     * Called by MyTagReceiver to reload the side lists with cache allowed and readonly false.
     */
    @Override
    public void refreshUI() {
        loadSidesData(true, false);
    }

    /**
     * Called by ReplyLoginReceiver; the profile fragment is told of a login change with a null
     * argument.
     */
    @Override
    public void refreshLoginUI() {
        if (mRightFragment != null) {
            mRightFragment.onSuccess(null);
        }
    }

    private MyTagReceiver receiver;
    private ReplyLoginReceiver loginReceiver;

    /**
     * Either receiver may be null if registration returned none, so each is checked before
     * unregistering through the application instance.
     */
    @Override
    public void onDestroy() {
        if (receiver != null)
            ValvatoApp.getInstance().unregisterReceiver(receiver);
        if (loginReceiver != null)
            ValvatoApp.getInstance().unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    /**
     * The fragment is shown as a dialog with an empty tag; the start tag joins 3 and ext, so ext
     * "abc" gives "3|abc" and a null ext gives "3|null".
     */
    void loadMyAtFragment(int tabIndex, String ext) {
        MyTagFragment fragment = MyTagFragment.newInstance(tabIndex);
        fragment.setExt(ext);
        fragment.show(getSupportFragmentManager(), "");
        Config.APP_START_TAG = "3|" + ext;
    }

    @Override
    public void onReceiveStatusAlarm(String alarmMsg, View.OnClickListener alarmAction, boolean isDismissable,
                                     long delayMillis) {
        showBanner(alarmMsg, alarmAction, isDismissable, delayMillis, null);
    }

    @Override
    public void onDismissStatusAlarm() {
        dismissBanner();
    }

    /**
     * A prompt of exactly -1 shows the title bar dot and any other value hides it; a count of 1 to
     * 99 is shown as is, 100 or more shows "99+", and zero or less clears and hides the badge.
     */
    @Override
    public void onReceiveStatusMark(SysItem sys) {
        if (sys != null) {
            // 显示标题栏提示红点
            if (sys.getPrompt() == -1) {
                mTitleBar.setTipsVisibility(true);
            } else {
                mTitleBar.setTipsVisibility(false);
            }
            // 显示我的圆点
            int reminderCount = sys.getMy();
            TextView my_msg_remind = (TextView) findViewById(R.id.my_msg_remind);
            my_msg_remind.setGravity(Gravity.CENTER);
            if (reminderCount > 0) {
                if (reminderCount <= 99) {
                    my_msg_remind.setText("" + reminderCount);
                } else {
                    my_msg_remind.setText("99+");
                }
                my_msg_remind.setVisibility(View.VISIBLE);
            } else {
                my_msg_remind.setText("");
                my_msg_remind.setVisibility(View.GONE);
            }
        }
    }

}
