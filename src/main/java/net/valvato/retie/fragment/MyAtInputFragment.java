/*
 * A full-screen dialog that opens reply input for one article and comment item. An ArticleToolBar
 * takes the input. The dialog registers itself as that toolbar's comment and input listener,
 * forwards results to an optional OnCommentListener, and dismisses itself on success or cancel.
 * Callers set the comment item and ext before show, because onCreateView hands them to the
 * toolbar; after re-creation they come from the saved state.
 */
package net.valvato.retie.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.ArticleToolBar;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.R;
import net.valvato.retie.listener.OnCommentListener;
import net.valvato.retie.listener.OnInputFragmentListener;
import net.valvato.retie.model.submodel.CommentItem;

public class MyAtInputFragment extends DialogFragment implements OnCommentListener, OnInputFragmentListener {
	/** 文章ID */
	private int mAId;
	/** 宿主Activity */
	private BaseActivity mActivity;
	/** 工具条 */
	private ArticleToolBar mToolBar;
	/** 评论结果监听器 */
	private OnCommentListener mCommentListener;
	/** 评论内容 */
	private CommentItem mCommentItem;
	/** ext */
	private String mExt;

	/**
	 * Holds an empty ListView with no adapter and fills more_comment_container.
	 */
	private PullToRefreshView mPullToRefresh;

	/**
	 * commentCount is not used. aId is written straight to a field, not to arguments, so after
	 * re-creation it exists only if onSaveInstanceState saved it.
	 */
	public static MyAtInputFragment newInstance(int aId, int commentCount) {
		MyAtInputFragment fragment = new MyAtInputFragment();
		fragment.mAId = aId;
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		// The style is set before the dialog is created. If the activity is not a BaseActivity,
		// mActivity stays null and is still passed to the toolbar and to PullToRefreshView.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);
		if (activity instanceof BaseActivity) {
			mActivity = (BaseActivity) activity;
		}
		super.onAttach(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
		View view = inflater.inflate(R.layout.my_at_input_fragment, null);
		// Saved values replace those given through newInstance and the setters.
		if (savedInstanceState != null) {
			mAId = savedInstanceState.getInt("aId");
			mCommentItem = (CommentItem) savedInstanceState.getSerializable("commentItem");
			mExt = savedInstanceState.getString("ext");
		}
		// The toolbar gets its activity, mode, listeners and ext before showSoftInput opens the
		// input.
		mToolBar = (ArticleToolBar) view.findViewById(R.id.tool_bar);
		mToolBar.setOwnActivity(mActivity);
		mToolBar.setMode(ArticleToolBar.MODE_INPUT);
		mToolBar.setOnCommentListener(this);
		mToolBar.setOnInputFragmentListener(this);
		mToolBar.setExt(mExt);
		mToolBar.setOnReplyInputClick(mOnReplyInputClick);

		View shieldView = view.findViewById(R.id.shield_view);
		mToolBar.setShieldView(shieldView);
		// true is passed on this first open; the reply-click handler passes false.
		mToolBar.showSoftInput(mAId, mCommentItem, true);
		
		mPullToRefresh = new PullToRefreshView(mActivity);
		ListView mListView = new ListView(mActivity);
		mPullToRefresh.setListView(mListView, null);
		
		RelativeLayout moreCommentContainer = (RelativeLayout) view.findViewById(R.id.more_comment_container);
		moreCommentContainer.addView(mPullToRefresh, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Dialog dlg = getDialog();
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back dismisses the dialog, and returning false leaves the key event to the
				// default handling as well.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dlg.dismiss();
				}
				return false;
			}
		});
	}

	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// aId, the comment item and ext are read back in onCreateView. The listener is not
			// restored.
			outState.putInt("aId", mAId);
			outState.putSerializable("commentItem", mCommentItem);
			outState.putString("ext", mExt);
		}
		super.onSaveInstanceState(outState);
	}

	/** 评论成功 */
	public void onSuccess(boolean isReply, CommentItem commentItem) {
		// The listener is optional; without one, success only records the statistic and dismisses.
		if (mCommentListener != null) {
			mCommentListener.onSuccess(isReply, commentItem);
		}
		// Recorded after the result is forwarded, and only on success.
		Tools.Statistics(mActivity, "c_my_reply");
		dismiss();
	}

	/** 评论失败 */
	public void onFailure(String errorMsg) {
		// The dialog stays open on failure; only the listener is told.
		if (mCommentListener != null) {
			mCommentListener.onFailure(errorMsg);
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/** 取消回复 */
	public void OnInputCancel() {
		// Any exception thrown by dismiss is ignored.
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

	public void setCommentItem(CommentItem commentItem) {
		this.mCommentItem = commentItem;
	}

	public void setExt(String ext) {
		this.mExt = ext;
	}

	public void setCommentListener(OnCommentListener listener) {
		this.mCommentListener = listener;
	}

	/** 回复按钮点击事件 */
	private View.OnClickListener mOnReplyInputClick = new View.OnClickListener() {

		public void onClick(View view) {
			// Opens the input again for the same article and item, passing false where
			// onCreateView passed true.
			mToolBar.showSoftInput(mAId, mCommentItem, false);
		}
	};
}
