/*
 * Base class for support-library fragments that wires the hosting BaseActivity's back key into the
 * fragment and manages two overlays: a Loading indicator and an InfoPage used for both error and
 * empty states. The host activity is captured in onAttach, or later in onActivityCreated, and
 * every overlay method checks it before building a new overlay. Tapping an error or empty page
 * hides it and calls the subclass's onLoadData to retry. A back press first cancels a visible
 * loading overlay through onLoadCancelled, then offers the key to onFragmentBackKeyDown.
 */
package net.valvato.framework.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.listener.OnFragmentKeyDownListener;
import net.valvato.framework.ui.widget.InfoPage;
import net.valvato.framework.ui.widget.Loading;
import net.valvato.retie.R;

/**
 * 基础Fragment
 */
public abstract class BaseFragment extends Fragment
{
	//继承者的Activity
	protected BaseActivity mActivity;
	
	//加载进度条
	protected Loading mLoading;
	
	//空页，或错误页
	private InfoPage mInfoPage;

	/**
	 * Fragment 与 Activity绑定了
	 * @param activity	Activity
	 */
	@Override
	public void onAttach(Activity activity)
	{
		// Hosts that are not a BaseActivity leave mActivity null, which turns off back-key wiring
		// and the creation of new overlays.
		if (activity instanceof BaseActivity)
		{
			//得到Activity
			this.mActivity = (BaseActivity)activity;
		}
		super.onAttach(activity);
	}
	

	@Override
	public void onResume()
	{
		// The listener is registered again on every resume, so the fragment that resumed most
		// recently is the one that receives the activity's back key.
		if (mActivity != null && mActivity instanceof BaseActivity)
		{
			mActivity.setOnFragmentKeyDownListener(new OnFragmentKeyDownListener()
			{
				@Override
				public boolean onBackKeyDown()
				{
					// Both steps always run: cancelling a visible loading overlay does not stop
					// the subclass hook from also being called. The key counts as consumed if
					// either step handled it.
					boolean isFinished = false;
					if(mLoading != null && mLoading.isShown())
					{
						mLoading.dismissLoading();
						onLoadCancelled();
						isFinished = true;
					}
					if(onFragmentBackKeyDown())
					{
						isFinished = true;
					}
					return isFinished;
				}
			});
		}
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (mActivity == null)
		{
			// Fallback for when onAttach ran with a host that was not yet a BaseActivity, or never
			// ran with one.
			Activity activity = getActivity();
			if (activity instanceof BaseActivity)
			{
				this.mActivity = (BaseActivity)activity;
			}
		}
		super.onActivityCreated(savedInstanceState);
		// Runs after super so that getView() and the activity are ready for subclasses that start
		// loading here.
		onRefreshFragment();
	}
	
	/**
	 * 刷新工作
	 */
	public void onRefreshFragment()
	{
	}
	
	/**
	 * 加载数据
	 */
	protected abstract void onLoadData();
	
	/**
	 * 加载被取消了
	 */
	protected abstract void onLoadCancelled();

	/**
	 * 后退按钮按下了
	 * @return	false 默认，Fragment不处理点击事件
	 */
	protected boolean onFragmentBackKeyDown()
	{
		// Default false lets the activity handle the back key itself.
		return false;
	}
	
	/**
	 * 显示进度条
	 * @param loadingText 进度条 
	 */
	public void showLoading(String loadingText)
	{
		// Uses the outermost container as the parent, so the layout must contain
		// R.id.fragment_base_layout.
		showLoading(loadingText, R.id.fragment_base_layout);
	}
	
	/**
	 * 加载进度条
	 * @param loadingText 进度条 
	 * @param parentViewId	loading显示在的容器 默认显示最外层容器：fragment_base_layout
	 */
	public void showLoading(String loadingText, int parentViewId)
	{
		// Without an activity no new Loading is built, and the text is shown on whatever mLoading
		// already holds, if anything.
		if (mActivity != null)
		{
			//之前加载过了，则去除
			dismissLoading();
			//重新加载
			mLoading = new Loading(mActivity, (ViewGroup)getView().findViewById(parentViewId));
		}
		//文本信息，如果没有设置就使用采用默认播放字符串
		loadingText = loadingText == null ? getString(R.string.loading_text) : loadingText;
		// mLoading can still be null here if no activity was ever attached.
		if (mLoading != null)
		{
			mLoading.showLoading(loadingText);
		}
	}
	
	/**
	 * 去除loading
	 */
	public void dismissLoading()
	{
		if (mLoading != null)
		{
			mLoading.dismissLoading();
		}
	}

