/*
 * A list-row variant of ArticleBaseItemView that shows three thumbnails above the article text.
 * onFinishInflate fills the base view's stub with the three-image layout and anchors the text
 * container below it. setArticleItem resets every thumbnail to the placeholder, and loadImage then
 * requests the article's first three image URLs. One shared listener applies each result only if
 * its URL still belongs to the bound article.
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
 * 首页文章列表类型为多张图片时的Item样式
 * 
 */
public class ArticleMultiImageItemView extends ArticleBaseItemView {
	private ImageView mThumbnail1;
	private ImageView mThumbnail2;
	private ImageView mThumbnail3;

	/**
	 * Built in code rather than from XML, so this path calls onFinishInflate itself; the framework
	 * calls it only after XML inflation, and without it the thumbnails would stay unset.
	 */
	public ArticleMultiImageItemView(Context context) {
		this(context, null);
		onFinishInflate();
	}

	public ArticleMultiImageItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArticleMultiImageItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	private OnThumbnailLoaded onThumbnailLoaded = new OnThumbnailLoaded();
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ViewStub vs = (ViewStub) findViewById(R.id.article_image_stub);
		vs.setLayoutResource(R.layout.article_item_multi_image_layout);
		View view = vs.inflate();

		mThumbnail1 = (ImageView) view.findViewById(R.id.thumbnail_1);
		mThumbnail2 = (ImageView) view.findViewById(R.id.thumbnail_2);
		mThumbnail3 = (ImageView) view.findViewById(R.id.thumbnail_3);

		View articleContentContainer = findViewById(R.id.article_content_container);
		RelativeLayout.LayoutParams articleContentContainerLls = (RelativeLayout.LayoutParams) articleContentContainer
				.getLayoutParams();
		// Positions the text container below the image block that the stub just inserted.
		articleContentContainerLls.addRule(RelativeLayout.BELOW,
				R.id.article_image_container);
	}

	@Override
	public void setArticleItem(ArticleItem articleItem) {
		super.setArticleItem(articleItem);

		// Resets each thumbnail to the centred placeholder, so a reused row shows nothing from its
		// previous article while the new loads run.
		mThumbnail1.setScaleType(ImageView.ScaleType.CENTER);
		mThumbnail2.setScaleType(ImageView.ScaleType.CENTER);
		mThumbnail3.setScaleType(ImageView.ScaleType.CENTER);

		mThumbnail1.setImageResource(R.drawable.article_list_default_pic);
		mThumbnail2.setImageResource(R.drawable.article_list_default_pic);
		mThumbnail3.setImageResource(R.drawable.article_list_default_pic);
	}

	@Override
	public void loadImage() {
		// Base loading runs first, then one request per thumbnail slot, reading indexes 0 to 2 of
		// getImages directly.
		super.loadImage();
		// A missing URL (fewer than three pictures) keeps its placeholder.
		ImageLoader.loadImage(mContext, mArticleItem.getImages()[0],
				mThumbnail1, onThumbnailLoaded);
		ImageLoader.loadImage(mContext, mArticleItem.getImages()[1],
				mThumbnail2, onThumbnailLoaded);
		ImageLoader.loadImage(mContext, mArticleItem.getImages()[2],
				mThumbnail3, onThumbnailLoaded);
	}

	private class OnThumbnailLoaded implements ImageLoader.ImageLoaderListener {

		@Override
		public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
			// Results whose URL is not among the current article's three are dropped, e.g. a late
			// load started before setArticleItem rebound this view, or a missing third picture.
			if (imageUri != null && (imageUri.equals(mArticleItem.getImages()[0])
					|| imageUri.equals(mArticleItem.getImages()[1])
					|| imageUri.equals(mArticleItem.getImages()[2]))) {
				// A loaded bitmap is cropped to fill the thumbnail; a null result restores the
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
