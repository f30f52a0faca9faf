/*
 * Shows one entry of the user's own comment list with a like button. It is built from a comment
 * layout plus a stub filled with an extras layout. setCommentItem binds a CommentItem, picks which
 * labels show from its type, and starts the avatar load, and the click listeners then act on that
 * bound item. Liking or unliking changes the item's flag and count and redraws the button, then
 * hands the matching request to ApiTrustee. Tapping the title opens ArticleActivity for the item's
 * article id.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.ListItemTextView;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.model.submodel.CommentItem;

public class MyCommentItemView extends FrameLayout {

	private BaseActivity mActivity;

	private CommentItem mCommentItem;
	private TextView mType;
	private TextView mCommentUser;
	private ImageView mAvatar;
	private TextView mCommentTimestamp;
	private TextView mCommentContent;
	private ListItemTextView mSubject;
	private TextView mExtras;
	private ListItemTextView mDiggBtn;
	/**
	 * Article id copied from the bound item; zero makes a title tap do nothing.
	 */
	private int mAId;

	/**
	 * Only this constructor inflates the layouts and binds the views and listeners, and the other
	 * constructors do neither, so setCommentItem needs an instance made here.
	 */
	public MyCommentItemView(BaseActivity context) {
		super(context);
		mActivity = context;
		addView(LayoutInflater.from(context).inflate(R.layout.comment_item, null));
		ViewStub vs = (ViewStub) findViewById(R.id.my_comment_use);
		vs.setLayoutResource(R.layout.my_comment_extrasuse);
		// The title and extras views live in the stub's inflated layout, so they are looked up in
		// view rather than in this frame.
		View view = vs.inflate();
		mType = (TextView) findViewById(R.id.type);
		mType.setVisibility(View.VISIBLE);
		mCommentUser = (TextView) this.findViewById(R.id.username);
		  // 限制用户名宽度，避免头像被挤压
       mCommentUser.setMaxWidth(getResources().getDimensionPixelSize(
				R.dimen.my_item_username_maxwidth));
		mAvatar = (ImageView) this.findViewById(R.id.avatar);
		mCommentTimestamp = (TextView) findViewById(R.id.time);
		mCommentContent = (TextView) findViewById(R.id.comment_content);
		mSubject = (ListItemTextView) view.findViewById(R.id.article_title);
		mSubject.setSelector(R.drawable.comment_item_title_bg_selector);
		mSubject.setOnClickListener(mOnSubjectClick);

		mExtras = (TextView) view.findViewById(R.id.extra_content);
		
		mDiggBtn = (ListItemTextView) this.findViewById(R.id.digg_btn);
		mDiggBtn.setOnClickListener(mOnDigClick);
	}

	public MyCommentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCommentItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 更新评论数据
	 * 
	 * @param commentItem
	 */
	public void setCommentItem(CommentItem commentItem) {
		if (commentItem == null) {
			return;
		}
		mCommentItem = commentItem;

		// 文章Id
		mAId = mCommentItem.getAId();
		mCommentUser.setText(mCommentItem.getCommentUser());
		// Type picks the label and whether the like button shows. 0 hides the label and shows the
		// button; 1 shows the comment label with the button; 2 and 5 show their own labels without
		// it; 3 and 4 show the comment label without it. Any other value keeps the visibility from
		// the last bind.
		switch (mCommentItem.getType()) {
		case 0:
			mType.setVisibility(View.GONE);
			mDiggBtn.setVisibility(View.VISIBLE);
			break;
		case 1:
			mType.setVisibility(View.VISIBLE);
			mDiggBtn.setVisibility(View.VISIBLE);
			mType.setText("评论");
			break;
		case 2:
			mType.setVisibility(View.VISIBLE);
			mDiggBtn.setVisibility(View.GONE);
			mType.setText("顶了我的评论");
			break;
		case 3:
		case 4:
			mType.setVisibility(View.VISIBLE);
			mDiggBtn.setVisibility(View.GONE);
			mType.setText("评论");
			break;
		case 5:
			mType.setVisibility(View.VISIBLE);
			mDiggBtn.setVisibility(View.GONE);
			mType.setText("顶了我的话题");
			break;
		}

		mCommentTimestamp.setText(Tools.calculateLastTime(mCommentItem.getCommentTimestamp()));
		if (mCommentItem.getType() == 5) {
			mCommentContent.setVisibility(View.GONE);
		} else {
			mCommentContent.setVisibility(View.VISIBLE);
			mCommentContent.setText(Html.fromHtml(mCommentItem.getCommentContent()));
		}

		// 文章标题
		mSubject.setText("原文：" + mCommentItem.getSubject());

		// The extras text shows as HTML only when present; null or empty hides it.
		if (mCommentItem.getExtras() == null || "".equals(mCommentItem.getExtras())) {
			mExtras.setVisibility(View.GONE);
		} else {
			mExtras.setVisibility(View.VISIBLE);
			mExtras.setText(Html.fromHtml(mCommentItem.getExtras()));
		}

		// 顶
		refreshDig(mCommentItem.getCommentDigs());
		
		ImageLoader.loadImageForce(mActivity, mCommentItem.getAvatar(), mAvatar, onAvatarLoaded);		
	}

	/**
	 * 头像下载完成
	 */
	private ImageLoader.ImageLoaderListener onAvatarLoaded = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
			// The bitmap goes to the view's background, not its image; a null bitmap falls back to
			// the default avatar drawable.
			if (loadedImage != null) {
				((ImageView) targetView).setBackgroundDrawable(new BitmapDrawable(loadedImage));
			} else {
				((ImageView) targetView).setBackgroundResource(R.drawable.avatar);
			}
			targetView.invalidate();
		}
	};

	/**
	 * 顶按钮点击事件
	 */
	private OnClickListener mOnDigClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.digg_btn:
				// The bound item's liked flag decides the toggle: a liked item is unliked, an
				// unliked one is liked.
				if (mCommentItem.isDigged()) {
					undigg();
				} else {
					digg();
				}
				break;
			}
		}
	};

	/**
	 * 文章标题被点击
	 */
	private OnClickListener mOnSubjectClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A zero id means there is no article to open, so the tap is ignored. Otherwise
			// ArticleActivity gets the id and the item's ext string as extras.
			if (mAId != 0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ArticleActivity.class);
				intent.putExtra("aId", mAId);
				intent.putExtra("ext", mCommentItem.getExt());
				mActivity.startActivity(intent);
			}
		}
	};

	/**
	 * 顶评论
	 */
	private void digg() {
		Tools.Statistics(mActivity, "c_my_praise");
		// The flag and count change and the button redraws before the request goes to ApiTrustee,
		// so the new state shows at once.
		mCommentItem.setDigged(true);
		mCommentItem.addDig();
		refreshDig(mCommentItem.getCommentDigs());

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("aId", mAId);
		params.put("cId", mCommentItem.getCommentId());
		params.put("ext", mCommentItem.getExt());// 传入评论的ext字段

		ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentDigApi(false, false), params, null,
				"comment");
	}

	/**
	 * 取消顶评论
	 */
	private void undigg() {
		Tools.Statistics(mActivity, "c_my_cancel_praise");
		// Mirrors digg: the flag is cleared and the count lowered first, then the unlike request
		// is sent with the same aId, cId and ext parameters.
		mCommentItem.setDigged(false);
		mCommentItem.minusDig();
		refreshDig(mCommentItem.getCommentDigs());

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("aId", mAId);
		params.put("cId", mCommentItem.getCommentId());
		params.put("ext", mCommentItem.getExt());// 传入评论的ext字段

		ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentUnDigApi(false, false), params, null,
				"comment");
	}

	/**
	 * 刷新顶的显示
	 * 
	 * @param digs
	 */
	private void refreshDig(int digs) {
		// Count text: below 1 shows the plain like label, 1 to 99 shows the number, and 100 or
		// more shows "99+" (150 gives "99+"). The background follows the liked flag.
		if (digs < 1) {
			mDiggBtn.setText("顶");
		} else if (digs < 100) {
			mDiggBtn.setText(digs + "");
		} else {
			mDiggBtn.setText("99+");
		}
		if (mCommentItem.isDigged()) {
			mDiggBtn.setBackgroundResource(R.drawable.praises_button_selected);
		} else {
			mDiggBtn.setBackgroundResource(R.drawable.praises_button_unselect);
		}
	}
}
