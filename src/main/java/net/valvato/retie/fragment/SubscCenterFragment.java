/*
 * Full-screen dialog that lists subscription categories from SubscriptionCategoriesApi and shows
 * the selected category's sites in a child fragment inside site_list_layout. The request starts
 * while the view is created. Each success rebuilds the adapter and selects itemindex, and each tap
 * replaces the child with the tapped category's list. A search dialog opened from the title bar
 * reports back through onSubscriptionChanged, which rebuilds the current list. On dismiss the
 * request is cancelled, then the opener's change listener and back listener are called in that
 * order.
 */
package net.valvato.retie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.R;
import net.valvato.retie.adapter.CategAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.SubscriptionCategoriesApi;
import net.valvato.retie.listener.OnSubsCenterBackListener;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.SubscriptionCategoriesModel;
import net.valvato.retie.model.submodel.CategoryItem;

public class SubscCenterFragment extends BaseFullScreenDialogFragment implements OnSubscriptionChangedListener
{	
	private ListView mCategList;
	private ArrayList<CategoryItem> mCategories;
	private CategAdapter mCategAdapter ;
	/**
	 * Set by the opener through setExt, replaced by each category response, and passed to every
	 * site list and search dialog.
	 */
	private String mExt ;
	
	private SubscriptionCategoriesApi mSubscriptionCategoriesApi;

	/**
	 * Category selected on first display; nothing here changes it, so init always starts at index
	 * 0.
	 */
	private int  itemindex = 0; 
	
	private OnSubscriptionChangedListener mOnSubscriptionChangedListener;
	private OnSubsCenterBackListener mOnSubsCenterBackListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Tools.Statistics(mActivity, "v_subscribecenter");
		View view = inflater.inflate(R.layout.subscribe_center_fragment, null);
		mCategList = (ListView) view.findViewById(R.id.categ_list_view);
		
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.left_side_title_bar);
		titleBar.setTitle("添加订阅");
		titleBar.setRightBtn(R.drawable.search_btn_selector,onSearchBtnClick);
		titleBar.setLeftBtn(R.drawable.back_btn_selector,onBackBtnClick);
		
		// The request starts before the view is returned; its callbacks use mCategList, which is
		// already assigned.
		loadData();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a restore the search dialog is recreated without its listener, so it is found by
		// tag and given this fragment again.
		if(savedInstanceState!=null)
		{
			Fragment searchFragment = getChildFragmentManager().findFragmentByTag(SearchFragmentOld.class.getName());
			
			if(searchFragment != null && searchFragment instanceof SearchFragmentOld)
			{
				((SearchFragmentOld)searchFragment).setOnSearchedListener(this);
			}
		}
	}
	@Override
	public void onDestroy()
	{
		mCategoriesListener = null;
		super.onDestroy();
	}

	private void loadData()
	{
		// 获取分类接口
		if (mSubscriptionCategoriesApi == null)
		{
			// Created once with both factory flags true; retries and onLoadCancelled reuse it.
			mSubscriptionCategoriesApi = ApiFactory.getInstance()
					.getSubscriptionCategoriesApi(true, true);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ext", mExt);
		mSubscriptionCategoriesApi.asyncRequest(params,  mCategoriesListener);

	}

	private AsyncListener<SubscriptionCategoriesModel> mCategoriesListener = new AsyncListener<SubscriptionCategoriesModel>()
	{
		// Records that some result arrived, so a later failure keeps the list instead of showing
		// the error view.
		boolean isSucceed = false;

		@Override
		public void onSucceed(SubscriptionCategoriesModel result, boolean isCache)
		{
			isSucceed = true;
			mCategList.setVisibility(View.VISIBLE);
			dismissLoading();
			mExt = result.getExt();
			mCategories = result.getCategories();
			init();
		}

		@Override
		public void onProgressUpdate(SubscriptionCategoriesModel result, boolean isCache)
		{

		}

		@Override
		public void onFailed(String error)
		{
			dismissLoading();
			if (!isSucceed)
			{
				mCategList.setVisibility(View.GONE);
				showError();
				// The error area retries by reloading and hiding the error; another failure shows
				// it again.
				setOnInfoClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						loadData();
						hideError();
					}
				});
			}

		}
	};

	/**
	 * Needs at least one category, since the site list for itemindex is shown at once.
	 */
	private void init()
	{

		mCategAdapter = new CategAdapter(mActivity, mCategories);
		mCategList.setAdapter(mCategAdapter);
		mCategList.setVerticalScrollBarEnabled(false);
		mCategList.setOnItemClickListener(mCategListClickListener);
		mCategList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		mCategAdapter.setSelectIndex(itemindex);
		showSiteList(mCategories.get(itemindex).getCategoryId());
	}

	private AdapterView.OnItemClickListener mCategListClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id)
		{
			refreshCategList(position);
		}
	};

	private View.OnClickListener onBackBtnClick =new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			dismiss();
			
		}
	};
	
	// 搜索按钮点击事件
	private View.OnClickListener onSearchBtnClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			showSearchFragment();
		}

	};

	public void showSiteList(int categId)
	{
		// Each call builds a new list fragment and replaces what site_list_layout holds, so one
		// category list is attached at a time.
		Fragment siteList = SubScribeSiteListFragment.newInstance(categId,mExt);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.site_list_layout, siteList);
		ft.commit();

	}

	private void showSearchFragment()
	{
		//开启搜索窗口
		Tools.Statistics(mActivity, "c_search");	
		SearchFragmentOld fragment = SearchFragmentOld.newInstance();
		fragment.setOnSearchedListener(this);
		fragment.setExt(mExt);		
		fragment.show(getChildFragmentManager(), SearchFragmentOld.class.getName());	
	}

	private void refreshCategList(int position)
	{
		// Scrolls to, checks and highlights the row, then swaps in its sites; e.g. tapping
		// position 2 shows the list for mCategories.get(2).
		mCategList.setSelection(position);
		mCategList.setItemChecked(position, true);
		mCategAdapter.setSelectIndex(position);
		showSiteList(mCategories.get(position).getCategoryId());
	}

	@Override
	public void dismiss()
	{
		// Listeners run before super.dismiss, so SubScriptionTagFragment can reload if flagged and
		// restore its add button.
		onLoadCancelled();
		if(mOnSubscriptionChangedListener!=null)
		{
			mOnSubscriptionChangedListener.onSubscriptionChanged();
		}
		if (mOnSubsCenterBackListener != null)
		{
			mOnSubsCenterBackListener.OnSubsCenterBack();
		}
		super.dismiss();
	}

	@Override
	protected void onLoadData()
	{

		
	}

	@Override
	protected void onLoadCancelled()
	{
		if(mSubscriptionCategoriesApi!=null)
		{
			mSubscriptionCategoriesApi.cancelAsyncRequest();
		}
		
	}
	
	public void setOnSubscriptionChangedListener(OnSubscriptionChangedListener l)
	{
		mOnSubscriptionChangedListener = l;
	}
	
	public void setOnSubsCenterBackListener(OnSubsCenterBackListener l)
	{
		mOnSubsCenterBackListener = l;
	}

	@Override
	public void onSubscriptionChanged() {
				
		// The site list of the selected category is built again so it shows the change reported
		// by search. Before the categories have loaded there is none; their load shows it.
		if (mCategAdapter != null) {
			refreshCategList(mCategAdapter.getSelectIndex());
		}
	}
	
	public void setExt(String ext)
	{
		mExt = ext;
	}
	

}
