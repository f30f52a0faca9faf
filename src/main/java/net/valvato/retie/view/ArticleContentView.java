/*
 * Builds an article body as a vertical stack of child views inside one LinearLayout that fills
 * this frame. setContent walks a list of typed items and appends one of three things: a text
 * block, a blank spacer, or an ArticleImageView sized to the configured picture width. Gif items
 * open a dialog on tap, and video items hand their URL to the system viewer. Text color, size and
 * line spacing start from resources, and the setters push new values onto every TextView already
 * in the container, so they work before or after content is set. setPicWidth must come before
 * setContent, since picture sizes are computed from it when each picture is added.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.retie.R;
import net.valvato.retie.dialog.GifDialog;
import net.valvato.retie.model.submodel.ContentItem;

/**
 * 文章正文
 * 
 */
public class ArticleContentView extends FrameLayout {
	private Context mContext;
  
	// content attribute
	private int mTitleTextColor;
	private int mContentTextColor;
	private float mTitleTextSize;
	/**
	 * In pixels: read with getDimension and applied with COMPLEX_UNIT_PX, so the value is not
	 * scaled a second time.
	 */
	private float mContentTextSize;
	private int mPicWidth;
	/**
	 * Pixel value used three ways: as the height of paragraph spacers, as the top padding of text
	 * blocks after the first item, and as extra line spacing inside each TextView.
	 */
	private int mLineSpacing ;

	private LinearLayout mContentContainer;

