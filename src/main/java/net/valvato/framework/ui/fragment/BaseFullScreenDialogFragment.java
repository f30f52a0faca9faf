/*
 * Full-screen DialogFragment base with the same loading, error and empty overlays as the plain
 * fragment base, plus dialog-specific behavior: a window animation, back-key handling through the
 * dialog's key listener, and a quick right swipe that closes the dialog. The animation is turned
 * off in onPause and turned back on just before dismissal, and each change is pushed to the live
 * window through WindowManager. Two touch listeners share a single set of press-start fields and
 * differ only in which events they consume. Back presses cancel a visible loading overlay first
 * and otherwise go to onBackKeyDown, which dismisses the dialog by default.
 */
package net.valvato.framework.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.InfoPage;
import net.valvato.framework.ui.widget.Loading;
import net.valvato.retie.Config;
import net.valvato.retie.R;

/**
 * Subclasses attach onTouchListListener or onTouchNormalListener to their views to enable
 * swipe-to-close.
 */
public abstract class BaseFullScreenDialogFragment extends DialogFragment
{

	// 继承自BaseActivity
	protected BaseActivity mActivity;

	// 加载进度条
	protected Loading mLoading;

	// 空页，或错误页
	private InfoPage mInfoPage;

	// 触摸按下的时间和位置，两个触摸监听共用
	private long pressedTime;
	/**
	 * Written on ACTION_DOWN and read on the closing event; because both listeners share these
	 * fields, a press that starts in one view and ends in another is still measured.
	 */
	private float startX;
	private float startY;

	// 右滑关闭的最小距离
	private int scrollMin = Config.SCREEN_WIDTH / 3;

	/**
	 * setStyle is called before super.onAttach so the full-screen, no-title theme is in place
	 * before the dialog is created.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		// FullScreenDialog NoTitleBar
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);

		// 获得BaseActivity
		if (activity instanceof BaseActivity)
		{
			this.mActivity = (BaseActivity) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Added to a container (the old tab screen) instead of shown, the fragment has no dialog.
		super.onActivityCreated(savedInstanceState);
		Dialog dlg = getDialog();
		// Without a dialog there is no window to animate and no key listener to set, so all the
		// dialog setup below is skipped.
		if (dlg == null) return;
		// 安置动画
		dlg.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Only back ACTION_DOWN is handled; the matching ACTION_UP, and every other key,
				// returns false.
				boolean isFinished = false;
				// 如果做了后退按钮
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// 正在加载
					if (mLoading != null && mLoading.isShown())
					{
						mLoading.dismissLoading();
						onLoadCancelled();
						isFinished = true;
					} else
					{
						// Unlike the plain fragment base, the subclass hook runs only when no
						// loading overlay was cancelled, so one back press does one thing.
						isFinished = onBackKeyDown();
					}
				}
				return isFinished;
			}
		});
	}

	/**
	 * Clearing the animation stops the window from animating out when the fragment pauses without
	 * being dismissed.
	 */
	@Override
	public void onPause()
	{
		// 取消动画
		setAnimation(R.style.WindowNoAnimation);
		super.onPause();
	}

	public void dismiss()
	{
		// 动画 销毁Dialog
		setAnimation(R.style.WindowAnimation);
		// Allows dismissal even after the activity has saved its state, where a plain dismiss
		// would throw.
		super.dismissAllowingStateLoss();
	}

	private void setAnimation(int resId)
	{
		Dialog dlg = getDialog();
		// 判断dlg是否存在
		if (dlg != null)
		{
			Window window = dlg.getWindow();
			// 取得参数
			WindowManager.LayoutParams l = window.getAttributes();
			// Changing the attributes alone does not update a window that is already shown;
			// updateViewLayout below applies the change. This relies on mActivity having been set
			// in onAttach.
			l.windowAnimations = resId;
			WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(window.getDecorView(), l);
		}
	}

	/**
	 * 加载数据
	 */
	protected abstract void onLoadData();

	protected abstract void onLoadCancelled();

	/**
	 * BackKey 按下的动作 <br>
	 * 默认返回True
	 */
	protected boolean onBackKeyDown()
	{
		// The default closes the dialog and consumes the key.
		dismiss();
		return true;
	}

