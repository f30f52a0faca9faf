/*
 * Shows one article picture in a fixed-size frame and loads or releases its bitmap as it moves
 * relative to the screen. Four children are stacked: a progress spinner, the ImageView, a failure
 * view, and a copy of the failure layout relabelled as a tap-to-load prompt. setViewStatus makes
 * exactly one of them visible and records the state in mCurrentStatus. Loads start from the post
 * in the constructor or from onScrollChanged, and results come back through mImageLoaderListener,
 * which moves the view to SUCCEED or FAILED. Config.IS_SHOW_PIC decides whether loading is
 * automatic or waits for a tap.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.retie.Config;
import net.valvato.retie.R;

/**
 * 文章正文中的图片
 * 
 */
public class ArticleImageView extends FrameLayout implements
		ViewTreeObserver.OnScrollChangedListener {
	private String mImageUrl;
	private Context mContext;

	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private View mNoImageTypeView;
	private View mFailLoadedView;

	private Bitmap mLoadedImage;
	private OnClickListener mOnImageClickListener;

	private LoadStatus mCurrentStatus;
	private boolean isLoaded = false ; //防止点击图片加载后滑动离开再返回，加载该图片是否为手动加载

	// 图片最大的宽和高
	private int mPicWidth, mPicHeight;
	// 可加载区域的上下阈值，由屏幕高度计算
	private int mStatusUpperThreshold;
	/**
	 * With screen height H, the upper threshold is H/2 (via the shift) and the lower threshold is
	 * 1.5H, so the band reaches half a screen past each edge; for example, H 1920 gives 960 and
	 * 2880.
	 */
	private int mStatusLowerThreshold;

	public ArticleImageView(Context context, String imageUrl, int imageWidth,
			int imageHeight) {
		super(context);
		mContext = context;
		mImageUrl = imageUrl;

		mImageView = new ImageView(context);
		mImageView.setImageResource(R.drawable.no_pic_click);
		mProgressBar = new ProgressBar(context);
		
		// A 50x50 pixel spinner centred in the frame.
		LayoutParams lp = new LayoutParams(50,50);
		lp.gravity = Gravity.CENTER;
		addView(mProgressBar, lp);

		this.setBackgroundColor(getResources().getColor(R.color.lightgray));
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(mImageView);

		mFailLoadedView = LayoutInflater.from(mContext).inflate(
				R.layout.article_image_fail_loaded, null);
		addView(mFailLoadedView);

		// Inflated from the same layout as the failure view, with only the tip text changed.
		mNoImageTypeView = LayoutInflater.from(mContext).inflate(
				R.layout.article_image_fail_loaded, null);
		TextView tv = ((TextView) mNoImageTypeView
				.findViewById(R.id.failed_tips_text_view));
		tv.setText("点击加载图片");
		addView(mNoImageTypeView);

		mPicWidth = imageWidth;
		mPicHeight = imageHeight;

		mStatusUpperThreshold = Config.SCREEN_HEIGHT >> 1;
		mStatusLowerThreshold = Config.SCREEN_HEIGHT + mStatusUpperThreshold;

		// Registered on the tree observer, so each scroll in the view's window reaches
		// onScrollChanged.
		getViewTreeObserver().addOnScrollChangedListener(this);

		// Once the view is attached and laid out, an image whose top starts inside the lower
		// threshold loads. Others wait in DEFAULT until a scroll brings them close.
		setViewStatus(LoadStatus.DEFAULT);
		post(new Runnable() {

			@Override
			public void run() {
				int[] location = new int[2];
				getLocationOnScreen(location);
				if (location[1] < mStatusLowerThreshold) {
					loadImage();
				}
			}
		});
	}

	private void setViewStatus(LoadStatus status) {
		switch (status) {
		case LOADING:
			mProgressBar.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.GONE);
			mFailLoadedView.setVisibility(View.GONE);
			mNoImageTypeView.setVisibility(View.GONE);
			break;
		case FAILED:
			mProgressBar.setVisibility(View.GONE);
			mFailLoadedView.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.GONE);
			mNoImageTypeView.setVisibility(View.GONE);
			break;

		case CLICK_TYPE:
			mProgressBar.setVisibility(View.GONE);
			mFailLoadedView.setVisibility(View.GONE);
			mImageView.setVisibility(View.GONE);
			mNoImageTypeView.setVisibility(View.VISIBLE);
			// A tap forces a load even when automatic loading is off, and routes the result
			// through the same listener.
			mNoImageTypeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setViewStatus(LoadStatus.LOADING);
					ImageLoader.loadImageForce(mContext, mImageUrl, mImageView, mPicWidth, mPicHeight, mImageLoaderListener, true);
				}
			});
			break;
		// No break: SUCCEED sets the bitmap, the stored click listener and isLoaded, then falls
		// into DEFAULT so that only the ImageView is shown.
		case SUCCEED:
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mImageView.setImageBitmap(mLoadedImage);
			mImageView.setOnClickListener(mOnImageClickListener);
			this.isLoaded = true;
		case DEFAULT:
			mProgressBar.setVisibility(View.GONE);
			mFailLoadedView.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
			mNoImageTypeView.setVisibility(View.GONE);
			break;

		}

		mCurrentStatus = status;
	}

	/**
	 * Returns early while LOADING or SUCCEED, so the stream of scroll callbacks inside the band
	 * never starts a second load. With automatic loading off, a picture loaded earlier reappears
	 * from mLoadedImage without a new request; otherwise the tap prompt is shown.
	 */
	private void loadImage() {
		if (mCurrentStatus == LoadStatus.LOADING
				|| mCurrentStatus == LoadStatus.SUCCEED)
			return;
		
		if (Config.IS_SHOW_PIC) {
			setViewStatus(LoadStatus.LOADING);
			ImageLoader.loadImage(mContext, mImageUrl, mImageView, mPicWidth,
					mPicHeight, mImageLoaderListener);
		}else if(this.isLoaded){
			setViewStatus(LoadStatus.SUCCEED);
		}else{
			setViewStatus(LoadStatus.CLICK_TYPE);
		}
	}

	/**
	 * Only a loaded picture is released: it goes back to the placeholder drawable and DEFAULT, so
	 * the next loadImage starts over. mLoadedImage is not cleared here.
	 */
	private void releaseImage() {
		if (mCurrentStatus == LoadStatus.SUCCEED) {
			mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mImageView.setImageResource(R.drawable.no_pic_click);
			setViewStatus(LoadStatus.DEFAULT);
		}
	}

	@Override
	public void onScrollChanged() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		
		// The picture is released when its bottom is more than the upper threshold above the
		// screen top, or its top lies past the lower threshold. For example, with H 1920, a
		// picture whose top is at 3000 is released and one at 2000 is loaded.
		if(location[1]+getHeight() < (-mStatusUpperThreshold)){
			releaseImage();
		}else if(location[1]>mStatusLowerThreshold){
			releaseImage();
		}else if(location[1]+getHeight()>(-mStatusUpperThreshold)){
			loadImage();
		}else if(location[1]<mStatusLowerThreshold){
			loadImage();
		}
		
	}

	private ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onLoadingComplete(String imageUri, View targetView,
				Bitmap loadedImage) {

			if (loadedImage != null) {
				mLoadedImage = loadedImage;
				setViewStatus(LoadStatus.SUCCEED);
			} else {
				setViewStatus(LoadStatus.FAILED);
				// One retry per failure: the listener removes itself after a tap, and a fresh one
				// is set if the forced load fails again.
				mFailLoadedView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setViewStatus(LoadStatus.LOADING);
						ImageLoader.loadImageForce(mContext, mImageUrl,
								mImageView, mPicWidth, mPicHeight,
								mImageLoaderListener, false);
						mFailLoadedView.setOnClickListener(null);
					}
				});
			}

			targetView.invalidate();
		}

	};

	private enum LoadStatus {
		LOADING, SUCCEED, CLICK_TYPE, FAILED, DEFAULT
	}

	/**
	 * A listener set before the load finishes is stored and applied by the SUCCEED case; one set
	 * afterwards is applied at once.
	 */
	public void setOnImageClickListener(OnClickListener onImageClickListener) {
		mOnImageClickListener = onImageClickListener;
		if (mCurrentStatus == LoadStatus.SUCCEED) {
			mImageView.setOnClickListener(onImageClickListener);
		}
	}
}