	private ArrayList<String> mImageArray = new ArrayList<String>();
	/**
	 * Puts a loaded bitmap into the target ImageView, or the default article picture when the load
	 * returned null.
	 */
	ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onLoadingComplete(String imageUri, View targetView,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				((ImageView) targetView).setImageBitmap(loadedImage);
			} else {
				((ImageView) targetView)
						.setImageResource(R.drawable.article_top_default_pic);
			}
			targetView.invalidate();

		}

	};

	public ArticleContentView(Context context) {
		this(context,null);		
	}

	public ArticleContentView(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;

		// 初始化默认属性
		mContentTextColor = getResources().getColor(R.color.article_content_font_color);
		mContentTextSize = getResources().getDimension(R.dimen.article_content_text_size);
		mLineSpacing = getResources().getDimensionPixelSize(R.dimen.article_content_text_spacing);

		initWidget();
	}

	private void initWidget() {
		mContentContainer = new LinearLayout(mContext);
		mContentContainer.setOrientation(LinearLayout.VERTICAL);
		mContentContainer.setGravity(Gravity.CENTER_HORIZONTAL);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(mContentContainer, lp);

	}

	/**
	 * Width in pixels for every picture added by later setContent calls; while it is 0, pictures
	 * get zero width and height.
	 */
	public void setPicWidth(int w){
		mPicWidth = w;
	}

	/**
	 * Appends one child per recognised item type, in list order, after anything the container
	 * already holds; items of any other type add nothing.
	 */
	public void setContent(ArrayList<ContentItem> contents) {	
		int size = contents.size();
		for (int i = 0; i < size; i++) {
			final ContentItem content = contents.get(i);
			
			if ("text".equals(content.getType())) {
				String contentStr = content.getValue();
				// An item that is exactly a CRLF becomes an empty view mLineSpacing tall instead
				// of a text line, which acts as a paragraph gap.
				if("\r\n".equals(contentStr)){
					View view = new View(mContext);
					LayoutParams lp = new LayoutParams(
							LayoutParams.WRAP_CONTENT, mLineSpacing);
					mContentContainer.addView(view, lp);
				}else{
					TextView textView = new TextView(mContext);
					// Item 0 gets no top padding, so the body starts flush; the test is on the
					// list index, not on being the first TextView.
					if(i!=0)
					textView.setPadding(0, mLineSpacing, 0, 0);
					
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							mContentTextSize);
					textView.setTextColor(mContentTextColor);
					// Adds mLineSpacing pixels between lines, with the multiplier left at 1.0.
					textView.setLineSpacing(mLineSpacing, 1.0F);
					textView.setText(contentStr);
	
					LayoutParams lp = new LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					mContentContainer.addView(textView, lp);
				}
			}

			if ("img".equals(content.getType())) {
				// Height keeps the source aspect ratio at mPicWidth: for an 800x400 item and
				// mPicWidth 600, 600*400 = 240000, then /800 = 300. Multiplying first keeps
				// integer division from truncating the ratio to 0.
				int picHeight = mPicWidth * content.getHeight()
						/ content.getWidth();
				ArticleImageView articleImg = new ArticleImageView(
						mContext, content.getValue(), mPicWidth,
						picHeight);
				LayoutParams lp = new LayoutParams(mPicWidth, picHeight);
				lp.gravity = Gravity.CENTER;
				// Fixed 30-pixel gap above each picture, independent of mLineSpacing.
				lp.topMargin = 30 ;
				mContentContainer.addView(articleImg, lp);
			}
			
			if ("gif".equals(content.getType())) {
				int picHeight = mPicWidth * content.getHeight()
						/ content.getWidth();
				ArticleImageView articleImg = new ArticleImageView(
						mContext, content.getValue(), mPicWidth,
						picHeight);
				LayoutParams lp = new LayoutParams(mPicWidth, picHeight);
				lp.gravity = Gravity.CENTER;
				lp.topMargin = 30 ;
				// Tapping the gif opens a dialog with the same URL; ArticleImageView attaches this
				// listener to its image only once the picture has loaded.
				articleImg.setOnImageClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						GifDialog dlg = new GifDialog(mContext, content.getValue());
						dlg.show();
					}
				});
				mContentContainer.addView(articleImg, lp);
			}
			
			if("video".equals(content.getType())){
				int picHeight = mPicWidth * content.getHeight()
						/ content.getWidth();
				ArticleImageView articleImg = new ArticleImageView(
						mContext, content.getValue(), mPicWidth,
						picHeight);
				LayoutParams lp = new LayoutParams(mPicWidth, picHeight);
				lp.gravity = Gravity.CENTER;
				lp.topMargin = 30 ;
				articleImg.setOnImageClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String videoUrl = content.getValue();
						// Hands the URL to whatever activity handles ACTION_VIEW for it.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
					}
				});
				mContentContainer.addView(articleImg, lp);
			}
		}
	}

	public int getTitleTextColor() {
		return mTitleTextColor;
	}

	public void setTitleTextColor(int titleTextColor) {

	}

	public int getContentTextColor() {
		return mContentTextColor;
	}

	/**
	 * Stores the color for later setContent calls and recolors every TextView child already
	 * present; spacer and picture children are skipped.
	 */
	public void setContentTextColor(int contentTextColor) {
		mContentTextColor = contentTextColor;
		int count = mContentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mContentContainer.getChildAt(i);
			if (view instanceof TextView)
				((TextView) view).setTextColor(contentTextColor);
		}
	}

	public float getTitleTextSize() {
		return mTitleTextSize;
	}

	public void setTitleTextSize(float titleTextSize) {

	}

	public float getContentTextSize() {
		return mContentTextSize;
	}

	/**
	 * Stores the size for later setContent calls and applies it in pixels to every TextView child
	 * already present.
	 */
	public void setContentTextSize(float contentTextSize) {
		mContentTextSize = contentTextSize;
		int count = mContentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mContentContainer.getChildAt(i);
			if (view instanceof TextView) {
				//px，像素（pixel)
				//dip，一般好根据 dpi（dot per inch）换算成像素(pixel)。dip换算为px的公式：px= dip*dpi/160。
				//sp,scale independent pixels ,可随着用户字体大小偏好来缩放。
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contentTextSize);
			}
		}
	}

	public int getLineSpacing() {
		return mLineSpacing;
	}

	/**
	 * Only TextViews are updated; spacer views added for CRLF items keep the height they were
	 * created with. Top padding is skipped for child 0, mirroring setContent.
	 */
	public void setLineSpacing(int lineSpacing) {
		mLineSpacing = lineSpacing;
		int count = mContentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mContentContainer.getChildAt(i);
			if (view instanceof TextView) {
				((TextView) view).setLineSpacing(lineSpacing, 1.0F);
				if (i != 0)
					((TextView) view).setPadding(0,
							lineSpacing, 0,0);
			}
		}
	}
}