	/**
	 * 加载 InfoPage
	 * @param contentView	主试图，信息页要添加到主试图中
	 * @param parentViewId	信息页添加到哪个布局中
	 */
	private void setNewInfoPage(View contentView, int parentViewId)
	{
		//先收起之前的信息页
		hideError();
		//加载错误页信息
		mInfoPage = new InfoPage(mActivity, (ViewGroup)contentView.findViewById(parentViewId));
	}


	/**
	 *  显示加载错误页面
	 * @param errorText
	 * @param parentViewId
	 */
	protected void showError(String errorText, int parentViewId)
	{
		// A new InfoPage is built only when both the activity and the view exist; otherwise the
		// previous page, if any, is reused in place.
		if (mActivity != null)
		{
			View contentView = getView();
			if (contentView != null)
			{
				setNewInfoPage(contentView, parentViewId);
			}
		}
		//显示信息 如果传入的信息文本
		errorText = errorText == null ? getString(R.string.default_error_text) : errorText;
		// The error page always uses the failed-load icon; only its text can be changed.
		if (mInfoPage != null)
		{
			mInfoPage.showInfo(errorText, R.drawable.icon_loading_failed);
		}
		//设置了点击事件后，刷新试图数据
		SetOnInfoClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hide before reloading so the page does not cover any loading overlay that
				// onLoadData may show.
				hideError();
				onLoadData();
			}
		});
	}
	
	
	/**
	 * 显示加载空页面
	 * @param emptyText
	 * @param emptyImgId
	 * @param parentViewId
	 */
	protected void showEmpty(String emptyText, int emptyImgId, int parentViewId)
	{
		// 0 acts as "use the default", so showEmpty() becomes (null, 0, 0) and shows the default
		// text with the failed-load icon in fragment_base_layout.
		if(parentViewId == 0)
		{
			parentViewId = R.id.fragment_base_layout;
		}
		if (mActivity != null)
		{
			View contentView = getView();
			if (contentView != null)
			{
				//设置空页面
				setNewInfoPage(contentView, parentViewId);
			}
		}
		//加载的信息文本，如果传入的为空，则另加的内容信息显示内容为：默认
		emptyText = emptyText == null ? getString(R.string.default_empty_text) : emptyText;
		if (mInfoPage != null)
		{
			//错误图优先显示传入的图形状，否则采用默认
			int imgId = (emptyImgId == 0) ? R.drawable.icon_loading_failed : emptyImgId;
			mInfoPage.showInfo(emptyText, imgId);
		}
		
			//点击后刷新试图数据
		SetOnInfoClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// hideEmpty and hideError both hide the same single mInfoPage, so either one
				// clears whichever page is showing.
				hideEmpty();
				onLoadData();
			}
		});
	}
	
	/**
	 *  采用系统默认文本信息，系统默认效果；显示加载错误页面
	 */
	protected void showError()
	{
		// Resolves to showError(null, R.id.fragment_base_layout), which shows default_error_text.
		showError(null);
	}
	/**
	 *  采用系统默认文本信息，系统默认效果；显示加载空页面
	 */
	protected void showEmpty()
	{
		showEmpty(null, 0, 0);
	}
	
	/**
	 *  采用系统默认文本信息；添加到传入的容器中；显示加载错误页面
	 * @param parentViewId	添加到容器的ID
	 */
	protected void showError(int parentViewId)
	{
		showError(null, parentViewId);
	}
	
	/**
	 *  采用传入文本信息，默认错误图标；默认效果；显示加载错误页面
	 * @param errorText	错误文本信息
	 */
	protected void showError(String errorText)
	{
		showError(errorText, R.id.fragment_base_layout);
	}
	
	/**
	 *  收起错误页面
	 */
	protected void hideError()
	{
		if (mInfoPage != null)
		{
			mInfoPage.hideInfo();
		}
	}
	
	/**
	 * 收起加载空页面
	 */
	protected void hideEmpty()
	{
		if (mInfoPage != null)
		{
			mInfoPage.hideInfo();
		}
	}

	/**
	 * 设置对InfoPage 的点击事件
	 * @param l	setOnClickListener
	 */
	protected void SetOnInfoClickListener(View.OnClickListener l)
	{
		// Does nothing before the first InfoPage exists.
		if (mInfoPage != null)
		{
			this.mInfoPage.setOnClickListener(l);
		}
	}
	
	/**
	 * 加载动作
	 */
	public enum LoadActionType
	{
		// 首次加载
		FirstLoad,
		// 列表加载前端内容
		HeadRefresh,
		// 列表加载后端内容
		FooterLoad,
		// 点击刷新
		ClickRefresh,
	}
}
