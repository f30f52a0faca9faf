/*
 * Shows hot threads split by channel: a SubNavbar of channel titles above a ChannelViewPager that
 * holds one HotThreadsFragment per channel. onLoadData first uses the channels stored through
 * ChannelDBHelper. It fetches them from the portal channel API only when none are stored or
 * Config.CLOUD_CHANNEL_VERSION is newer than the saved version, and a fetched list then replaces
 * the stored one. refreshView hands one new adapter to both the pager and the navbar so their
 * positions match. Two listeners keep the selection in step in both directions.
 */
package net.valvato.retie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.ChannelViewPager;
import net.valvato.framework.ui.widget.SubNavbar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.model.PortalChannelModel;
import net.valvato.retie.model.submodel.ChannelItemOld;
import net.valvato.retie.storage.ChannelDBHelper;
import net.valvato.retie.storage.GlobalDBHelper;

public class HotTagFragment extends BaseFragment {
	
	/**
	 * Backs the pager adapter, whose positions follow this list's order; it must be non-null
	 * before refreshView, since getCount reads its size.
	 */
	private ArrayList<ChannelItemOld> mChannels;
	private SubNavbar mSubNavbar;
	private ChannelViewPager mContentPager;
	private HotThreadPagerAdapter mAdapter;

	public class HotThreadPagerAdapter extends FragmentPagerAdapter {
		public HotThreadPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when no fragment exists yet for a position.
			// Each page is built from its channel's id.
			return HotThreadsFragment.newInstance(mChannels.get(position).getCnId());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mChannels.get(position).getName();
		}

		@Override
		public int getCount() {
			return mChannels.size();
		}

	}
	/** viewpager页翻动时，改变subnavbar相应标签为选中状态监听接口 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(final int position) {
			// The navbar selection follows the page after a 200 ms delay.
			mSubNavbar.postDelayed(new Runnable() {

				@Override
				public void run() {
					mSubNavbar.setSelection(position);
				}
			}, 200);
		}

	};
	/** 点击subnavbar上标题时，进行viewpager页面切换 */
	private AdapterView.OnItemClickListener mOnTitleClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A title click scrolls the pager smoothly. The resulting onPageSelected then moves
			// the navbar selection.
			mContentPager.setCurrentItem(position, true);
		}
	};
	private AsyncListener<PortalChannelModel> mReadChannelsListener = new AsyncListener<PortalChannelModel>() {

		@Override
		public void onSucceed(PortalChannelModel result, boolean isCache) {
			dismissLoading();
			// The fetched channels are shown first. The stored list is then cleared and rewritten
			// so it matches exactly, and the version is saved so later loads use the database
			// until the cloud version rises.
			mChannels = result.getChannels();
			refreshView();
			ChannelDBHelper.getInstance().deleteAll();
			ChannelDBHelper.getInstance().saveAll(mChannels);
			GlobalDBHelper.getInstance().saveChannelVersion(result.getSys().getChannel());
		}

		@Override
		public void onFailed(String error) {
			// Dismissing the loading view and showing the error are posted to the UI thread with
			// runOnUiThread.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissLoading();
					showError();
				}
			});
		}

		@Override
		public void onProgressUpdate(PortalChannelModel result, boolean isCache) {

		}
	};

	public static HotTagFragment newInstance() {
		HotTagFragment fragment = new HotTagFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hot_tag_fragment, null);
		mContentPager = (ChannelViewPager) view.findViewById(R.id.content_pager);
		mSubNavbar = (SubNavbar) view.findViewById(R.id.sub_navbar);
		mSubNavbar.setTitleTextSize(getResources().getDimension(R.dimen.sub_nav_bar_text_size));
		mSubNavbar.setTitleTextIndicatorSize(getResources().getDimension(R.dimen.sub_nav_bar_text_indicator_size));
		mSubNavbar.setTitleTextColor(getResources().getColor(R.color.subnavbar_font_normal_color));
		mSubNavbar.setTitleIndicatorColor(getResources().getColor(R.color.subnavbar_font_normal_color));
		mSubNavbar.setBackgroundResource(R.drawable.bg_titlebar);
		return view;
	}

	@Override
	public void onRefreshFragment() {
		onLoadData();
		super.onRefreshFragment();
	}

	private void refreshView() {
		// A new adapter is built on each call, using the child fragment manager because the pages
		// are nested fragments.
		mAdapter = new HotThreadPagerAdapter(getChildFragmentManager());
		mContentPager.setAdapter(mAdapter);
		mContentPager.setOnPageChangeListener(mOnPageChangeListener);
		mSubNavbar.setAdapter(mAdapter);
		mSubNavbar.setOnItemClickListener(mOnTitleClick);
	}

	@Override
	protected void onLoadData() {
		mChannels = ChannelDBHelper.getInstance().getAll();
		int localChannelVer = GlobalDBHelper.getInstance().getChannelVersion();
		// For example, stored version 3 with cloud version 4 triggers a fetch, while equal
		// versions reuse the stored channels.
		if (mChannels == null || mChannels.size() == 0 || Config.CLOUD_CHANNEL_VERSION > localChannelVer) {
			// The loading view is shown over the content pager while the channel request runs.
			showLoading(null, R.id.content_pager);
			ApiFactory.getInstance().getPortalChannelApi(false, false).asyncRequest(null, mReadChannelsListener);
		} else {
			refreshView();
		}
	}

	@Override
	protected void onLoadCancelled() {
	}

	@Override
	public void onDestroy() {
		mReadChannelsListener = null;
		super.onDestroy();
	}

}
