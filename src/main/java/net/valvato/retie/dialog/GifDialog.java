/*
 * Full-screen dialog that shows one animated GIF from a URL and can save it. Each show rebuilds
 * the layout with a fresh GifView and asks ImageLoader for the source. The load listener stores
 * the image's screen-fitted size and feeds the cached file to GifView.setGif. GifView decodes the
 * bytes into a Movie and redraws itself continuously, scaling each frame to that size.
 */
package net.valvato.retie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;

public class GifDialog extends Dialog {

	GifView mGifView = null;
	
	private TitleBar mTitleBar;
	private String mGifSrc = null;
	private ImageView mLoadingIconView;
	/**
	 * Set only by a load that returned a bitmap; the save button treats it as the sign that the
	 * GIF is available.
	 */
	private Bitmap mBitmap = null;
	/**
	 * mWidth and mHeight hold the loaded image's size scaled to fit the screen; both stay 0 until
	 * the first load completes and keep their values across later shows.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	private Context mContext = null;

	ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {
		@Override
		public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
			mLoadingIconView.setVisibility(View.GONE);
			if (loadedImage != null) {
				mBitmap = loadedImage;       //保存缩略图
				InputStream is;
				try {
					// Example: a 540x300 image on a 1080x1920 screen gives ratios 2.0 and 6.4, so
					// the smaller 2.0 yields 1080x600, filling the width.
					float widthRatio = (float) Config.SCREEN_WIDTH / loadedImage.getWidth();
					float heightRatio = (float) Config.SCREEN_HEIGHT / loadedImage.getHeight();
					// 获取比例中的较小者
					float ratio = Math.min(widthRatio, heightRatio);
					mWidth = (int) (loadedImage.getWidth() * ratio);
					mHeight = (int) (loadedImage.getHeight() * ratio);										
					
					// The frames are read from ImageLoader's cache file for this URI, since
					// loadedImage is a single Bitmap and holds no animation.
					String cacheName = ImageLoader.parseImageUrl(mContext, imageUri);
					is = new BufferedInputStream(new FileInputStream(ImageLoader.loadImageFile(cacheName)));
					((GifView) targetView).setGif(is);
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e){
					e.printStackTrace();
				} catch(OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
				}
			}
			targetView.invalidate();
		}
	};

	public GifDialog(Context context, String gifSrc) {
		super(context, android.R.style.Theme_NoTitleBar);
		mContext = context;
		mGifSrc = gifSrc;
		mGifView = new GifView(mContext);
	}

	/**
	 * Runs on every show, so views, listeners and the GifView are all built again each time.
	 */
	private void init() {
		getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
		setContentView(R.layout.gif_dialog);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.fragment_base_layout);
		mLoadingIconView=(ImageView)findViewById(R.id.loading_icon);
		mLoadingIconView.setVisibility(View.GONE);
		mLoadingIconView.setVisibility(View.VISIBLE);
		mGifView = new GifView(mContext); 
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.addView(mGifView,lp);
		// The size passed is 0x0 on the first show and the previous load's fitted size on later
		// shows.
		ImageLoader.loadImage(mContext, mGifSrc, mGifView, mWidth, mHeight, mImageLoaderListener);
		
		mTitleBar=(TitleBar)findViewById(R.id.left_side_title_bar);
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
				// Saving needs a finished load and external storage; otherwise only the failure
				// toast is shown.
				if (mBitmap != null && Tools.haveExternalStorage()) {
					// 文件保存名称
					String fileName = Tools.getAutoSaveFileName("gif");
					String pathName = Tools.getSavePath(mContext);
					try{
					InputStream is;
					String cacheName = ImageLoader.parseImageUrl(mContext, mGifSrc);
					is = new BufferedInputStream(new FileInputStream(ImageLoader.loadImageFile(cacheName)));
						// Writes the cached file's stream rather than mBitmap, which is only one
						// decoded frame.
						Tools.saveStreamFile(is, pathName + "/" + fileName);
						is.close();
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
		
		});
		
		// 单击图片关闭
		mGifView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
	}
	

	@Override
	public void show() {
		init();
		super.show();
	}
	
	public class GifView extends View {

		private Movie mMovie;
		private long mMovieStart;
		/**
		 * This frame buffer shadows the dialog's mBitmap; it has the GIF's own size and mCanvas
		 * draws into it.
		 */
		private Bitmap mBitmap;
		private Canvas mCanvas;
		
		/**
		 * Reads until read returns -1; an IOException ends the loop and returns the bytes read so
		 * far.
		 */
		private byte[] streamToBytes(InputStream pIs) {
		    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		    byte[] buffer = new byte[1024];
		    int len;
		    try {
		        while ((len = pIs.read(buffer)) >= 0) {
		            os.write(buffer, 0, len);
		        }
		    } catch (java.io.IOException e) {
		    }
		    return os.toByteArray();
		}
		
		public GifView(Context context) {
			super(context);
		}

		public void setGif(InputStream is) {
			// 设置获得焦点
			setFocusable(true);
			// 将流读成字节数组
			byte[] array = streamToBytes(is);
			
			// 将字节数组解码成Movie对象
			mMovie = Movie.decodeByteArray(array, 0, array.length);
			// A file that is no decodable GIF gives no Movie, and nothing is drawn.
			if (mMovie == null) {
				return;
			}
			
			int w = mMovie.width(); // 取得Movie对象的宽度
			int h = mMovie.height(); // 取得Movie对象的高度

			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// 生成画布
			mCanvas = new Canvas(mBitmap);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			try{
				canvas.drawColor(255);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
	
				long now = android.os.SystemClock.uptimeMillis();
				// 如果第一帧
				if (mMovieStart == 0) { 
					// Zero means no frame has been drawn yet, so the first draw pins the start
					// time to now.
					mMovieStart = now;
				}
	
				// 取出动画播放时间
				if (mMovie != null) {
					int dur = mMovie.duration();
					// A duration of 0 becomes 1000 ms so the modulo below never divides by zero;
					// 2500 ms after start with a 1000 ms duration gives relTime 500.
					if (dur == 0) {
						dur = 1000;
					}
					// 取出动画的播放的不同时刻
					int relTime = (int) ((now - mMovieStart) % dur);
					// 设置要显示的那一帧Movie
					mMovie.setTime(relTime);
	
					canvas.drawColor(255);
					// 画Movie中的某一帧，并将其画到mCanvas画布上
					mMovie.draw(mCanvas, 0, 0);
					// Each frame is rescaled to the fitted size and drawn at x 0; a screen 1920
					// high with mHeight 600 gives offsetY 660, centring it vertically.
					Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
					int offsetY;
					if(mHeight  >= Config.SCREEN_HEIGHT){
						offsetY = 0;
					}else{
						offsetY = (Config.SCREEN_HEIGHT - mHeight) / 2;
					}
					canvas.drawBitmap(bitmap, 0, offsetY, null);
					// Requesting another draw at once keeps the animation running while a Movie is
					// set; an exception in any earlier step skips this call.
					this.invalidate();
				}
			} catch (Exception e) {
			}
		}
	}
}
