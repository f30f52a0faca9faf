/*
 * Full-screen dialog that pages through an array of image URLs, starting at a given index. Each
 * show attaches an ImagePager adapter that creates a zoomable ScaleImageView per page and loads
 * its URL through ImageLoader, and the title shows "position / count". Zooming a page stops the
 * pager from taking touches, and selecting a page resets the zoom of other children. The save
 * button loads the current URL again, and its listener writes a JPEG and adds it to the
 * MediaStore.
 */
package net.valvato.retie.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.ScaleImageView;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;

public class ImageDialog extends Dialog {

	private ImagePager mPagerAdapter;
	private Context mContext = null;
	private ViewPager mViewPager;
	private TitleBar mTitleBar;
	/**
	 * Index of the shown page, kept in step by onPageSelected and read by the save button.
	 */
	private int mCurrentIndex = 0;
	private int mImageCount = 0;
	private String[] mImageArray;
	private ImageView mLoadingIconView;

	/**
	 * Receives the bitmap fetched for saving; any failure, including a null bitmap, ends in the
	 * failure toast.
	 */
	ImageLoader.ImageLoaderListener mImageSaveListener = new ImageLoader.ImageLoaderListener() {
		@Override
		public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
			if (loadedImage != null) {
				try{
					// 文件保存名称
					String fileName = Tools.getAutoSaveFileName("jpg");
					// 保存图像
					String filePath = Tools.getSavePath(mContext) + fileName;
					Tools.saveBmpFile(loadedImage, filePath);

					// 保存至相册中
					ContentValues values = new ContentValues();
					// Raw names of MediaStore's DATA, DESCRIPTION and MIME_TYPE columns; inserting
					// the row lists the file in the device's image collection.
					values.put("_data", filePath);
					values.put("description", "save image ---");
					values.put("mime_type", "image/jpeg");
					ContentResolver resolver = mContext.getContentResolver();
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					resolver.insert(uri, values);
					CustomToast.getInstance(MainActivity.getInstance()).showToast("成功保存至相册", Toast.LENGTH_LONG);
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
					CustomToast.getInstance(MainActivity.getInstance()).showToast("图像保存失败", Toast.LENGTH_LONG);
				} catch (IOException e) {
					e.printStackTrace();
					CustomToast.getInstance(MainActivity.getInstance()).showToast("图像保存失败", Toast.LENGTH_LONG);
				}
			} else {
				CustomToast.getInstance(MainActivity.getInstance()).showToast("图像保存失败", Toast.LENGTH_LONG);
			}
		}
	};

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageSelected(int position) {
			setTitleText(position);
			mCurrentIndex = position;
			recoveryZoom(position);
		}

	};

	public ImageDialog(Context context, String[] imageArray, int currentImageIndex) {
		super(context, android.R.style.Theme_NoTitleBar);
		mContext = context;
		mImageArray = imageArray;
		// The array must be non-null; its length fixes the page count, and the start index is used
		// as given.
		mImageCount = imageArray.length;
		mCurrentIndex = currentImageIndex;
	}

	private void init() {
		getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
		setContentView(R.layout.image_dialog);
		mViewPager = (ViewPager) findViewById(R.id.image_pager);
		mPagerAdapter = new ImagePager();
		mViewPager.setAdapter(mPagerAdapter);
		// The start page is set before the listener is attached, so onPageSelected does not fire
		// for it and the title is set directly below.
		mViewPager.setCurrentItem(mCurrentIndex, false);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mLoadingIconView=(ImageView)findViewById(R.id.loading_icon);
		mLoadingIconView.setVisibility(View.GONE);
		// The icon stays visible until any page's load completes.
		mLoadingIconView.setVisibility(View.VISIBLE);
		
		mTitleBar = (TitleBar) findViewById(R.id.left_side_title_bar);
		setTitleText(mCurrentIndex);
		mTitleBar.setBackgroundResource(R.drawable.pic_preview_bg);
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
		mTitleBar.setRightBtn(R.drawable.bottom_download_btn_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving needs external storage; the current URL is requested again with no target
				// view and the result goes to mImageSaveListener.
				if (mCurrentIndex >= 0 && Tools.haveExternalStorage()) {
					// 图像保存到本地SD卡中
					ImageLoader.loadImage(mContext, mImageArray[mCurrentIndex], null, mImageSaveListener);
				} else {
					CustomToast.getInstance(MainActivity.getInstance()).showToast("图像保存失败", Toast.LENGTH_LONG);
				}
			}
		});
	}

	public class ImagePager extends PagerAdapter {

		ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {
			@Override
			public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
				mLoadingIconView.setVisibility(View.GONE);
				// A failed load shows a default picture instead.
				if (loadedImage != null) {
					((ScaleImageView) targetView).setImageBitmap(loadedImage);
				} else {
					((ScaleImageView) targetView).setImageResource(R.drawable.article_top_default_pic);
					
				}
				targetView.postInvalidate();
			}
		};

		@Override
		public int getCount() {
			return mImageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its view, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScaleImageView  imgView  = new ScaleImageView(mContext);	
			LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			imgView.setLayoutParams(lp);	
			imgView.setBackgroundResource(android.R.color.black);
			imgView.setContentDescription("");
			imgView.setScaleType(ImageView.ScaleType.MATRIX);
			imgView.setZoomListener(new ScaleImageView.ZoomListener() {
				
				@Override
				public void startZoom(MotionEvent pEvent) {
					// While a zoom gesture runs, the pager may not intercept touches, so the pinch
					// is not taken as a page swipe; endZoom hands control back.
					mViewPager.requestDisallowInterceptTouchEvent(true);
					mViewPager.postInvalidate();
				}
				
				@Override
				public void endZoom(MotionEvent pEvent) {
					mViewPager.requestDisallowInterceptTouchEvent(false);
					mViewPager.postInvalidate();
				}
			});
			// Loading starts before the view is added to the pager, which inserts it at child
			// index 0, so child order need not match page positions.
			ImageLoader.loadImage(mContext, mImageArray[position], imgView, mImageLoaderListener);
			
			((ViewPager) container).addView(imgView, 0);

			// setLayerType exists from API 11, so it is reached by reflection and only on those
			// versions; the software layer draws this view without hardware acceleration.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {

					NewerMethods.setLayerType(imgView, View.LAYER_TYPE_SOFTWARE, null);
				} catch (IOException e) {
				}
			}

			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return  imgView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
	}
	
	// 通过反射调用 View.setLayerType，方法不存在时不做处理
	public static class NewerMethods{
		/**
		 * Null when View has no setLayerType, and setLayerType below then does nothing.
		 */
		private static Method LayerType;
		static {
			initMethods();
		}
		private static void initMethods(){
			try{
				LayerType=View.class.getMethod("setLayerType", int.class,Paint.class);
			}catch(NoSuchMethodException e){}
		}
		
		public static void  setLayerType(View pView,int pLayerType,Paint pPaint) throws IOException{
			try{
				if(LayerType!=null){
					LayerType.invoke(pView, pLayerType,pPaint);
				}
			}catch(InvocationTargetException ite){
				final Throwable cause =ite.getCause();
				if(cause instanceof IOException){
					throw (IOException) cause;
				}else if(cause instanceof RuntimeException){
					throw(RuntimeException) cause;
				}else if(cause instanceof Error){
					throw(Error) cause;
				}else{
					throw new RuntimeException(ite);
				}
			} catch (IllegalAccessException ie) {
				// An access failure is only printed and the call is skipped.
				System.err.println("unexpected " + ie);
			}
			
		}
	}

	@Override
	public void show() {
		// Runs init on each show, rebuilding the pager and title bar.
		init();
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	private void setTitleText(int pCurrentImageIndex) {
		// Positions are 0-based, so index 0 of 5 images gives "1 / 5".
		mTitleBar.setTitle(new StringBuilder(Integer.toString(pCurrentImageIndex + 1)).append(" / ").append(mImageCount).toString());
	}
	
	/**
	 * Calls zoomTo(1.0f) on each pager child whose child index differs from the given page
	 * position; every child is a ScaleImageView, since the adapter adds only those.
	 */
	private void recoveryZoom(int pCurrentItem) {
		/** 循环遍历viewPager中的其他view，把设置过的缩放改回来 */
		for (int i = 0; i < mViewPager.getChildCount(); i++) {
			if (i != pCurrentItem) {
				ScaleImageView view = (ScaleImageView) mViewPager.getChildAt(i);
				if (view != null) {
					DEBUG.d("=======zoome in recovery====");
					view.zoomTo(1.0f);
					view.postInvalidate();
				}
			}
		}
	}
}
