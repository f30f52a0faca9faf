/*
 * A header for a topic list that shows a title, a summary and an image, hiding each part whose
 * string is empty. The summary gets a colored label in front and is rendered as HTML. The image
 * loads through ImageLoader, with a callback that picks the scale type.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.retie.R;

public class TopicsHeaderView extends RelativeLayout {
	private Context mContext;
	private ImageView mTopicImage;
	private TextView mTopicTitle;
	private TextView mSummaryTextView;
	private View mSummaryContainerView;
	
	/**
	 * Builds its children here, since onFinishInflate runs by itself only after XML inflation.
	 */
	public TopicsHeaderView(Context context) {
		super(context);
		this.mContext = context;
		onFinishInflate();
	}

	public TopicsHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopicsHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		addView(LayoutInflater.from(mContext).inflate(R.layout.topic_list_header, null));
		this.mTopicImage = (ImageView)findViewById(R.id.topic_header_img);
		this.mTopicTitle = (TextView)findViewById(R.id.topic_subject);
		this.mSummaryTextView = (TextView)findViewById(R.id.topic_summary);
		this.mSummaryContainerView = findViewById(R.id.topic_summary_dock);
	}
	
	/**
	 * One visibility value, such as View.GONE, applies to both the summary block and the image.
	 */
	public void setSummaryVisibility(int visible){
		this.mSummaryContainerView.setVisibility(visible);
		this.mTopicImage.setVisibility(visible);
	}

	public void setTopicInfo(String title, String summary,
			String imageUrl) {
		// All three arguments must be non-null, since each is compared with equals. The summary
		// block is hidden only when title and summary are both empty. This method only hides views
		// and never makes one visible again.
		if(new StringBuilder(String.valueOf(title)).append(summary).toString().equals(""))this.mSummaryContainerView.setVisibility(View.GONE);
		if(title.equals("")){
			this.mTopicTitle.setVisibility(View.GONE);
		}else{
			this.mTopicTitle.setText(title);
		}
		if(summary.equals("")){
			this.mSummaryTextView.setVisibility(View.GONE);
		}else{
			String summaryPrefix = "<font color=\"#ff641f\">导言:</font>";
			// The summary passes through Html.fromHtml, so any markup in it is interpreted too.
			this.mSummaryTextView.setText(Html.fromHtml(new StringBuilder(String.valueOf(summaryPrefix)).append(summary).toString()));
		}
		if(imageUrl.equals("")){
			mTopicImage.setVisibility(View.GONE);
		}else{
			ImageLoader.loadImage(mContext, imageUrl, this.mTopicImage, onTopicImageLoaded);
		}
	}
	
	private ImageLoader.ImageLoaderListener onTopicImageLoaded = new ImageLoader.ImageLoaderListener(){

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView imageView = (ImageView) view;
			// A loaded picture is cropped to fill the view; on failure the placeholder is centered
			// unscaled.
			if(loadedImage != null){
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(loadedImage);
			}else{
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageResource(R.drawable.article_list_default_pic);
			}
			imageView.invalidate();
		}
		
	};
}
