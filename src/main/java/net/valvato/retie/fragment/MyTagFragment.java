/*
 * Hosts a full-screen dialog with a title bar, a three-tab navbar and a ViewPager of child
 * fragments for mentions, comments and favorites. The navbar and the pager drive each other: a
 * checked change moves the pager, and a selected page updates the navbar, mContentPagerPosition
 * and the title bar. The title bar's right view is shown only while page 2, the favorites page, is
 * current, and that page gets this fragment as its parent. The starting page comes from
 * newInstance(index), and activity results are passed on to every child page.
 */
package net.valvato.retie.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.listener.OnFragmentKeyDownListener;
import net.valvato.framework.ui.widget.MyTagSubNavbar;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.R;

public class MyTagFragment extends BaseFullScreenDialogFragment implements
		RadioGroup.OnCheckedChangeListener {

	private ViewPager mContentPager;
	/**
	 * Updated only in onPageSelected; setTitleBarStatus and getContentPagerPosition read it.
	 */
	private int mContentPagerPosition = 0;// 内容显示的页面位置
	private MyTagSubNavbar.MyNavbarModel[] items;
	private TitleBar mTitleBar;
	private MyTagSubNavbar mSubNavbar;
	private MyPagerAdapter mAdapter;
	private String mExt;
	/**
	 * Page to open first; it sets both the navbar selection and the pager's current item in
	 * onCreateView.
	 */
	private int selectIndex = 0;
	private OnFragmentKeyDownListener mOnFragmentKeyDownListener;

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	public static MyTagFragment newInstance() {
		MyTagFragment fragment = new MyTagFragment();
		return fragment;
	}

	public static MyTagFragment newInstance(int index) {
		MyTagFragment fragment = new MyTagFragment();
		fragment.selectIndex = index;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_fragment, null);

		mTitleBar = (TitleBar) view.findViewById(R.id.left_side_title_bar);
		mTitleBar.setTitle("我");
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		// The back button set above is hidden, so closing the dialog relies on the back key
		// through onBackKeyDown.
		mTitleBar.setLeftViewVisibility(false);
		mTitleBar.setRightBtnVisibility(false);
		mTitleBar.setTipsVisibility(false);
		mContentPager = (ViewPager) view.findViewById(R.id.content_pager);
		mSubNavbar = (MyTagSubNavbar) view.findViewById(R.id.my_sub_navbar);
		mSubNavbar.setTitleTextSize(getResources().getDimension(
				R.dimen.my_nav_bar_text_size));
		mSubNavbar.setTitleTextIndicatorSize(getResources().getDimension(
				R.dimen.my_nav_bar_text_size));
		mSubNavbar.setTitleTextColor(getResources().getColor(
				R.color.my_nav_font_normal_color));
		mSubNavbar.setTitleIndicatorColor(getResources().getColor(
				R.color.my_nav_font_selected_color));
		mSubNavbar.setBackgroundResource(R.drawable.two_tab_bg);
		// The order of these items fixes the page positions 0, 1 and 2 that MyPagerAdapter's
		// constants map to, and getCount returns their length, 3.
		items = new MyTagSubNavbar.MyNavbarModel[] {

		new MyTagSubNavbar.MyNavbarModel(R.drawable.my_navbar_at_normal,
				R.drawable.my_navbar_at_selected, "提到我的"),
				new MyTagSubNavbar.MyNavbarModel(R.drawable.my_navbar_comment_normal,
						R.drawable.my_navbar_comment_selected, "我的评论"),
				new MyTagSubNavbar.MyNavbarModel(R.drawable.my_navbar_fav_normal,
						R.drawable.my_navbar_fav_selected, "我的收藏") };
		mSubNavbar.setTitleItems(items);
		mSubNavbar.setOnCheckedChangeListener(this);
		mSubNavbar.setSelection(selectIndex);

		// The child fragment manager makes the pages belong to this dialog, which onActivityResult
		// depends on to reach them.
		mAdapter = new MyPagerAdapter(getChildFragmentManager());
		mContentPager.setAdapter(mAdapter);
		mContentPager.setOnPageChangeListener(mOnPageChangeListener);
		mContentPager.setCurrentItem(selectIndex, true);
		// Same rule as onPageSelected: the right view is visible only on page 2.
		mTitleBar.setRightViewVisibility(selectIndex == 2);
		return view;
	}

	/**
	 * Lets pages recompute the right view's visibility from the last selected page.
	 */
	public void setTitleBarStatus() {
		mTitleBar.setRightViewVisibility(mContentPagerPosition == 2);
	}

	@Override
	protected void onLoadData() {

	}

	@Override
	protected void onLoadCancelled() {

	}

	/**
	 * The value reaches MyAtFragment only when getItem creates that page; FragmentPagerAdapter
	 * does not call getItem again for a page it already holds, so later calls do not update an
	 * existing page.
	 */
	public void setExt(String ext) {
		this.mExt = ext;
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			mSubNavbar.setSelection(position);
			mTitleBar.setRightViewVisibility(position == 2);
			mContentPagerPosition = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Maps a pager position to a new page fragment: 0 is MyAtFragment with mExt, 1 is
	 * MyCommentFragment, and 2 is FavoriteTagFragment with this dialog as parent.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private final int MY_AT = 0;
		private final int MY_COMMENT = 1;
		private final int MY_FAV = 2;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case MY_AT:
				fragment = MyAtFragment.newInstance();
				((MyAtFragment) fragment).setExt(mExt);
				break;
			case MY_COMMENT:
				fragment = MyCommentFragment.newInstance();
				break;
			case MY_FAV:
				fragment = FavoriteTagFragment.newInstance();
				((FavoriteTagFragment) fragment).setParentFragment(MyTagFragment.this);
				break;
			default:

				break;
			}

			return fragment;
		}

		/**
		 * Returns the navbar model at the same position as the page, reading the same items array
		 * that sets the count.
		 */
		public MyTagSubNavbar.MyNavbarModel getPageItem(int position) {
			return items[position];
		}

		@Override
		public int getCount() {
			return items.length;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mContentPager.setCurrentItem(checkedId, true);
	}

	/** Results of the requests the pages start through this fragment go on to the pages. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment list can hold null entries, which are skipped.
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public int getContentPagerPosition() {
		return mContentPagerPosition;
	}

	public TitleBar getTitleBar() {
		return mTitleBar;
	}

	int isOpenFromNotify = 0;

	public void setIsOpenFromNotify(int isOpenFromNotify) {
		this.isOpenFromNotify = isOpenFromNotify;
	}

	@Override
	protected boolean onBackKeyDown() {
		// The listener gets the back key first; only when it does not report the key as handled
		// does the base class handle it.
		boolean isKeyEventFinished = false;
		if (mOnFragmentKeyDownListener != null) {
			isKeyEventFinished = mOnFragmentKeyDownListener.onBackKeyDown();
		}

		return isKeyEventFinished ? true : super.onBackKeyDown();
	}

	public void setOnFragmentKeyDownListener(OnFragmentKeyDownListener l) {
		this.mOnFragmentKeyDownListener = l;
	}
}
