/*
 * Builds a category row by inflating its layout into a FrameLayout. setCategoryItem binds the
 * category name and changes the text color, the background and a one-pixel top margin depending on
 * whether the row is selected.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.retie.R;
import net.valvato.retie.model.submodel.CategoryItem;

public class CategoryItemView extends FrameLayout {

    private Context mContext;
    private CategoryItem mCategoryItem;
    private TextView mCategoryName;
    private RelativeLayout mRelativeLayout;

    public CategoryItemView(Context context) {
        this(context, null);
        // Only this constructor calls onFinishInflate itself. When the view is inflated from XML,
        // the framework calls onFinishInflate instead.
        onFinishInflate();
    }

    public CategoryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        addView(LayoutInflater.from(mContext).inflate(R.layout.subscribe_index_categ_item, null));
        mCategoryName = (TextView) findViewById(R.id.catag_name_view);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.catag_view);
    }

    public CategoryItem getCategoryModel() {
        return mCategoryItem;
    }

    /**
     * isSelected is a boxed Boolean, so passing null throws when it is unboxed in the conditionals
     * below.
     */
    public void setCategoryItem(CategoryItem categoryItem, Boolean isSelected) {
        mCategoryItem = categoryItem;
        mCategoryName.setText(mCategoryItem.getCategoryName());
        mCategoryName.setTextColor(mContext.getResources().getColor(
                isSelected ? R.color.categroy_focus_font_color : R.color.category_unfocus_font_color));
        mRelativeLayout
                .setBackgroundResource(isSelected ? R.drawable.categ_list_item_focused : R.drawable.categ_list_item_normal);
        // The cast requires the parent of catag_view in the inflated layout to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRelativeLayout.getLayoutParams();
        // A selected row has no top margin, and an unselected row gets a 1 px gap above it.
        lp.setMargins(0, isSelected ? 0 : 1, 0, 0);
        mRelativeLayout.setLayoutParams(lp);
    }

}
