/*
 * Shows an article list item whose title is drawn by a FloatImageText that flows the text around a
 * small thumbnail placed at the right edge of the content width. The constructor runs
 * onFinishInflate itself, which hides the base title and inflates a stub that holds the
 * float-image title. setTitle is overridden so titles go to that view instead of mTitle.
 * setArticleItem shows a default picture first, and loadImage later swaps in the downloaded
 * thumbnail or hides the title view when the item has no image URL.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.ui.widget.FloatImageText;
import net.valvato.retie.R;
import net.valvato.retie.model.submodel.ArticleItem;

public class ArticleSmallImageItemView extends ArticleBaseItemView {

    private FloatImageText mSmallImageTitle;

    public ArticleSmallImageItemView(Context context) {
        this(context, null);
    }

    public ArticleSmallImageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArticleSmallImageItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Called here so the stub and the float-image title exist as soon as the view is built;
        // the other constructors funnel into this one.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The base title stays hidden, so mSmallImageTitle is the only title shown.
        mTitle.setVisibility(GONE);
        ViewStub vs = (ViewStub) findViewById(R.id.title_smallimage_stub);
        vs.setLayoutResource(R.layout.text_smallimage_stub);
        // A ViewStub can be inflated only once, so this setup has to run only once per instance.
        mSmallImageTitle = (FloatImageText) vs.inflate().findViewById(R.id.title_with_image);
        mSmallImageTitle.setVisibility(VISIBLE);
        mSmallImageTitle.setTextSize(getResources().getDimensionPixelSize(R.dimen.hot_item_title_size));
        mSmallImageTitle.setTextColor(getResources().getColor(R.color.article_name_font_color));
    }

    @Override
    public void setArticleItem(ArticleItem articleItem) {
        // Runs before the base class binds the item, so it is already in effect when the new title
        // is set.
        mSmallImageTitle.enableComputeText();
        super.setArticleItem(articleItem);
        // Shown again, since loadImage hid it for an earlier item without an image URL.
        mSmallImageTitle.setVisibility(VISIBLE);
        // The default picture fills the slot until the thumbnail callback replaces it.
        setDefaultImg();
    }

    @Override
    protected void setTitle(String title) {
        mSmallImageTitle.setText(title);
    }

    @Override
    public void loadImage() {
        super.loadImage();
        if (mArticleItem.getImageUrl() != null) {
            ImageLoader.loadImage(mContext, mArticleItem.getImageUrl(), mSmallImageTitle, onThumbnailLoaded);
        } else {
            mSmallImageTitle.setVisibility(GONE);
        }
    }
    
    private ImageLoader.ImageLoaderListener onThumbnailLoaded = new ImageLoader.ImageLoaderListener() {

        @Override
        public void onLoadingComplete(String imageUri, View targetView,
                Bitmap loadedImage) {
            // The load may have been started for an earlier item, so a result whose URI no longer
            // matches the current item is ignored.
            if (imageUri.equals(mArticleItem.getImageUrl())) {
                if (loadedImage != null) {
                    setBitMap(loadedImage, false);
                } else {
                    // A failed load falls back to the same default picture that setArticleItem
                    // shows.
                    setDefaultImg();
                }
            }
        }
        
    };
    
    private void setDefaultImg() {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.article_list_default_pic);
        setBitMap(bm, true);
    }
    
    private void setBitMap(Bitmap bm, boolean isDefaultImg) {
        // The image is right-aligned at x = contentWidth - imgWidth, y = 0. For example, with a
        // 720 px screen and paddings of 16 and 12, contentWidth = 720 - 32 - 24 = 664, and a 200
        // px image starts at x = 464.
        int screenwidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int contentWidth = screenwidth - getResources().getDimensionPixelSize(R.dimen.article_list_item_padding_left)* 2 -  
                getResources().getDimensionPixelSize(R.dimen.hot_item_padding_left) * 2;
        int imgWidth = getResources().getDimensionPixelSize(R.dimen.article_list_small_image_width);
        int imgHeight = getResources().getDimensionPixelSize(R.dimen.article_list_small_image_height);
        mSmallImageTitle.setIsDefaultImg(isDefaultImg);
        mSmallImageTitle.setImageBitmap(bm, contentWidth - imgWidth, 0, imgWidth, imgHeight);
    }
    
}
