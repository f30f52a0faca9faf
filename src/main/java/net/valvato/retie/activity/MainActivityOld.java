/*
 * Runs a four-tab main screen where choosing a tab on the TabBar swaps the fragment shown in the
 * tag container. Each tab's fragment is cached under its tab index through a soft reference, so a
 * fragment that was detached can be attached again instead of rebuilt. The starting tab comes from
 * the "defaultindex" intent extra, both at creation and when a new intent arrives. Listener
 * callbacks push unread counts onto the tab badges, and the back key only exits on a second press
 * within three seconds.
 */
package net.valvato.retie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TabBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.fragment.HotTagFragment;
import net.valvato.retie.fragment.MoreTagFragment;
import net.valvato.retie.fragment.MyTagFragment;
import net.valvato.retie.fragment.SubScriptionTagFragment;
import net.valvato.retie.listener.OnTabBarNewsListener;

public class MainActivityOld extends BaseActivity implements RadioGroup.OnCheckedChangeListener, OnTabBarNewsListener
{
	/**
	 * Keyed by checkedId, which is used as tab index 0 to 3; the soft reference lets the collector
	 * reclaim an idle fragment, after which onCheckedChanged builds a fresh one.
	 */
	private SparseArray<SoftReference<Fragment>> mFragmentCache;
	private TabBar mTabBar;
	/**
	 * 0 means the next back press only warns; 1 means a press inside the three second window
	 * exits.
	 */
	private int mBackCount = 0;
	/**
	 * Read only when the third tab's fragment is first built.
	 */
	private String mExt;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Config.IS_MAINACTIVITY_OPEN=true;
		mFragmentCache = new SparseArray<SoftReference<Fragment>>(4);
		setContentView(R.layout.main_activity);

		mTabBar = (TabBar) findViewById(R.id.tab_bar);
		mTabBar.setVisibility(View.VISIBLE);
		ArrayList<String> tabTitles = new ArrayList<String>();
		tabTitles.add("热点");
		tabTitles.add("订阅");
		tabTitles.add("我");
		tabTitles.add("设置");

		ArrayList<Integer> tabIcons = new ArrayList<Integer>();
		tabIcons.add(R.drawable.hot_tab_btn_unselect);
		tabIcons.add(R.drawable.subscription_tab_btn_unselect);
		tabIcons.add(R.drawable.personal_tab_btn_unselect);
		tabIcons.add(R.drawable.setting_tab_btn_unselect);

		ArrayList<Integer> tabIndicatorIcons = new ArrayList<Integer>();
		tabIndicatorIcons.add(R.drawable.hot_tab_btn_selected);
		tabIndicatorIcons.add(R.drawable.subscription_tab_btn_selected);
		tabIndicatorIcons.add(R.drawable.personal_tab_btn_selected);
		tabIndicatorIcons.add(R.drawable.setting_tab_btn_selected);

		// The three lists are read by position, so entry i of each describes tab i, matching the
		// switch cases in onCheckedChanged and the badge indices below.
		mTabBar.setTabs(tabTitles, tabIcons, tabIndicatorIcons);
		mTabBar.setTabTextSize(getResources().getDimension(R.dimen.tab_text_size));
		mTabBar.setTabTextColor(getResources().getColor(R.color.tab_btn_font_normal_color));
		mTabBar.setTabTextIndicatorColor(getResources().getColor(R.color.tab_btn_font_selected_color));
		mTabBar.setOnCheckedChangeListener(this);

		// A missing extra gives 0, the first tab; the listener is registered before this
		// selection, and onCheckedChanged is the only place a tab fragment gets added.
		int index = getIntent().getIntExtra("defaultindex", 0);
		mExt=getIntent().getStringExtra("ext");
		mTabBar.setSelection(index);
	}

	@Override
	protected void onLoadData()
	{

	}

	@Override
	protected void onLoadCancelled()
	{

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		FragmentTransaction ft = mFragmentManager.beginTransaction();

		// Detach the old TagFragment if there is any.
		Fragment oldFragment = mFragmentManager.findFragmentById(R.id.tag_container);
		// Detaching keeps the fragment in the manager but drops its view, so a later attach
		// restores it without a new instance.
		if (oldFragment != null)
		{
			ft.detach(oldFragment);
		}

		// try to find the new Fragment in the mFragmentCache. If not, create a new.
		Fragment fragment = null;
		// Example: choosing tab 1 for the first time finds no entry, builds the subscription
		// fragment, stores it and adds it; choosing tab 1 again attaches that same instance if the
		// reference still holds it.
		SoftReference<Fragment> oldCache = mFragmentCache.get(checkedId);
		if (oldCache != null)
		{
			fragment = mFragmentCache.get(checkedId).get();
		}
		
		// Null means either never created or reclaimed by the collector.
		if (fragment == null)
		{
			switch (checkedId)
			{
				case 0:
					fragment = HotTagFragment.newInstance();
					break;
				case 1:
					// The statistics event fires only when this fragment is built, not on every
					// selection of the tab.
					Tools.Statistics(this, "v_mysubscribe");
					fragment = SubScriptionTagFragment.newInstance();
					break;
				case 2:
					fragment = MyTagFragment.newInstance();
					((MyTagFragment) fragment).setExt(mExt);
					break;
				case 3:
					fragment=MoreTagFragment.newInstance();
					break;
			}
			SoftReference<Fragment> newCache = new SoftReference<Fragment>(fragment);
			mFragmentCache.put(checkedId, newCache);
			ft.add(R.id.tag_container, fragment, fragment.toString());
		}
		else
		{
			ft.attach(fragment);
		}
		// Detach and add or attach are committed together, so the old and new fragments switch in
		// a single transaction.
		ft.commit();
	}

	@Override
	protected boolean onBackKeyEvent()
	{
		boolean result = true;
		// The first press warns and starts a timer that clears the flag after 3000 ms; a second
		// press before then marks the app as exiting and lets the base class handle it.
		if (mBackCount == 0)
		{
			mBackCount = 1;
			CustomToast.getInstance(this).showToast("再按一次退出", Toast.LENGTH_LONG);
			Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the timer's own thread, not the UI thread.
					mBackCount = 0;
				}
			}, 3 * 1000);
		}
		else if (mBackCount == 1)
		{
			isExitApp = true;
			result = super.onBackKeyEvent();
		}
		else
		{
			result = super.onBackKeyEvent();
		}

		return result;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Both analytics agents are told about resume here and pause in onPause, keeping the calls
		// paired.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	@Override
	protected void onStart ()
	{
	    super.onStart ();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only the tab index is read again; mExt keeps the value from onCreate.
		int index = intent.getIntExtra("defaultindex", 0);
		mTabBar.setSelection(index);
	}
	@Override
	public void OnHotHasNews(int hots)
	{
		// Badge index 0 to 3 follows the tab order set in onCreate.
		mTabBar.showTabNews(0,hots);
	}
	@Override
	public void OnSubscriptionHasNews(int subscriptions)
	{
		mTabBar.showTabNews(1,subscriptions);
	}
	@Override
	public void OnMyHasNews(int mys)
	{
		mTabBar.showTabNews(2,mys);
	}
	@Override
	public void OnSettingHasNews(int settings)
	{
		mTabBar.showTabNews(3,settings);
	}
}
