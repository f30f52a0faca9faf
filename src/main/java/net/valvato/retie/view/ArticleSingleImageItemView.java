/*
 * A list-row variant of ArticleBaseItemView with a single thumbnail above the article text.
 * onFinishInflate fills the stub with the single-image layout, setArticleItem puts the placeholder
 * back, and loadImage requests getImageUrl into the thumbnail. The listener applies a result only
 * when its URL matches the bound article's URL, so a late load for a previous article does not
 * overwrite the current one.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.retie.R;
import net.valvato.retie.model.submodel.ArticleItem;

/**
 * 首页文章列表类型为一张图片时的Item样式
 * 
 */
public class ArticleSingleImageItemView extends ArticleBaseItemView {
	private ImageView mThumbnail;

	/**
	 * Built in code, so onFinishInflate is called here; the framework calls it only after XML
	 * inflation, and the thumbnail is looked up there.
	 */
	public ArticleSingleImageItemView(Context context) {
		this(context, null);
		onFinishInflate();
	}

	public ArticleSingleImageItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArticleSingleImageItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	private OnThumbnailLoaded onThumbnailLoaded = new OnThumbnailLoaded();

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ViewStub vs = (ViewStub) findViewById(R.id.article_image_stub);
		vs.setLayoutResource(R.layout.article_item_single_image_layout);
		View view = vs.inflate();
		mThumbnail = (ImageView) view.findViewById(R.id.thumbnail);

		View articleContentContainer = findViewById(R.id.article_content_container);
		RelativeLayout.LayoutParams articleContentContainerLls = (RelativeLayout.LayoutParams) articleContentContainer
				.getLayoutParams();
		articleContentContainerLls.addRule(RelativeLayout.BELOW,
				R.id.article_image_container);
	}

	@Override
	public void setArticleItem(ArticleItem articleItem) {
		super.setArticleItem(articleItem);

		// Resets for reuse: the previous article's picture is replaced by the placeholder before
		// the new load begins.
		mThumbnail.setScaleType(ImageView.ScaleType.CENTER);

		mThumbnail.setImageResource(R.drawable.article_list_default_pic);
	}

	@Override
	public void loadImage() {
		super.loadImage();
		ImageLoader.loadImage(mContext, mArticleItem.getImageUrl(), mThumbnail, onThumbnailLoaded);
	}

	private class OnThumbnailLoaded implements ImageLoader.ImageLoaderListener {

		@Override
		public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
			if (imageUri.equals(mArticleItem.getImageUrl())) {
				// Success crops the bitmap to fill the thumbnail; a null bitmap brings back the
				// centred placeholder.
				if (loadedImage != null) {
					((ImageView) targetView).setScaleType(ImageView.ScaleType.CENTER_CROP);
					((ImageView) targetView).setImageBitmap(loadedImage);
				} else {
					((ImageView) targetView).setScaleType(ImageView.ScaleType.CENTER);
					((ImageView) targetView)
							.setImageResource(R.drawable.article_list_default_pic);
				}
				targetView.invalidate();
			}
		}

	}
}