	/**
	 * Swipe test: the finger must move more than scrollMin to the right within 400 ms while moving
	 * less than 100 px vertically. For example, with a 1080 px screen scrollMin is 360: down at
	 * x=100, up at x=500 after 300 ms with a 40 px vertical change gives 400 > 360, 300 < 400 and
	 * 40 < 100, so the dialog closes.
	 */
	protected View.OnTouchListener onTouchListListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int action = event.getAction();
			switch (action)
			{
				// Returning false here lets the view, such as a list, keep receiving and scrolling
				// the gesture.
				case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				pressedTime = System.currentTimeMillis();
				break;
				case MotionEvent.ACTION_MOVE:
				break;
				// Covers ACTION_UP, ACTION_CANCEL and any other action not listed above.
				default:
					long duration = (System.currentTimeMillis() - pressedTime);
					float stopX = event.getX();
					float distance = stopX - startX;
					if (distance > scrollMin && duration < 400)
					{
						float stopY = event.getY();
						float yDis = stopY - startY;
						if (Math.abs(yDis) < 100 )
						dismiss();
					// The event is consumed only when the distance and time checks pass, even if
					// the vertical check then blocks the dismiss; otherwise it falls through to
					// false.
					return true;
				}
			}
			return false;
		}
	};


	/**
	 * Same swipe test, but every event is consumed, so the view's own touch handling never sees
	 * them.
	 */
	protected View.OnTouchListener onTouchNormalListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int action = event.getAction();
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				pressedTime = System.currentTimeMillis();
				break;
				case MotionEvent.ACTION_MOVE:
				break;
				default:
					long duration = (System.currentTimeMillis() - pressedTime);
					float stopX = event.getX();
					float distance = stopX - startX;
					if (distance > scrollMin && duration < 400)
					{
						float stopY = event.getY();
						float yDis = stopY - startY;
						if (Math.abs(yDis) < 100 )
						dismiss();
					}
				break;
			}
			return true;
		}
	};
	/**
	 * 显示进度条
	 * 
	 * @param loadingText
	 *            提示内容
	 */
	public void showLoading(String loadingText)
	{
		showLoading(loadingText, R.id.fragment_base_layout);
	}

	/**
	 * 显示进度条
	 * 
	 * @param loadingText
	 *            提示内容
	 * @param parentViewId
	 *            显示在哪个布局中
	 */
	public void showLoading(String loadingText, int parentViewId)
	{
		// Every step is guarded: if the activity, the view or the parent id is missing, nothing
		// new is shown. Any earlier overlay has still been dismissed as long as the activity is
		// set.
		if (mActivity != null)
		{
			dismissLoading();
			View view = getView();
			if (view != null)
			{
				View parentView = getView().findViewById(parentViewId);
				if (parentView != null)
				{
					mLoading = new Loading(mActivity, (ViewGroup) parentView);
					loadingText = loadingText == null ? getString(R.string.loading_text) : loadingText;
					mLoading.showLoading(loadingText);
				}
			}
		}
	}

	/**
	 * 去除Loading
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
	 * 
	 * @param contentView
	 *            主试图，信息页要添加到主试图中
	 * @param parentViewId
	 *            信息页添加到哪个布局中
	 */
	private void setNewInfoPage(View contentView, int parentViewId)
	{
		// 先收起之前的信息页
		hideError();
		// 加载错误页信息
		mInfoPage = new InfoPage(mActivity, (ViewGroup) contentView.findViewById(parentViewId));
	}

	/**
	 * 显示加载错误页面
	 * 
	 * @param errorText
	 * @param parentViewId
	 */
	protected void showError(String errorText, int parentViewId)
	{
		// As in showEmpty, without an activity or a view the previous InfoPage, if any, is shown
		// again with the new text.
		if (mActivity != null)
		{
			View contentView = getView();
			// 试图存在
			if (contentView != null)
			{
				// 错误页面
				setNewInfoPage(contentView, parentViewId);
			}
		}

		// 显示信息- 如果传入的文本信息为空，则加载默认信息
		errorText = errorText == null ? getString(R.string.default_error_text) : errorText;
		// The retry listener is set only when a page exists, inside this check.
		if (mInfoPage != null)
		{
			mInfoPage.showInfo(errorText, R.drawable.icon_loading_failed);

			// 点击后再加载
			setOnInfoClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideError();
					// 重新加载数据
					onLoadData();
				}
			});
		}
	}

	/**
	 * 
	 * 加载完成，信息为空
	 * 
	 * @param emptyText
	 *            空页的文字提示
	 * @param emptyImgId
	 *            空也的图形提示
	 * @param parentViewId
	 *            空页显示在哪个布局中
	 */
	protected void showEmpty(String emptyText, int emptyImgId, int parentViewId)
	{
		// 0 means the outermost container; showEmpty() therefore shows default_empty_text with the
		// failed-load icon in fragment_base_layout.
		if (parentViewId == 0)
		{
			parentViewId = R.id.fragment_base_layout;
		}

		if (mActivity != null)
		{
			View contentView = getView();
			if (contentView != null)
			{
				setNewInfoPage(contentView, parentViewId);
			}
		}
		// 空页的提示
		emptyText = emptyText == null ? getString(R.string.default_empty_text) : emptyText;

		// 显示空页
		if (mInfoPage != null)
		{
			// 传入的图片优先显示，否则显示默认图片
			int imgId = (emptyImgId == 0) ? R.drawable.icon_loading_failed : emptyImgId;
			// 显示空页信息
			mInfoPage.showInfo(emptyText, imgId);

			// 再加载按钮点击事件
			setOnInfoClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideEmpty();
					onLoadData();
				}
			});
		}
	}

	/**
	 * 显示错误页面
	 */
	protected void showError()
	{
		// Resolves to showError(null, R.id.fragment_base_layout).
		showError(null);
	}

	/**
	 * 显示加载完成，信息为空传入的参数为空
	 */
	protected void showEmpty()
	{
		showEmpty(null, 0, 0);
	}

	/**
	 * 显示错误页面
	 * 
	 * @param parentViewId
	 *            错误页面显示在哪个布局中
	 */
	protected void showError(int parentViewId)
	{
		showError(null, parentViewId);
	}

	/**
	 * 显示错误页面
	 * 
	 * @param errorText
	 *            错误页面的提示文字
	 */
	protected void showError(String errorText)
	{
		showError(errorText, R.id.fragment_base_layout);
	}

	/**
	 * 关闭错误页面
	 */
	protected void hideError()
	{
		// hideError and hideEmpty act on the same single InfoPage.
		if (mInfoPage != null)
		{
			mInfoPage.hideInfo();
		}
	}

	/**
	 * 关闭加载空信息
	 */
	protected void hideEmpty()
	{
		if (mInfoPage != null)
		{
			mInfoPage.hideInfo();
		}
	}

	/**
	 * 设置加载InfoPage 点击事件
	 */
	protected void setOnInfoClickListener(View.OnClickListener l)
	{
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
	}
}
